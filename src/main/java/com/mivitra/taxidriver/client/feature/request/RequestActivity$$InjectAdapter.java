package com.mivitra.taxidriver.client.feature.request;

import android.support.v7.app.ActionBar;

import com.mivitra.taxidriver.client.core.app.DriverActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class for Dagger to be able to inject into  members.
 */
public final class RequestActivity$$InjectAdapter extends Binding<RequestActivity> implements MembersInjector<RequestActivity>, Provider<RequestActivity> {
  private Binding<ActionBar> actionBar;
  private Binding<DriverActivity> supertype;

  public RequestActivity$$InjectAdapter() {
    // Provide key, members key and false for a non-singleton binding.
    super("com.mivitra.taxidriver.client.feature.request.RequestActivity", "members/com.mivitra.taxidriver.client.feature.request.RequestActivity", false, RequestActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(final Linker linker) {
    actionBar = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", RequestActivity.class, getClass().getClassLoader());
    // Links the members binding of DriverActivity so its own fields are filled after this class's
    // fields.
    supertype = (Binding<DriverActivity>) linker.requestBinding("members/com.mivitra.taxidriver.client.core.app.DriverActivity", RequestActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(actionBar);
    injectMembersBindings.add(supertype);
  }

  @Override public RequestActivity get() {
    // Every call builds a new activity instance and injects it.
    RequestActivity result = new RequestActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(RequestActivity object) {
    // The ActionBar is set before the supertype members, so it is already present when those are
    // injected.
    object.actionBar = actionBar.get();
    supertype.injectMembers(object);
  }

}
