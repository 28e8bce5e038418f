/*
 * Dagger 1 adapter that describes QUPService.QUpServiceModule to the object graph: the one
 * injection key it serves, no static injections, no included modules, and a factory for the
 * module.
 */
package com.mivitra.taxidriver.client.core.service;

import dagger.internal.ModuleAdapter;

public final class QUPService$QUpServiceModule$$ModuleAdapter extends ModuleAdapter<QUPService.QUpServiceModule> {
    /**
     * Key in Dagger's members form, letting the graph fill the injected fields of a QUPService.
     */
    private static final String[] INJECTS = {
        "members/com.mivitra.taxidriver.client.core.service.QUPService"
    };
    private static final Class<?>[] STATIC_INJECTIONS = {};
    private static final Class<?>[] INCLUDES = {};

    public QUPService$QUpServiceModule$$ModuleAdapter() {
        // Not overriding, not complete (it adds onto the app graph), not a library.
        super(QUPService.QUpServiceModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
    }

    /**
     * Returns a new module each call through its public no-argument constructor, so that
     * constructor must stay.
     */
    @Override public QUPService.QUpServiceModule newModule() {
        return new QUPService.QUpServiceModule();
    }
}
