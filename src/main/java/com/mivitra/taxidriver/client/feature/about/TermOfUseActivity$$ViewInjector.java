package com.mivitra.taxidriver.client.feature.about;

import android.view.View;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;

/**
 * Binds the terms WebView. It throws if the layout has no wvTermOfUse.
 */
public class TermOfUseActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.about.TermOfUseActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.wvTermOfUse, "field 'wvTerm'");
    target.wvTerm = finder.castView(view, R.id.wvTermOfUse, "field 'wvTerm'");
  }

  /**
   * Drops the WebView reference when the views are released.
   */
  @Override public void reset(T target) {
    target.wvTerm = null;
  }
}
