/*
 * Supplies the app-wide singletons: a Bus that delivers on the main thread, the notification
 * manager wired to that Bus, and Picasso, all built from the application.
 */
package com.mivitra.taxidriver.client.core.app;

import android.os.Handler;
import android.os.Looper;

import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.squareup.picasso.Picasso;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * The root of the app graph, built once by DriverApplication. Services and receivers add their
 * own modules straight onto it, so what they inject lives here.
 */
@Module(library = true)
public class ApplicationModule {
    private final DriverApplication application;

    public ApplicationModule(DriverApplication application) {
        this.application = application;
    }

    /**
     * The service posts from socket and timer threads while subscribers touch views, so every
     * event is delivered on the main thread.
     */
    @Provides @Singleton
    Bus provideBus() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // ThreadEnforcer.ANY turns off Otto's own thread check; the overridden post does the
        // routing to the main thread instead.
        return new Bus(ThreadEnforcer.ANY) {
            @Override
            public void post(final Object event) {
                // A post made on the main thread is delivered before post returns; a post from
                // another thread returns at once, and its delivery waits its turn on the main
                // looper.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    super.post(event);
                } else {
                    // Inside the lambda, super.post refers to Bus's own post and not to this
                    // override, so the event is not routed a second time.
                    mainHandler.post(() -> super.post(event));
                }
            }
        };
    }

    @Provides @Singleton
    QUpNotificationManager provideNotificationManager(Bus bus) {
        return new QUpNotificationManager(application, bus);
    }

    @Provides @Singleton
    Picasso providePicasso() {
        return Picasso.with(application);
    }
}
