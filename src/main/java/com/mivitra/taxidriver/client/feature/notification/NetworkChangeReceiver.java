package com.mivitra.taxidriver.client.feature.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.ActivityModule;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.feature.notification.event.NetworkStateEvent;
import com.mivitra.taxidriver.library.util.Log;
import com.squareup.otto.Bus;

import dagger.Module;
import dagger.ObjectGraph;

import javax.inject.Inject;

/**
 * Connectivity broadcasts decide whether the device is on mobile data with no Wi-Fi. When it is, a
 * dedicated looper thread registers a PhoneStateListener. That listener maps GSM signal strength
 * to a string resource id. It stores the id in DriverActivity.current3GStatus and posts it as a
 * NetworkStateEvent on the Bus. In any other case the receiver publishes three_g_disconnect and
 * unregisters the listener. The static fields are shared by all receiver instances, the listener
 * thread and its callbacks. Registration and removal both lock on the class, so one thread cannot
 * register while another unregisters.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private boolean injected;
    @Inject Bus bus;
    /**
     * Reassigned on every broadcast; stopListening() unregisters through whichever manager was
     * stored last.
     */
    static TelephonyManager telephonyManager;
    /**
     * Non-null means a listener is registered and its looper thread is still running.
     */
    static MyPhoneStateListener phoneListener;
    /**
     * The flag is written here on each broadcast. The listener thread checks it under the lock
     * before registering, and each callback checks it too. A disconnect that arrives before the
     * thread starts therefore leaves nothing registered.
     */
    private static boolean connected = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        Log.e("3gStatus","Signal Str : onReceive2");
        try {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (!injected) {
                ObjectGraph objectGraph = ((DriverApplication) context.getApplicationContext()).getAppGraph();
                objectGraph.plus(createModule()).inject(this);
                injected = true;
            }
            ConnectivityManager conn_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // encapsulates multiple connections.
            boolean wifiDataAvailable = false;
            boolean mobileDataAvailable = false;
            // From Lollipop on, every network is scanned. Mobile counts only when CONNECTED. Wi-Fi
            // counts in any state except DISCONNECTED, SUSPENDED and UNKNOWN, so a Wi-Fi link that
            // is still CONNECTING already counts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = conn_manager.getAllNetworks();
                NetworkInfo networkInfo;
                for (int i = 0; i < networks.length; i++) {
                    networkInfo = conn_manager.getNetworkInfo(networks[i]);
                    int type = networkInfo.getType();

                    if ((networkInfo.getState() == NetworkInfo.State.CONNECTED) && (type == ConnectivityManager.TYPE_MOBILE)) {
                        Log.e("3gStatus", "Signal Str : connect TYPE_MOBILE");
                        mobileDataAvailable = true;
                    }
                    else if ((networkInfo.getState() != NetworkInfo.State.DISCONNECTED) &&
                            (networkInfo.getState() != NetworkInfo.State.SUSPENDED) &&
                            (networkInfo.getState() != NetworkInfo.State.UNKNOWN) &&
                            (type == ConnectivityManager.TYPE_WIFI)) {
                        Log.e("3gStatus", "Signal Str : connect TYPE_MOBILE : " + networkInfo.getState());
                        wifiDataAvailable = true;
                    }
                }
            } else {
                // Older releases check only the mobile network, and any state that is connected or
                // connecting counts. Wi-Fi stays false, so mobile alone decides the branch below.
                NetworkInfo mobileInfo = conn_manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                mobileDataAvailable = mobileInfo.isConnectedOrConnecting();
            }

            // Example: mobile CONNECTED with Wi-Fi CONNECTING gives true and true, so the else
            // branch reports a disconnect.
            if (mobileDataAvailable && !wifiDataAvailable) {
                // connect
                connected = true;
                Log.e("3gStatus", "Signal Str : connect - " + connected);

                // A PhoneStateListener delivers callbacks on the looper of the thread that created
                // it. This thread therefore prepares a looper, creates the listener and stays in
                // loop until that looper is quit.
                new Thread(() -> {
                    try {
                        Looper.prepare();
                        Log.e("3gStatus", "Signal Str : Looper.prepare - " + connected);
                        synchronized (NetworkChangeReceiver.class) {
                            if (!connected) {
                                return;
                            }
                            // Removes any earlier listener and quits its looper, so repeated
                            // connect broadcasts leave just one listener thread alive.
                            stopListening();
                            phoneListener = new MyPhoneStateListener();
                            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                        }
                        // Blocks this thread to deliver signal callbacks until stopListening() or
                        // a callback quits the looper.
                        Looper.loop();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }
            else {
                // not connect 3g
                connected = false;
                Log.e("3gStatus","Signal Str : not connect - "+connected);
                // Sets the shared status before posting, so code that reads the field later sees
                // the same value the event carried.
                DriverActivity.current3GStatus = R.string.three_g_disconnect;
                bus.post(new NetworkStateEvent(R.string.three_g_disconnect));
                // Stops signal updates and ends the listener's looper thread.
                stopListening();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holds the same class lock as the listener thread's registration block. Calling it when no
     * listener exists does nothing.
     */
    private static synchronized void stopListening() {
        if (phoneListener != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            // Ends Looper.loop() on the listener's thread, so that thread finishes.
            phoneListener.looper.quit();
            phoneListener = null;
        }
    }



    protected Object createModule() {
        return new NetworkChangeModel();
    }

    @Module(
            addsTo  = ActivityModule.class,
            injects = NetworkChangeReceiver.class
    )
    public static class NetworkChangeModel {

    }

    private class MyPhoneStateListener extends PhoneStateListener {

        /* Get the Signal strength from the provider, each time
         * there is an update
         * */
        public int singalStenths = 0;

        /**
         * Captured when the listener is built, which happens on the listener thread after
         * Looper.prepare(). It is therefore that thread's looper, the one stopListening() quits.
         */
        final Looper looper = Looper.myLooper();

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            try {
                // Callbacks run on the listener's own looper, so quitting it in the else branch
                // stops this thread once connected is false.
                if (connected) {
                    int GsmSignalStrenth = signalStrength.getGsmSignalStrength();

                    singalStenths = signalStrength.getGsmSignalStrength();
                    System.out.println("3gStatus gsm strength" + GsmSignalStrenth + " - " + connected);
                    System.out.println("3gStatus gsm strength" + singalStenths);
                    // The unknown value 99 matches none of the branches below and keeps this
                    // default.
                    int state = R.string.three_g_disconnect;
                    // The value is GSM ASU, 0 to 31, or 99 for unknown. Example: 31 gives
                    // three_g_strong, 25 gives three_g_weak and 12 gives three_g_poor.
                    if (singalStenths >= 30 && singalStenths != 99) {
                        Log.e("3gStatus", "Signal Str : Good");
                        state = R.string.three_g_strong;
                    } else if (singalStenths >= 20 && singalStenths < 30) {
                        Log.e("3gStatus", "Signal Str : Average");
                        state = R.string.three_g_weak;
                    } else if (singalStenths < 20) {
                        Log.e("3gStatus", "Signal Str : Weak");
                        state = R.string.three_g_poor;
                    }
                    DriverActivity.current3GStatus = state;
                    bus.post(new NetworkStateEvent(state));
                }
                else {
                    Looper.myLooper().quit();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
