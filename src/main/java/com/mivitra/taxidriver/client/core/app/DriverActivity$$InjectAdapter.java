/*
 * Dagger members-injection binding for DriverActivity, keyed "members/…" and not a singleton.
 * attach asks the linker for the Otto Bus binding, getDependencies reports it as a member
 * dependency, and injectMembers copies the bus into the activity's bus field. attach must run
 * before injectMembers, or busBinding is still null.
 */
package com.mivitra.taxidriver.client.core.app;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DriverActivity$$InjectAdapter extends Binding<DriverActivity> implements MembersInjector<DriverActivity> {
  private Binding<Bus> busBinding;

  public DriverActivity$$InjectAdapter() {
    super(null, "members/com.mivitra.taxidriver.client.core.app.DriverActivity", false, DriverActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    busBinding = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", DriverActivity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(busBinding);
  }

  @Override
  public void injectMembers(DriverActivity object) {
    object.bus = busBinding.get();
  }
}
