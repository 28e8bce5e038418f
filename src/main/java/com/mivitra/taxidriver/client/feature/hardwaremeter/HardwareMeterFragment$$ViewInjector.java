/*
 * Binds the hardware meter fragment's status text, connect button, hardware radio group and the
 * four meter radios to views found under `source`, and routes connect-button clicks to
 * `onHWConnectClick`. `findRequiredView` fails when an id is absent, so the layout must contain
 * every id listed. `inject` must run before the fragment reads these fields. `reset` clears them
 * again.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class HardwareMeterFragment$$ViewInjector<T extends HardwareMeterFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvHWStatus, "field 'tvHWStatus'");
    target.tvHWStatus = finder.castView(view, R.id.tvHWStatus, "field 'tvHWStatus'");
    view = finder.findRequiredView(source, R.id.btnHWConnect, "field 'btnHWConnect' and method 'onHWConnectClick'");
    target.btnHWConnect = finder.castView(view, R.id.btnHWConnect, "field 'btnHWConnect'");
    // ButterKnife's debouncing listener ignores taps that arrive in quick succession, so a double
    // tap runs `onHWConnectClick` only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onHWConnectClick();
        }
      });
    // The group's checked id is what `onHWConnectClick` switches on to pick the meter type.
    view = finder.findRequiredView(source, R.id.radio_hw, "field 'grHardware'");
    target.grHardware = finder.castView(view, R.id.radio_hw, "field 'grHardware'");
    view = finder.findRequiredView(source, R.id.radio_pulsar, "field 'rdPulsar'");
    target.rdPulsar = finder.castView(view, R.id.radio_pulsar, "field 'rdPulsar'");
    view = finder.findRequiredView(source, R.id.rdbTXG, "field 'rdbTXG'");
    target.rdbTXG = finder.castView(view, R.id.rdbTXG, "field 'rdbTXG'");
    view = finder.findRequiredView(source, R.id.radio_galsaren700, "field 'rdGalsaren700'");
    target.rdGalsaren700 = finder.castView(view, R.id.radio_galsaren700, "field 'rdGalsaren700'");
    view = finder.findRequiredView(source, R.id.radio_galsaren620, "field 'rdGalsaren620'");
    target.rdGalsaren620 = finder.castView(view, R.id.radio_galsaren620, "field 'rdGalsaren620'");
  }

  /**
   * Nulls every field `inject` set, so the fragment no longer holds references to the views it was
   * given.
   */
  @Override public void reset(T target) {
    target.tvHWStatus = null;
    target.btnHWConnect = null;
    target.grHardware = null;
    target.rdPulsar = null;
    target.rdbTXG = null;
    target.rdGalsaren700 = null;
    target.rdGalsaren620 = null;
  }
}
