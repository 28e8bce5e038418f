package com.mivitra.taxidriver.client.feature.notification;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Bindings for {@link QUpFirebaseInstanceIDService} required
 * by both injections and providers methods.
 *
 * @see com.squareup.otto.Bus
 * @see javax.inject.Inject
 * @see com.mivitra.taxidriver.client.feature.notification.QUpFirebaseInstanceIDService.FirebaseModule
 * @see com.mivitra.taxidriver.client.feature.notification.QUpFirebaseInstanceIDService
 */
public final class QUpFirebaseInstanceIDService$$InjectAdapter extends Binding<QUpFirebaseInstanceIDService>
    implements MembersInjector<QUpFirebaseInstanceIDService>, Provider<QUpFirebaseInstanceIDService> {
  /**
   * Null until attach runs. injectMembers reads both bindings, so linking must happen first.
   */
  private Binding<Bus> busBinding;
  /**
   * Covers fields FirebaseInstanceIdService itself may declare for injection.
   */
  private Binding<FirebaseInstanceIdService> serviceBinding;
  /**
   * Creates a new binding to {@link QUpFirebaseInstanceIDService} required
   * by both injections and providers methods.
   */
  public QUpFirebaseInstanceIDService$$InjectAdapter() {
    // Provider key, then the members/ key for field injection. false marks the binding as not a
    // singleton.
    super("com.mivitra.taxidriver.client.feature.notification.QUpFirebaseInstanceIDService",
    "members/com.mivitra.taxidriver.client.feature.notification.QUpFirebaseInstanceIDService",
    false,
    QUpFirebaseInstanceIDService.class);
  }

  /**
   * Links the named dependencies required by this binding.
   *
   * @param linker reflects the dependencies
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keyed by the Bus class name. The graph must supply Bus under exactly that key for linking to
    // succeed.
    busBinding = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", QUpFirebaseInstanceIDService.class, getClass().getClassLoader());
    // The members/ key requests superclass field injection. false allows the superclass to have
    // none, and true marks it as a library binding.
    serviceBinding = (Binding<FirebaseInstanceIdService>) linker.requestBinding("members/com.google.firebase.iid.FirebaseInstanceIdService", QUpFirebaseInstanceIDService.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the direct dependencies required by this binding.
   *
   * @param getBindings       the set used to return the dependencies
   * @param injectMembers the set used to return the injectMembers' dependencies
   */
  @Override
  @SuppressWarnings("unchecked")
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembers) {
    // The Bus is field-injected, so it goes only into injectMembers.
    injectMembers.add(busBinding);
    // The superclass members are also needed before an instance counts as injected. Construction
    // itself needs nothing.
    injectMembers.add(serviceBinding);
  }

  /**
   * Returns an instance by injecting its dependencies. The returned instance is then passed to
   * {@link #injectMembers} where it is further injected.
   * <p>
   * <p>This method is invoked at most once. This method may return null if this binding is a
   * just-in-time binding created to satisfy a missing dependency.
   */
  @Override
  public QUpFirebaseInstanceIDService get() {
    // The no-argument constructor is used. Every dependency arrives afterwards through
    // injectMembers.
    QUpFirebaseInstanceIDService result = new QUpFirebaseInstanceIDService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the members of {@code object}. This method is invoked exactly once for each instance
   * returned by {@link #get}.
   *
   * @param object The instance that needs to be injected.
   */
  @Override
  public void injectMembers(QUpFirebaseInstanceIDService object) {
    // This class's Bus field is set first, then the superclass members are injected into the same
    // object.
    object.bus = busBinding.get();
    serviceBinding.injectMembers(object);
  }
}
