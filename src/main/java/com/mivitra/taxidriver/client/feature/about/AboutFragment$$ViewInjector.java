package com.mivitra.taxidriver.client.feature.about;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

/**
 * Binds the About views by id. findRequiredView throws if an id is missing from the inflated
 * layout.
 */
public class AboutFragment$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.about.AboutFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.app_version, "field 'mAppVersion'");
    target.mAppVersion = finder.castView(view, R.id.app_version, "field 'mAppVersion'");
    view = finder.findRequiredView(source, R.id.tvIfYou, "field 'tvIfYou'");
    target.tvIfYou = finder.castView(view, R.id.tvIfYou, "field 'tvIfYou'");
    // One lookup serves both the field and the click handler of the support email text.
    view = finder.findRequiredView(source, R.id.tvEmailSupport, "field 'tvEmailSupport' and method 'onEmailSupportClick'");
    target.tvEmailSupport = finder.castView(view, R.id.tvEmailSupport, "field 'tvEmailSupport'");
    // DebouncingOnClickListener ignores rapid repeat taps, so only one chooser opens per burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onEmailSupportClick();
      }
    });
    view = finder.findRequiredView(source, R.id.txtTermsOfUsea, "field 'txtTermsOfUse'");
    target.txtTermsOfUse = finder.castView(view, R.id.txtTermsOfUsea, "field 'txtTermsOfUse'");
    view = finder.findRequiredView(source, R.id.firstText, "field 'textView'");
    target.textView = finder.castView(view, R.id.firstText, "field 'textView'");
    view = finder.findRequiredView(source, R.id.txtWebsite, "field 'txtWebsite'");
    target.txtWebsite = finder.castView(view, R.id.txtWebsite, "field 'txtWebsite'");
  }

  /**
   * Clears every bound view so the fragment keeps no view references after the views are torn
   * down.
   */
  @Override public void reset(T target) {
    target.mAppVersion = null;
    target.tvIfYou = null;
    target.tvEmailSupport = null;
    target.txtTermsOfUse = null;
    target.textView = null;
    target.txtWebsite = null;
  }
}
