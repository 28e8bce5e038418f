package com.mivitra.taxidriver.client.feature.notification;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Bindings for {@link IncomingSmsReceiver} required
 * by both injections and providers methods.
 *
 * @see com.squareup.otto.Bus
 * @see javax.inject.Inject
 * @see com.mivitra.taxidriver.client.feature.notification.IncomingSmsReceiver.IncomingSmsModel
 * @see com.mivitra.taxidriver.client.feature.notification.IncomingSmsReceiver
 */
public final class IncomingSmsReceiver$$InjectAdapter extends Binding<IncomingSmsReceiver>
        implements MembersInjector<IncomingSmsReceiver>, Provider<IncomingSmsReceiver> {
    /**
     * Set in attach and null until the linker has run, so get and injectMembers depend on attach
     * having been called first.
     */
    private Binding<Bus> busBinding;

    /**
     * Creates a new binding to {@link IncomingSmsReceiver} required
     * by both injections and providers methods.
     */
    public IncomingSmsReceiver$$InjectAdapter() {
        // The first key is the provider key and the second the members-injection key. false marks
        // the binding as not a singleton.
        super("com.mivitra.taxidriver.client.feature.notification.IncomingSmsReceiver",
                "members/com.mivitra.taxidriver.client.feature.notification.IncomingSmsReceiver", false, IncomingSmsReceiver.class);
    }

    /**
     * Links the named dependencies required by this binding.
     *
     * @param linker reflects the dependencies
     */
    @Override
    public void attach(Linker linker) {
        // The key is the fully qualified Bus class name, so the graph must provide Bus under
        // exactly that key for linking to succeed.
        busBinding = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", IncomingSmsReceiver.class, getClass().getClassLoader());
    }

    /**
     * Returns the direct dependencies required by this binding.
     *
     * @param getBindings   the set used to return the dependencies
     * @param injectMembers the set used to return the injectMembers' dependencies
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembers) {
        // Bus is listed only as a members dependency because it is field-injected. getBindings
        // stays empty, since construction needs nothing.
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
    public IncomingSmsReceiver get() {
        // Uses the no-argument constructor. Every dependency arrives afterwards through
        // injectMembers.
        IncomingSmsReceiver result = new IncomingSmsReceiver();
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
    public void injectMembers(IncomingSmsReceiver object) {
        // Takes whatever the Bus binding returns, so the Bus's scope is decided by its provider.
        object.bus = busBinding.get();
    }
}
