/*
 * Binds the drop-off screen's views into the fields of a DropOffFragment and wires its three
 * clickable views to the fragment's handlers. inject finds each required view in source, casts it
 * to the field's type and attaches click listeners. reset later clears the field references.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class DropOffFragment$$ViewInjector<T extends DropOffFragment> implements ButterKnife.Injector<T>
{

  /**
   * findRequiredView throws when a layout lacks one of these ids, so the layout and these field
   * names must change together.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source)
  {
    target.tvAddressFromPickUp = finder.castView((View) finder.findRequiredView(source, R.id.tvAddressFromPickUp, "field 'tvAddressFromPickUp'"), R.id.tvAddressFromPickUp, "field 'tvAddressFromPickUp'");
    target.tvAddressToPickUp = finder.castView((View) finder.findRequiredView(source, R.id.tvAddressToPickUp, "field 'tvAddressToPickUp'"), R.id.tvAddressToPickUp, "field 'tvAddressToPickUp'");
    target.tvHourlyRate = finder.castView((View) finder.findRequiredView(source, R.id.tvHourlyRate, "field 'tvHourlyRate'"), R.id.tvHourlyRate, "field 'tvHourlyRate'");
    target.tvEstimateDrop = finder.castView((View) finder.findRequiredView(source, R.id.tvEstimateDrop, "field 'tvEstimateDrop'"), R.id.tvEstimateDrop, "field 'tvEstimateDrop'");
    target.tvDurationNM = finder.castView((View) finder.findRequiredView(source, R.id.tvDurationNM, "field 'tvDurationNM'"), R.id.tvDurationNM, "field 'tvDurationNM'");
    View view;
    // tvEditToDrop is both kept in mEditToDrop and wired to onEditTo; the two buttons below only
    // get listeners and are never stored.
    view = (View) finder.findRequiredView(source, R.id.tvEditToDrop, "field 'mEditToDrop' and method 'onEditTo'");
    target.mEditToDrop = view;
    // The debouncing listener ignores a click that follows another before the main thread resets
    // it, so a quick double tap does not start two actions.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0)
      {
        target.onEditTo();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.btnNavigatorDropOff, "method 'onNavigatorDropOffClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0)
      {
        target.onNavigatorDropOffClick();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.btnDropOff, "method 'onDropOffClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0)
      {
        target.onDropOffClick();
      }
    });
  }

  /**
   * Only the stored references are nulled; listeners set in inject stay on the views.
   */
  @Override public void reset(T target)
  {
    target.tvAddressFromPickUp = null;
    target.tvAddressToPickUp = null;
    target.tvHourlyRate = null;
    target.tvEstimateDrop = null;
    target.tvDurationNM = null;
    target.mEditToDrop = null;
  }
}
