/*
 * Registers ApplicationModule's three providers with Dagger's graph: each adapter is bound under
 * the provided type's full class name and calls the matching module method. The notification
 * manager's adapter also links to the Bus binding, so its provider receives the graph's single
 * Bus.
 */
package com.mivitra.taxidriver.client.core.app;

import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import java.util.Set;

import javax.inject.Provider;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
    /**
     * No injects, static injections or includes: this module only supplies bindings that other
     * classes inject.
     */
    private static final String[] INJECTS = {};
    private static final Class<?>[] STATIC_INJECTIONS = {};
    private static final Class<?>[] INCLUDES = {};

    /**
     * The module counts as complete because its one dependency, the Bus needed by the notification
     * manager, is also provided here.
     */
    public ApplicationModule$$ModuleAdapter() {
        // Not overriding, complete, library.
        super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
    }

    @Override public void getBindings(BindingsGroup bindings, ApplicationModule module) {
        bindings.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideBusProvidesAdapter(module));
        bindings.contributeProvidesBinding("com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager", new ProvideNotificationManagerProvidesAdapter(module));
        bindings.contributeProvidesBinding("com.squareup.picasso.Picasso", new ProvidePicassoProvidesAdapter(module));
    }

    public static final class ProvideBusProvidesAdapter extends ProvidesBinding<Bus> implements Provider<Bus> {
        private final ApplicationModule module;

        public ProvideBusProvidesAdapter(ApplicationModule module) {
            // IS_SINGLETON makes the graph cache the first Bus it builds, so every injection
            // shares that Bus.
            super("com.squareup.otto.Bus", IS_SINGLETON, "com.mivitra.taxidriver.client.core.app.ApplicationModule", "provideBus");
            this.module = module;
            setLibrary(true);
        }

        @Override public Bus get() {
            return module.provideBus();
        }
    }

    public static final class ProvideNotificationManagerProvidesAdapter extends ProvidesBinding<QUpNotificationManager> implements Provider<QUpNotificationManager> {
        private final ApplicationModule module;
        /**
         * Set by attach and null until the linker has run, so get depends on linking having
         * happened first.
         */
        private Binding<Bus> bus;

        public ProvideNotificationManagerProvidesAdapter(ApplicationModule module) {
            super("com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager", IS_SINGLETON, "com.mivitra.taxidriver.client.core.app.ApplicationModule", "provideNotificationManager");
            this.module = module;
            setLibrary(true);
        }

        @SuppressWarnings("unchecked")
        @Override public void attach(Linker linker) {
            // The linker resolves the Bus key on behalf of ApplicationModule, using this class's
            // loader.
            bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ApplicationModule.class, getClass().getClassLoader());
        }

        @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            // Reporting the Bus binding lets the graph check and link it before this binding.
            getBindings.add(bus);
        }

        @Override public QUpNotificationManager get() {
            // The Bus is taken from its binding when get is called, so it is the cached singleton
            // and not a new one.
            return module.provideNotificationManager(bus.get());
        }
    }

    public static final class ProvidePicassoProvidesAdapter extends ProvidesBinding<Picasso> implements Provider<Picasso> {
        private final ApplicationModule module;

        public ProvidePicassoProvidesAdapter(ApplicationModule module) {
            // Also a singleton, so the graph calls providePicasso only once.
            super("com.squareup.picasso.Picasso", IS_SINGLETON, "com.mivitra.taxidriver.client.core.app.ApplicationModule", "providePicasso");
            this.module = module;
            setLibrary(true);
        }

        @Override public Picasso get() {
            return module.providePicasso();
        }
    }
}
