package com.mivitra.taxidriver.client.feature.notification;

import com.google.firebase.messaging.FirebaseMessagingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Bindings for {@link NotificationService} required
 * by both injections and providers methods.
 *
 * @see com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager
 * @see javax.inject.Inject
 * @see com.mivitra.taxidriver.client.feature.notification.NotificationService.NotificationServiceModel
 * @see com.mivitra.taxidriver.client.feature.notification.NotificationService
 */
public final class NotificationService$$InjectAdapter extends Binding<NotificationService>
        implements MembersInjector<NotificationService>, Provider<NotificationService> {
    /**
     * Null until attach links it. Both bindings must be linked before injectMembers runs.
     */
    private Binding<QUpNotificationManager> notificationManagerBinding;
    /**
     * Links the superclass members so any injected fields declared by FirebaseMessagingService are
     * filled too.
     */
    private Binding<FirebaseMessagingService> messagingServiceBinding;
    /**
     * Creates a new binding to {@link NotificationService} required
     * by both injections and providers methods.
     */
    public NotificationService$$InjectAdapter() {
        // Provider key, then the members/ key for field injection. false marks it as not a
        // singleton.
        super("com.mivitra.taxidriver.client.feature.notification.NotificationService",
            "members/com.mivitra.taxidriver.client.feature.notification.NotificationService",
            false,
            NotificationService.class);
    }

    /**
     * Links the named dependencies required by this binding.
     *
     * @param linker reflects the dependencies
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Keyed by the fully qualified manager class name. The graph must provide
        // QUpNotificationManager under that key.
        notificationManagerBinding = (Binding<QUpNotificationManager>) linker.requestBinding("com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager", NotificationService.class, getClass().getClassLoader());
        // The members/ key asks for superclass field injection. false lets the superclass have no
        // injectable fields without error, and true marks it as a library binding.
        messagingServiceBinding = (Binding<FirebaseMessagingService>) linker.requestBinding("members/com.google.firebase.messaging.FirebaseMessagingService", NotificationService.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Returns the direct dependencies required by this binding.
     *
     * @param getBindings   the set used to return the dependencies
     * @param injectMembers the set used to return the injectMembers' dependencies
     */
    @Override
    @SuppressWarnings("unchecked")
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembers) {
        // The manager is field-injected, so it is listed as a members dependency.
        injectMembers.add(notificationManagerBinding);
        // The superclass members are a dependency of injecting this class. getBindings stays
        // empty.
        injectMembers.add(messagingServiceBinding);
    }

    /**
     * Returns an instance by injecting its dependencies. The returned instance is then passed to
     * {@link #injectMembers} where it is further injected.
     * <p>
     * <p>This method is invoked at most once. This method may return null if this binding is a
     * just-in-time binding created to satisfy a missing dependency.
     */
    @Override
    public NotificationService get() {
        // The no-argument constructor is used, with all fields supplied afterwards by
        // injectMembers.
        NotificationService result = new NotificationService();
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
    public void injectMembers(NotificationService object) {
        // This class's own field is set first, then the superclass members are injected into the
        // same object.
        object.notificationManager = notificationManagerBinding.get();
        messagingServiceBinding.injectMembers(object);
    }
}
