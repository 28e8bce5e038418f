package com.mivitra.taxidriver.client.feature.receipt;

import android.support.v7.app.ActionBar;

import com.mivitra.taxidriver.client.core.app.DriverActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for SignatureActivity. It fills actionBar first, then hands the same object to
 * DriverActivity's members binding.
 */
public final class SignatureActivity$$InjectAdapter extends Binding<SignatureActivity> implements MembersInjector<SignatureActivity>, Provider<SignatureActivity> {
  private Binding<ActionBar> actionBar;
  private Binding<DriverActivity> supertype;

  public SignatureActivity$$InjectAdapter() {
    // The first key is for provisioning, the second for members injection. NOT_SINGLETON means
    // every get() builds a new activity.
    super("com.mivitra.taxidriver.client.feature.receipt.SignatureActivity", "members/com.mivitra.taxidriver.client.feature.receipt.SignatureActivity", NOT_SINGLETON, SignatureActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    actionBar = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", SignatureActivity.class, getClass().getClassLoader());
    // Attached as a members binding so the superclass's @Inject fields are filled on this
    // instance.
    supertype = (Binding<DriverActivity>) linker.requestBinding("members/com.mivitra.taxidriver.client.core.app.DriverActivity", SignatureActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(actionBar);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public SignatureActivity get() {
    SignatureActivity result = new SignatureActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the dependencies of {@code object}
   */
  @Override
  public void injectMembers(SignatureActivity object) {
    // The order is this class's own field, then the superclass fields.
    object.actionBar = actionBar.get();
    supertype.injectMembers(object);
  }

}
