package com.mivitra.taxidriver.client.feature.agreement;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

/**
 * Click bindings only. The views are found but not stored in fields.
 */
public class AgreementActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.agreement.AgreementActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each required view throws if absent. Each listener ignores rapid repeat taps.
    view = finder.findRequiredView(source, R.id.btnAgree, "method 'onAgreeClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAgreeClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tvSendEmail, "method 'onSendMail'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSendMail();
      }
    });
    view = finder.findRequiredView(source, R.id.btnDecline, "method 'onDeclineClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDeclineClick();
      }
    });
  }

  /**
   * Empty because no view fields were bound.
   */
  @Override public void reset(T target) {
  }
}
