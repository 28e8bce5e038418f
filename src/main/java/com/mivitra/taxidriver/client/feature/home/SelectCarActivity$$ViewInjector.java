/*
 * Binds two buttons of SelectCarActivity to its handlers: the select-car button calls
 * onSelectCarClick and the location button calls onLocationClick. Each lookup uses
 * findRequiredView, so the layout must contain both ids. The listeners are debouncing click
 * listeners, so rapid repeat taps are dropped.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class SelectCarActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.home.SelectCarActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.btnSelectCar, "method 'onSelectCarClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View v
        ) {
          target.onSelectCarClick();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.btnLocation, "method 'onLocationClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View v
        ) {
          target.onLocationClick();
        }
      });
  }

  /**
   * Nothing to clear, since no views are kept in fields on the target.
   */
  @Override public void reset(T target) {
  }
}
