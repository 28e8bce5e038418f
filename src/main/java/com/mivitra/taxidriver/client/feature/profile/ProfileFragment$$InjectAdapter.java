/*
 * Supplies ProfileFragment instances to Dagger's object graph and fills their injected fields.
 * attach asks the linker for a Picasso binding and for DriverFragment's members binding, and
 * getDependencies reports both as member-injection dependencies. get builds a fragment with the
 * no-argument constructor and then runs injectMembers, which sets picasso and then passes the
 * object to the DriverFragment binding so superclass fields are filled too. attach must run before
 * get or injectMembers, because both binding fields start null.
 */
package com.mivitra.taxidriver.client.feature.profile;

import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.squareup.picasso.Picasso;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ProfileFragment$$InjectAdapter extends Binding<ProfileFragment> implements MembersInjector<ProfileFragment>, Provider<ProfileFragment> {
  private Binding<Picasso> picasso;
  private Binding<DriverFragment> supertype;

  public ProfileFragment$$InjectAdapter() {
    super("com.mivitra.taxidriver.client.feature.profile.ProfileFragment", "members/com.mivitra.taxidriver.client.feature.profile.ProfileFragment", NOT_SINGLETON, ProfileFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    picasso = (Binding<Picasso>) linker.requestBinding("com.squareup.picasso.Picasso", ProfileFragment.class, getClass().getClassLoader());
    // The "members/" key asks only for DriverFragment's field injection, not for a way to
    // construct a DriverFragment.
    supertype = (Binding<DriverFragment>) linker.requestBinding("members/com.mivitra.taxidriver.client.core.app.DriverFragment", ProfileFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(picasso);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected {@code ProfileFragment}.
   */
  @Override
  public ProfileFragment get() {
    ProfileFragment result = new ProfileFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(ProfileFragment object) {
    object.picasso = picasso.get();
    // The superclass fields are injected after this class's own field.
    supertype.injectMembers(object);
  }

}
