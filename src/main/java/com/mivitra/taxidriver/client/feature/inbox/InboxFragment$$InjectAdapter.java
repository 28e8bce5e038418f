package com.mivitra.taxidriver.client.feature.inbox;

import android.support.v7.app.ActionBar;

import com.mivitra.taxidriver.client.core.app.DriverFragment;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<InboxFragment>} implementation which satisfies
 * JIT bindings as well as injects members.
 */
public final class InboxFragment$$InjectAdapter extends Binding<InboxFragment>
    implements MembersInjector<InboxFragment>, Provider<InboxFragment> {
  private Binding<ActionBar> actionBarBinding;
  private Binding<DriverFragment> driverFragmentBinding;

  public InboxFragment$$InjectAdapter() {
    // false marks the binding as not a singleton, so every get() builds a new fragment.
    super("com.mivitra.taxidriver.client.feature.inbox.InboxFragment",
        "members/com.mivitra.taxidriver.client.feature.inbox.InboxFragment", false,
        InboxFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    actionBarBinding = (Binding<ActionBar>) linker.requestBinding(
        "android.support.v7.app.ActionBar", InboxFragment.class, getClass().getClassLoader());
    // Links the members injection of DriverFragment so that its own fields are filled as well.
    driverFragmentBinding = (Binding<DriverFragment>) linker.requestBinding(
        "members/com.mivitra.taxidriver.client.core.app.DriverFragment", InboxFragment.class,
        getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to retrieve the transitive dependencies of a bindings/providers
   * dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are needed only for member injection, not for construction.
    injectMembersBindings.add(actionBarBinding);
    injectMembersBindings.add(driverFragmentBinding);
  }

  /**
   * Used internally obtain instances for this {@code Binding<InboxFragment>}.
   */
  @Override
  public InboxFragment get() {
    // The fragment is created with its no-arg constructor, then its fields are injected.
    InboxFragment result = new InboxFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject the dependencies of {@code InboxFragment}.
   */
  @Override
  public void injectMembers(InboxFragment object) {
    // The own field is set first, then the DriverFragment members.
    object.actionBar = actionBarBinding.get();
    driverFragmentBinding.injectMembers(object);
  }
}
