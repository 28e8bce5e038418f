/*
 * Dagger binding that builds HomeFragment with its no-argument constructor and fills its injected
 * fields. attach must run before get or injectMembers, because it looks up the ActionBar, Picasso
 * and DriverFragment bindings that the other methods read. getDependencies reports all three as
 * member-injection dependencies. injectMembers sets actionBar and picasso first, then passes the
 * object to the supertype binding so the inherited fields are filled as well.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.support.v7.app.ActionBar;

import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.squareup.picasso.Picasso;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HomeFragment$$InjectAdapter extends Binding<HomeFragment> implements Provider<HomeFragment>, MembersInjector<HomeFragment> {
  private Binding<ActionBar> actionBar;
  private Binding<Picasso> picasso;
  private Binding<DriverFragment> supertype;

  public HomeFragment$$InjectAdapter() {
    super("com.mivitra.taxidriver.client.feature.home.HomeFragment", "members/com.mivitra.taxidriver.client.feature.home.HomeFragment", false, HomeFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    actionBar = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", HomeFragment.class, getClass().getClassLoader());
    picasso = (Binding<Picasso>) linker.requestBinding("com.squareup.picasso.Picasso", HomeFragment.class, getClass().getClassLoader());
    // The members/ key asks only for DriverFragment's field injector, which injectMembers uses
    // below; no DriverFragment is created through it.
    supertype = (Binding<DriverFragment>) linker.requestBinding("members/com.mivitra.taxidriver.client.core.app.DriverFragment", HomeFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(actionBar);
    injectMembersBindings.add(picasso);
    injectMembersBindings.add(supertype);
  }

  @Override
  public HomeFragment get() {
    HomeFragment result = new HomeFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HomeFragment object) {
    object.actionBar = actionBar.get();
    object.picasso = picasso.get();
    supertype.injectMembers(object);
  }
}
