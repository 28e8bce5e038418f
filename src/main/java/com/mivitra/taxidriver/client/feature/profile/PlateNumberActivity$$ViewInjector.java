/*
 * Binds the plate-number ListView of a PlateNumberActivity by id and sets it to null on reset;
 * findRequiredView fails if the layout lacks that id.
 */
package com.mivitra.taxidriver.client.feature.profile;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;

public class PlateNumberActivity$$ViewInjector<T extends PlateNumberActivity> implements ButterKnife.Injector<T> {
  @Override
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.lvPlateNumber = finder.castView(finder.findRequiredView(source, R.id.lvPlateNumber, "field 'lvPlateNumber'"), R.id.lvPlateNumber, "field 'lvPlateNumber'");
  }

  @Override
  public void reset(T target) {
    target.lvPlateNumber = null;
  }
}
