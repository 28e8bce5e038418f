/*
 * Binds the request screen's views for ButterKnife: it stores the countdown text view in the
 * activity and routes taps on the accept and decline buttons to the activity's handlers.
 */
package com.mivitra.taxidriver.client.feature.request;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

/**
 * A class for Butterknife to be able to inject into views.
 */
public class RequestActivity$$ViewInjector<T extends RequestActivity> implements ButterKnife.Injector<T> {

  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView requires each of these ids to exist in the inflated layout, so the layout
    // and these ids must change together.
    target.tvCountDown = (TextView) finder.castView(finder.findRequiredView(source, R.id.tvCountDown, "field 'tvCountDown'"), R.id.tvCountDown, "field 'tvCountDown'");
    ((View) finder.findRequiredView(source, R.id.btnAcceptJob, "method 'onAcceptClick'")).setOnClickListener(new DebouncingOnClickListener() {
      // DebouncingOnClickListener ignores a click that follows too quickly after one it handled,
      // so a rapid double tap calls the handler once.
      @Override public void doClick(final View view) {
        target.onAcceptClick();
      }
    });
    ((View) finder.findRequiredView(source, R.id.btnNoThanksRequest, "method 'onNoClick'")).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(final View view) {
        target.onNoClick();
      }
    });
  }

  /**
   * Clears only the text view reference; the button listeners stay attached to their views.
   */
  @Override public void reset(final T target) {
    target.tvCountDown = null;
  }
}
