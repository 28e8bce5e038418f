/*
 * Dagger 1 adapter for NetworkChangeReceiver.NetworkChangeModel: it gives the graph the module's
 * single injection key, empty static-injection and include lists, and a way to create the module.
 */
package com.mivitra.taxidriver.client.feature.notification;

import dagger.internal.ModuleAdapter;

public final class NetworkChangeReceiver$NetworkChangeModel$$ModuleAdapter extends ModuleAdapter<NetworkChangeReceiver.NetworkChangeModel> {
    /**
     * Members-injection key, so the graph may fill the injected fields of a NetworkChangeReceiver.
     */
    private static final String[] INJECTS = {
        "members/com.mivitra.taxidriver.client.feature.notification.NetworkChangeReceiver"
    };
    private static final Class<?>[] STATIC_INJECTIONS = {};
    private static final Class<?>[] INCLUDES = {};

    public NetworkChangeReceiver$NetworkChangeModel$$ModuleAdapter() {
        // Not overriding, not complete (it adds onto the app graph), not a library.
        super(NetworkChangeReceiver.NetworkChangeModel.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
    }

    /**
     * Returns a fresh module each call through its public no-argument constructor.
     */
    @Override public NetworkChangeReceiver.NetworkChangeModel newModule() {
        return new NetworkChangeReceiver.NetworkChangeModel();
    }
}
