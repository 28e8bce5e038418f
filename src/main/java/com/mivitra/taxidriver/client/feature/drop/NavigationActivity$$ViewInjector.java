/*
 * Binds the source view with id btnLocation to the target's onLocationClick through a debouncing
 * click listener, so repeated rapid taps fire once; reset has nothing to clear.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class NavigationActivity$$ViewInjector<T extends NavigationActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnLocation, "method 'onLocationClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onLocationClick();
      }
    });
  }

  @Override public void reset(T target) {
  }
}
