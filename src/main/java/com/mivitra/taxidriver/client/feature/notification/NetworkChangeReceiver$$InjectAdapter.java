package com.mivitra.taxidriver.client.feature.notification;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Bindings for {@link NetworkChangeReceiver} required
 * by both injections and providers methods.
 *
 * @see com.squareup.otto.Bus
 * @see javax.inject.Inject
 * @see com.mivitra.taxidriver.client.feature.notification.NetworkChangeReceiver.NetworkChangeModel
 * @see com.mivitra.taxidriver.client.feature.notification.NetworkChangeReceiver
 */
public final class NetworkChangeReceiver$$InjectAdapter extends Binding<NetworkChangeReceiver>
        implements MembersInjector<NetworkChangeReceiver>, Provider<NetworkChangeReceiver> {
    /**
     * Null until attach runs. injectMembers reads it, so linking must come first.
     */
    private Binding<Bus> busBinding;

    /**
     * Creates a new binding to {@link NetworkChangeReceiver} required
     * by both injections and providers methods.
     */
    public NetworkChangeReceiver$$InjectAdapter() {
        // Provider key, then the members/ key used for field injection. false means a new instance
        // per request rather than a singleton.
        super("com.mivitra.taxidriver.client.feature.notification.NetworkChangeReceiver",
                "members/com.mivitra.taxidriver.client.feature.notification.NetworkChangeReceiver", false, NetworkChangeReceiver.class);
    }

    /**
     * Links the named dependencies required by this binding.
     *
     * @param linker reflects the dependencies
     */
    @Override
    public void attach(Linker linker) {
        // Requested under the Bus class name. Linking fails unless some module in the graph
        // supplies that exact key.
        busBinding = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", NetworkChangeReceiver.class, getClass().getClassLoader());
    }

    /**
     * Returns the direct dependencies required by this binding.
     *
     * @param getBindings   the set used to return the dependencies
     * @param injectMembers the set used to return the injectMembers' dependencies
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembers) {
        // The Bus is field-injected, so it belongs only in injectMembers. Construction needs no
        // bindings.
        injectMembers.add(busBinding);
    }

    /**
     * Returns an instance by injecting its dependencies. The returned instance is then passed to
     * {@link #injectMembers} where it is further injected.
     * <p/>
     * <p>This method is invoked at most once. This method may return null if this binding is a
     * just-in-time binding created to satisfy a missing dependency.
     */
    @Override
    public NetworkChangeReceiver get() {
        // Built with the no-argument constructor, then filled in by injectMembers.
        NetworkChangeReceiver result = new NetworkChangeReceiver();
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
    public void injectMembers(NetworkChangeReceiver object) {
        // The Bus's scope comes from its own binding, not from this adapter.
        object.bus = busBinding.get();
    }
}
