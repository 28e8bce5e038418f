/*
 * Binds ReportActivity's views from a source. It finds the payment spinner and the two date text
 * views as required views and casts them into the target's fields, then wires the date views and
 * the view-report button to the target's click handlers. The listeners extend
 * DebouncingOnClickListener, so a rapid second click is dropped. reset clears the three fields but
 * leaves the listeners on the views.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

/**
 * This is generated code by ButterKnife
 */
public class ReportActivity$$ViewInjector<T extends ReportActivity> implements ButterKnife.Injector<T> {
  @Override
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView fails with the quoted description when the id is absent from the layout,
    // and castView checks the view's type against the field.
    target.spnPaymentType = finder.castView((View) finder.findRequiredView(source, R.id.spnPaymentType, "field 'spnPaymentType'"), R.id.spnPaymentType, "field 'spnPaymentType'");
    View view;
    view = (View) finder.findRequiredView(source, R.id.tvStartDate, "field 'tvStartDate' and method 'onStartDateClick'");
    target.tvStartDate = finder.castView(view, R.id.tvStartDate, "field 'tvStartDate'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onStartDateClick();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.tvEndDate, "field 'tvEndDate' and method 'onEndDateClick'");
    target.tvEndDate = finder.castView(view, R.id.tvEndDate, "field 'tvEndDate'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onEndDateClick();
      }
    });
    // The button is only wired and not stored in a field, so reset has nothing to clear for it.
    view = (View) finder.findRequiredView(source, R.id.btnViewReport, "method 'onViewClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClick();
      }
    });
  }

  @Override
  public void reset(T target) {
    target.spnPaymentType = null;
    target.tvStartDate = null;
    target.tvEndDate = null;
  }
}
