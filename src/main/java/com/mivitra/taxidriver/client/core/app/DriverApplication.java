/*
 * Creates the object graph and loads the shared meter cache in onCreate, and hands out an
 * analytics Tracker that is built on first use.
 */
package com.mivitra.taxidriver.client.core.app;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.mivitra.taxidriver.client.feature.hardwaremeter.SharedCache;

import dagger.ObjectGraph;

/**
 * Builds the app graph once; every screen, service and receiver adds its own module onto it.
 */
public class DriverApplication extends Application {
    private ObjectGraph appGraph;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built after super.onCreate; getAppGraph returns null if it is called before this line
        // runs.
        appGraph = ObjectGraph.create(new ApplicationModule(this));
        // The black-box code reads these preferences from the service.
        SharedCache.loadSharedData(this);
    }

    public ObjectGraph getAppGraph() {
        return appGraph;
    }

    /**
     * Synchronized so that threads racing on the first call end up with a single Tracker.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
