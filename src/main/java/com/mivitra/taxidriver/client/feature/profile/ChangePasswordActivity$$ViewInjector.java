/*
 * Binds the three password EditText fields of a ChangePasswordActivity to views found by id in the
 * given source, and sets them back to null on reset.
 */
package com.mivitra.taxidriver.client.feature.profile;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;

public class ChangePasswordActivity$$ViewInjector<T extends ChangePasswordActivity> implements ButterKnife.Injector<T> {
  @Override
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView fails with the quoted field description when the id is absent, so each id
    // must exist in the inflated layout.
    target.edtOldPass = finder.castView(finder.findRequiredView(source, R.id.edtOldPass, "field 'edtOldPass'"), R.id.edtOldPass, "field 'edtOldPass'");
    target.edtNewPass = finder.castView(finder.findRequiredView(source, R.id.edtNewPass, "field 'edtNewPass'"), R.id.edtNewPass, "field 'edtNewPass'");
    target.edtConfirmPass = finder.castView(finder.findRequiredView(source, R.id.edtConfirmPass, "field 'edtConfirmPass'"), R.id.edtConfirmPass, "field 'edtConfirmPass'");
  }

  @Override
  public void reset(T target) {
    // After reset the fields must be injected again before the activity reads them.
    target.edtOldPass = null;
    target.edtNewPass = null;
    target.edtConfirmPass = null;
  }
}
