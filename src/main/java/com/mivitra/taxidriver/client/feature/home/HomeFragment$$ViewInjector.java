/*
 * Binds HomeFragment's view fields and click handlers from a layout source. inject looks up each
 * view by id through the Finder, which throws with the given description when a required view is
 * absent, and casts it to the field's type before storing it on the target. Three views also get
 * debounced click listeners that call onStandQueueClick, onHailingClick and onLocationClick on the
 * fragment. reset nulls the same eleven fields so the fragment keeps no references to a released
 * view hierarchy.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class HomeFragment$$ViewInjector<T extends HomeFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvCarTypeHome, "field 'tvCarTypeHome'");
    target.tvCarTypeHome = finder.castView(view, R.id.tvCarTypeHome, "field 'tvCarTypeHome'");
    view = finder.findRequiredView(source, R.id.tvPlateNumberHome, "field 'tvPlateNumberHome'");
    target.tvPlateNumberHome = finder.castView(view, R.id.tvPlateNumberHome, "field 'tvPlateNumberHome'");
    view = finder.findRequiredView(source, R.id.btnSelectCar, "field 'btnSelectCar'");
    target.btnSelectCar = finder.castView(view, R.id.btnSelectCar, "field 'btnSelectCar'");
    view = finder.findRequiredView(source, R.id.llGoneInHome, "field 'llGoneInHome'");
    target.llGoneInHome = finder.castView(view, R.id.llGoneInHome, "field 'llGoneInHome'");
    view = finder.findRequiredView(source, R.id.tvPosition, "field 'tvPosition'");
    target.tvPosition = finder.castView(view, R.id.tvPosition, "field 'tvPosition'");
    // The description names both the field and the click method, so a missing btnStandQueue
    // reports both uses of that id.
    view = finder.findRequiredView(source, R.id.btnStandQueue, "field 'btnStandQueue' and method 'onStandQueueClick'");
    target.btnStandQueue = finder.castView(view, R.id.btnStandQueue, "field 'btnStandQueue'");
    // DebouncingOnClickListener ignores further clicks until a reset posted to the main thread has
    // run, so a rapid double tap calls the handler once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onStandQueueClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnHailing, "field 'btnHailing' and method 'onHailingClick'");
    target.btnHailing = finder.castView(view, R.id.btnHailing, "field 'btnHailing'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onHailingClick();
        }
      });
    view = finder.findRequiredView(source, R.id.llDuration, "field 'llDuration'");
    target.llDuration = finder.castView(view, R.id.llDuration, "field 'llDuration'");
    view = finder.findRequiredView(source, R.id.tvDuration, "field 'tvDuration'");
    target.tvDuration = finder.castView(view, R.id.tvDuration, "field 'tvDuration'");
    view = finder.findRequiredView(source, R.id.llQueue, "field 'llQueue'");
    target.llQueue = finder.castView(view, R.id.llQueue, "field 'llQueue'");
    view = finder.findRequiredView(source, R.id.viewHeadingHome, "field 'viewHeadingHome'");
    // viewHeadingHome is declared as a plain View, so it is stored without castView.
    target.viewHeadingHome = view;
    // btnLocation is looked up only to attach its listener; no field holds it, which is why reset
    // does not touch it.
    view = finder.findRequiredView(source, R.id.btnLocation, "method 'onLocationClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onLocationClick();
        }
      });
  }

  /**
   * Only the fields are cleared; the listeners set in inject stay on the old views.
   */
  @Override public void reset(T target) {
    target.tvCarTypeHome = null;
    target.tvPlateNumberHome = null;
    target.btnSelectCar = null;
    target.llGoneInHome = null;
    target.tvPosition = null;
    target.btnStandQueue = null;
    target.btnHailing = null;
    target.llDuration = null;
    target.tvDuration = null;
    target.llQueue = null;
    target.viewHeadingHome = null;
  }
}
