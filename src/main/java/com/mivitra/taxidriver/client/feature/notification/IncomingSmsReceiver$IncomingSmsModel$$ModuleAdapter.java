/*
 * Dagger 1 adapter for IncomingSmsReceiver.IncomingSmsModel: it gives the graph the module's
 * single injection key, empty static-injection and include lists, and a way to create the module.
 */
package com.mivitra.taxidriver.client.feature.notification;

import dagger.internal.ModuleAdapter;

public final class IncomingSmsReceiver$IncomingSmsModel$$ModuleAdapter extends ModuleAdapter<IncomingSmsReceiver.IncomingSmsModel> {
    /**
     * Members-injection key, so the graph may fill the injected fields of an IncomingSmsReceiver.
     */
    private static final String[] INJECTS = {
        "members/com.mivitra.taxidriver.client.feature.notification.IncomingSmsReceiver"
    };
    private static final Class<?>[] STATIC_INJECTIONS = {};
    private static final Class<?>[] INCLUDES = {};

    public IncomingSmsReceiver$IncomingSmsModel$$ModuleAdapter() {
        // Not overriding, not complete (it adds onto the app graph), not a library.
        super(IncomingSmsReceiver.IncomingSmsModel.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
    }

    /**
     * Returns a fresh module each call through its public no-argument constructor.
     */
    @Override public IncomingSmsReceiver.IncomingSmsModel newModule() {
        return new IncomingSmsReceiver.IncomingSmsModel();
    }
}
