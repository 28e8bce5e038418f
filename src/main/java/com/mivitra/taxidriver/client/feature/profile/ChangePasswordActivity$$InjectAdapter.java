/*
 * Wires a ChangePasswordActivity into Dagger's object graph. attach asks the linker for the
 * ActionBar binding and for DriverActivity's members binding, and stores both. injectMembers fills
 * the activity's actionBar field and then hands the same object to the superclass binding. attach
 * must run before get or injectMembers, because both read the bindings it stores.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.support.v7.app.ActionBar;

import com.mivitra.taxidriver.client.core.app.DriverActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ChangePasswordActivity$$InjectAdapter
    extends Binding<ChangePasswordActivity>
    implements MembersInjector<ChangePasswordActivity>, Provider<ChangePasswordActivity> {
  private Binding<ActionBar> actionBar;
  private Binding<DriverActivity> supertype;

  public ChangePasswordActivity$$InjectAdapter() {
    // The provider key is the class name and the members key adds the members/ prefix; false marks
    // the binding as not a singleton.
    super("com.mivitra.taxidriver.client.feature.profile.ChangePasswordActivity", "members/com.mivitra.taxidriver.client.feature.profile.ChangePasswordActivity", false, ChangePasswordActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    actionBar = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", ChangePasswordActivity.class, getClass().getClassLoader());
    // This requests only DriverActivity's members binding, so the fields DriverActivity declares
    // are filled by that binding rather than here.
    supertype = (Binding<DriverActivity>) linker.requestBinding("members/com.mivitra.taxidriver.client.core.app.DriverActivity", ChangePasswordActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are member bindings because the activity is built with its no-argument
    // constructor, so nothing is added to getBindings.
    injectMembersBindings.add(actionBar);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ChangePasswordActivity get() {
    ChangePasswordActivity result = new ChangePasswordActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ChangePasswordActivity object) {
    object.actionBar = actionBar.get();
    // The subclass field is set first, then the superclass binding fills the inherited fields on
    // the same instance.
    supertype.injectMembers(object);
  }

}
