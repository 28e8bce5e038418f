package com.mivitra.taxidriver.client.feature.agreement;

import android.support.v7.app.ActionBar;

import com.mivitra.taxidriver.client.core.app.DriverActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates AgreementActivity and injects its members, including those declared
 * by DriverActivity.
 */
public final class AgreementActivity$$InjectAdapter extends Binding<AgreementActivity>
    implements MembersInjector<AgreementActivity>, Provider<AgreementActivity> {
  private Binding<ActionBar> actionBarBinding;
  private Binding<DriverActivity> driverActivityBinding;

  public AgreementActivity$$InjectAdapter() {
    super("com.mivitra.taxidriver.client.feature.agreement.AgreementActivity",
        "members/com.mivitra.taxidriver.client.feature.agreement.AgreementActivity", NOT_SINGLETON,
        AgreementActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The ActionBar binding is requested with the activity as the requiring class.
    actionBarBinding = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", AgreementActivity.class, getClass().getClassLoader());
    // Links the members binding of the supertype so its fields are injected too.
    driverActivityBinding = (Binding<DriverActivity>) linker.requestBinding("members/com.mivitra.taxidriver.client.core.app.DriverActivity", AgreementActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(actionBarBinding);
    injectMembersBindings.add(driverActivityBinding);
  }

  @Override
  public AgreementActivity get() {
    AgreementActivity result = new AgreementActivity();
    injectMembers(result);
    return result;
  }

  /**
   * The activity's own ActionBar is set first, then the DriverActivity fields.
   */
  @Override
  public void injectMembers(AgreementActivity object) {
    object.actionBar = actionBarBinding.get();
    driverActivityBinding.injectMembers(object);
  }
}
