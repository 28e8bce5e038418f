package com.mivitra.taxidriver.client.feature.signin;

import android.support.v7.app.ActionBar;

import com.mivitra.taxidriver.client.core.app.DriverActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injects actionBar into FleetCodeActivity and then runs DriverActivity's member injection on the
 * same object. NOT_SINGLETON means every get() builds a new instance.
 */
public final class FleetCodeActivity$$InjectAdapter extends Binding<FleetCodeActivity> implements MembersInjector<FleetCodeActivity>, Provider<FleetCodeActivity> {
  private Binding<ActionBar> actionBar;
  private Binding<DriverActivity> supertype;

  public FleetCodeActivity$$InjectAdapter() {
    super("com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity", "members/com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity", NOT_SINGLETON, FleetCodeActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    actionBar = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", FleetCodeActivity.class, getClass().getClassLoader());
    // The "members/" key requests only DriverActivity's field injection, not a way to construct
    // it.
    supertype = (Binding<DriverActivity>) linker.requestBinding("members/com.mivitra.taxidriver.client.core.app.DriverActivity", FleetCodeActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies for unlinked bindings
   * according to their dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are needed only for member injection. Constructing the activity needs neither.
    injectMembersBindings.add(actionBar);
    injectMembersBindings.add(supertype);
  }

  /**
   * Satisfy the {@link Provider} implementation in this binding. The caller
   * may either not retain the returned instances or not modify them. This
   * binding will not retain instances. This method may be called from
   * multiple threads at the same time.
   */
  @Override
  public FleetCodeActivity get() {
    FleetCodeActivity result = new FleetCodeActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Satisfy the {@link MembersInjector} implementation in this binding. This
   * binding will not retain instances. This method is thread safe with
   * other instance methods, but is not thread safe with multiple calls to
   * its {@code injectMembers} method.
   *
   * <p>Injects the dependencies of the given instance.
   */
  @Override
  public void injectMembers(FleetCodeActivity object) {
    object.actionBar = actionBar.get();
    // This class's own field is set first, then the superclass fields are injected.
    supertype.injectMembers(object);
  }

}
