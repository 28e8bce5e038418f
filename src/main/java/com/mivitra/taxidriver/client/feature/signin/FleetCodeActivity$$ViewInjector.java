/*
 * Binds the fleet code screen's views into the activity's fields and wires its two click handlers.
 * Each view is looked up with findRequiredView, so a missing id fails with the given description
 * instead of leaving a null field. The select-city row and the continue button get
 * DebouncingOnClickListener wrappers that call onSelectCityClick and OnContinueClick.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class FleetCodeActivity$$ViewInjector<T extends FleetCodeActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edtFleetCode, "field 'edtFleetCode'");
    target.edtFleetCode = finder.castView(view, R.id.edtFleetCode, "field 'edtFleetCode'");
    view = finder.findRequiredView(source, R.id.tvCitySelected, "field 'tvCitySelected'");
    target.tvCitySelected = finder.castView(view, R.id.tvCitySelected, "field 'tvCitySelected'");
    view = finder.findRequiredView(source, R.id.llMain, "field 'llMain'");
    target.llMain = finder.castView(view, R.id.llMain, "field 'llMain'");
    // The description names both the field and the method because this one view serves as the
    // tvSelectCity field and also takes the click listener attached below.
    view = finder.findRequiredView(source, R.id.tvSelectCity, "field 'tvSelectCity' and method 'onSelectCityClick'");
    target.tvSelectCity = finder.castView(view, R.id.tvSelectCity, "field 'tvSelectCity'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clickedView
      ) {
        target.onSelectCityClick();
      }
    });
    // The continue button is never stored in a field; only its click listener is attached, so
    // reset has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.btnContinueFleet, "method 'OnContinueClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clickedView
      ) {
        target.OnContinueClick();
      }
    });
  }

  /**
   * Only the four field references are nulled; the click listeners stay attached to the views.
   */
  @Override public void reset(T target) {
    target.edtFleetCode = null;
    target.tvCitySelected = null;
    target.llMain = null;
    target.tvSelectCity = null;
  }
}
