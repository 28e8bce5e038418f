package com.mivitra.taxidriver.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ca.galsaren.meter.BtMeterApplication;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.service.HandleServerAction;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the Android system around the app under Robolectric: it creates QUPService when a screen
 * binds or starts it, launches the activities the app starts (clear-top included), ends the ones
 * that finish, and lets the main looper run while the socket and timers work in real time.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Each screen the app left, with the texts it showed then. */
    public final List<String> journal = new ArrayList<>();
    /** Intents for other apps (dialer, mail, maps, settings): nothing here opens them. */
    public final List<Intent> outside = new ArrayList<>();
    private ServiceController<QUPService> service;
    /** The app's other services, by class name, from their first start until they are stopped. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private int bindsSeen;

    private static AppHost last;

    /**
     * A fresh app, as after the process of an earlier one ended: its socket is closed, stores and
     * singletons are dropped, location is granted.
     */
    public AppHost() {
        if (last != null) {
            last.end();
        }
        last = this;
        // Stands for Android's own default handler, which the app's crash reporter hands on to:
        // the crash is printed and the JVM goes on (the reporter ends the process without one).
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        resetStatics();
        HandleServerAction.reset();
        // The meter stand-in keeps its connection and receiver in a static singleton.
        BtMeterApplication.reset();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service = Robolectric.buildService(QUPService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QUPService.class),
                service.get().onBind(new Intent(app, QUPService.class)));
    }

    private void end() {
        QUPService old = service.get();
        old.cancelTimer();
        try {
            old.disconnect();
        } catch (RuntimeException notConnected) {
            // The socket was never opened.
        }
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
        service.destroy();
    }

    public QUPService service() {
        return service.get();
    }

    /**
     * Points the app at the stand-in (the stored server setting), launches it as the launcher
     * does, and signs in on the sign-in screen; returns the screen the app opens after sign-in.
     */
    public Activity signIn(DispatchServer server, String phone, String password) {
        DeviceDB.getInstance(app).updateServer(server.url);
        launch(SplashActivity.class);
        SignInActivity signIn = waitForScreen(SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.phone)).setText(phone);
        ((EditText) signIn.findViewById(R.id.edtPassword)).setText(password);
        ((CheckBox) signIn.findViewById(R.id.cbTerm)).setChecked(true);
        signIn.findViewById(R.id.btn_send).performClick();
        pump();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("sign-in done", () -> !(current() instanceof SignInActivity));
        return current();
    }

    /** Clicks a button of the dialog on top (an AppCompat or a platform AlertDialog). */
    public void clickDialog(int which) {
        Dialog dialog = latestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        pump();
    }

    public <T extends Activity> T launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, screen).addCategory(Intent.CATEGORY_LAUNCHER);
        start(intent);
        return screen.cast(current());
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Waits until My job has stored the fleet's banners, as a driver sees it load before moving
     * on. (Leaving it before its banner reply comes crashes the app: HomeFragment.onBannersResponse
     * opens BannerDB with the activity of a detached fragment, null.)
     */
    public void waitForBanners() {
        waitFor("banners", () -> !com.mivitra.taxidriver.client.core.database.BannerDB.getInstance(app).getBanners().isEmpty());
    }

    /** Taps the row of the main screen's side drawer that has this title. */
    public void openDrawerItem(int title) {
        android.widget.ListView drawer = current().findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((com.mivitra.taxidriver.client.core.menu.MenuItem) drawer.getItemAtPosition(i)).getTitle() == title) {
                drawer.performItemClick(null, i, i);
                pump();
                return;
            }
        }
        throw new AssertionError("no drawer row " + current().getString(title));
    }

    /** Runs the main looper and does what the system would for what the app asked of it. */
    public void pump() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent started;
            // Robolectric lists each bind among the started services too: those are skipped.
            int binds = shadowOf(app).getBoundServiceConnections().size();
            int newBinds = binds - bindsSeen;
            bindsSeen = binds;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (newBinds > 0 && started.getExtras() == null) {
                    newBinds--;
                } else if (QUPService.class.getName().equals(started.getComponent().getClassName())) {
                    service.withIntent(started).startCommand(0, ++startId);
                    changed = true;
                } else {
                    Intent intent = started;
                    services.computeIfAbsent(intent.getComponent().getClassName(), name -> Robolectric.buildService(
                            serviceClass(name), intent).create()).withIntent(intent).startCommand(0, ++startId);
                    changed = true;
                }
            }
            while ((started = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> stopped = services.remove(started.getComponent().getClassName());
                if (stopped != null) {
                    stopped.destroy();
                    changed = true;
                }
            }
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                start(started);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    boolean top = i == stack.size() - 1;
                    stack.remove(i);
                    controller.pause().stop().destroy();
                    if (top && !stack.isEmpty()) {
                        ActivityController<? extends Activity> below = stack.get(stack.size() - 1).restart();
                        // A screen that returns data hands it to the screen that started it for a result.
                        Intent result = shadowOf(controller.get()).getResultIntent();
                        if (result != null) {
                            shadowOf(below.get()).receiveResult(controller.get().getIntent(),
                                    shadowOf(controller.get()).getResultCode(), result);
                        }
                        below.resume();
                    }
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    /** Pumps until the condition holds; the socket and server work on their own threads meanwhile. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (IllegalStateException closedBySocketThread) {
                // Some of the app's stores close their database after a write; a test reading
                // one while the socket thread writes it looks again.
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen " + current() + ": " + visibleTexts());
            }
            // Lets delayed tasks of the screens (posted for a second or so) come due.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    public <T extends Activity> T waitForScreen(Class<T> screen) {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(current()));
        return screen.cast(current());
    }

    /** Waits until the app has sent the stand-in this event (or map look-up path); returns its last payload. */
    public Object sent(DispatchServer server, String event) {
        Object[] payload = new Object[1];
        waitFor(event + " sent", () -> {
            try {
                payload[0] = server.lastReceived(event);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return payload[0] != null;
        });
        return payload[0];
    }

    /** Moves the device, as Android's GPS provider reports it. */
    public void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
        pump();
    }

    /** The app leaves the screen: Android then counts its process as cached, not visible. */
    public void toBackground() {
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
    }

    public Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts shown on the current screen and in a dialog over it. */
    public String visibleTexts() {
        StringBuilder texts = new StringBuilder();
        Activity activity = current();
        if (activity != null) {
            collect(activity.getWindow().getDecorView(), texts);
        }
        Dialog dialog = latestDialog();
        if (dialog != null && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static Class<? extends Service> serviceClass(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getComponentName().equals(component)) {
                    while (stack.size() > i + 1) {
                        stack.remove(stack.size() - 1).pause().stop().destroy();
                    }
                    ActivityController<? extends Activity> top = stack.get(i);
                    top.pause().newIntent(intent).resume();
                    return;
                }
            }
        }
        if (!stack.isEmpty()) {
            journal.add(current().getClass().getSimpleName() + ": " + visibleTexts());
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> screen = Class.forName(component.getClassName()).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(screen, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The app keeps stores and screens in static fields; a new test starts without them. */
    private static void resetStatics() {
        String[] classes = {
            "com.mivitra.taxidriver.client.core.database.BookDB",
            "com.mivitra.taxidriver.client.core.database.UserInfoDB",
            "com.mivitra.taxidriver.client.core.database.OperationDB",
            "com.mivitra.taxidriver.client.core.database.FleetInfoDB",
            "com.mivitra.taxidriver.client.core.database.FleetFareDB",
            "com.mivitra.taxidriver.client.core.database.RVSSettingDB",
            "com.mivitra.taxidriver.client.core.database.ReceiptDB",
            "com.mivitra.taxidriver.client.core.database.DeviceDB",
            "com.mivitra.taxidriver.client.core.database.BannerDB",
            "com.mivitra.taxidriver.client.core.database.AutoConfigDB",
            "com.mivitra.taxidriver.client.core.app.DriverActivity",
            "com.mivitra.taxidriver.client.core.service.QUPService",
        };
        try {
            for (String name : classes) {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                            && field.getType().getName().startsWith("com.mivitra.")) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            // The one dialog slot: a dialog of the ended app would block the new app's dialogs.
            Field dialog = Messages.class.getDeclaredField("currentDialog");
            dialog.setAccessible(true);
            dialog.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Session flags as a new process has them: a failed Google look-up sends later ones to the
        // fleet's map server, a trip step in progress blocks the next one, a closed banner stays
        // closed, and the meter shows connected once it reported.
        DriverActivity.isShowAdd = true;
        DriverActivity.currentHWStatus = false;
        DriverActivity.isGeocodeError = false;
        DriverActivity.isDirectionError = false;
        DriverActivity.isProcessingDropOff = false;
        DriverActivity.isProcessingReceipt = false;
        DriverActivity.isProcessingHailing = false;
        // When Arrived was last pressed, which keeps the button disabled for the fleet's arrive range.
        PickUpFragment.pressArriveTime = null;
    }
}
