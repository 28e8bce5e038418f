/*
 * Dagger 1 adapter for QUpFirebaseInstanceIDService.FirebaseModule: it gives the graph the
 * module's single injection key, empty static-injection and include lists, and a way to create the
 * module.
 */
package com.mivitra.taxidriver.client.feature.notification;

import dagger.internal.ModuleAdapter;

public final class QUpFirebaseInstanceIDService$FirebaseModule$$ModuleAdapter extends ModuleAdapter<QUpFirebaseInstanceIDService.FirebaseModule> {
    /**
     * Members-injection key, so the graph may fill the injected fields of a
     * QUpFirebaseInstanceIDService.
     */
    private static final String[] INJECTS = {
        "members/com.mivitra.taxidriver.client.feature.notification.QUpFirebaseInstanceIDService"
    };
    private static final Class<?>[] STATIC_INJECTIONS = {};
    private static final Class<?>[] INCLUDES = {};

    public QUpFirebaseInstanceIDService$FirebaseModule$$ModuleAdapter() {
        // Not overriding, not complete (it adds onto the app graph), not a library.
        super(QUpFirebaseInstanceIDService.FirebaseModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
    }

    /**
     * Returns a fresh module each call through its public no-argument constructor, which must
     * stay.
     */
    @Override public QUpFirebaseInstanceIDService.FirebaseModule newModule() {
        return new QUpFirebaseInstanceIDService.FirebaseModule();
    }
}
