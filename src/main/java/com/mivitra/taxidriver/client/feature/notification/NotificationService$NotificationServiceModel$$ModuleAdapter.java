/*
 * Dagger 1 adapter for NotificationService.NotificationServiceModel: it gives the graph the
 * module's single injection key, empty static-injection and include lists, and a way to create the
 * module.
 */
package com.mivitra.taxidriver.client.feature.notification;

import dagger.internal.ModuleAdapter;

public final class NotificationService$NotificationServiceModel$$ModuleAdapter extends ModuleAdapter<NotificationService.NotificationServiceModel> {
    /**
     * Members-injection key, so the graph may fill the injected fields of a NotificationService.
     */
    private static final String[] INJECTS = {
        "members/com.mivitra.taxidriver.client.feature.notification.NotificationService"
    };
    private static final Class<?>[] STATIC_INJECTIONS = {};
    private static final Class<?>[] INCLUDES = {};

    public NotificationService$NotificationServiceModel$$ModuleAdapter() {
        // Not overriding, not complete (it adds onto the app graph), not a library.
        super(NotificationService.NotificationServiceModel.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
    }

    /**
     * Returns a fresh module each call through its public no-argument constructor, which must
     * stay.
     */
    @Override public NotificationService.NotificationServiceModel newModule() {
        return new NotificationService.NotificationServiceModel();
    }
}
