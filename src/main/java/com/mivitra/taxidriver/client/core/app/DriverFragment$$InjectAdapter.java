/*
 * Dagger 1 binding that fills the bus field of a DriverFragment: attach asks the linker for the
 * Bus binding, getDependencies reports it as a member dependency, and injectMembers copies it into
 * the fragment, so attach must run first.
 */
package com.mivitra.taxidriver.client.core.app;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DriverFragment$$InjectAdapter extends Binding<DriverFragment>
  implements MembersInjector<DriverFragment>
{
  private Binding<Bus> bus;

  public DriverFragment$$InjectAdapter()
  {
    super(null, "members/com.mivitra.taxidriver.client.core.app.DriverFragment", false, DriverFragment.class);
  }

  public void attach(Linker linker)
  {
    this.bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", DriverFragment.class, getClass().getClassLoader());
  }

  public void getDependencies(Set<Binding<?>> provisionBindings, Set<Binding<?>> memberBindings)
  {
    memberBindings.add(this.bus);
  }

  public void injectMembers(DriverFragment fragment)
  {
    // The field is overwritten on every call, so injecting twice replaces the Bus reference.
    fragment.bus = ((Bus)this.bus.get());
  }
}
