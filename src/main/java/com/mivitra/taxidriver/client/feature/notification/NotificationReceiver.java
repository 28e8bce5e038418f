/*
 * Forwards the received broadcast to NotificationService in this package. startWakefulService
 * holds a wake lock while the service starts, and the broadcast result is then marked successful.
 */
package com.mivitra.taxidriver.client.feature.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.mivitra.taxidriver.library.util.Log;

public class NotificationReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("GCM","NotificationReceiver");
        // The component is built from this app's package name, so the intent only reaches the
        // local NotificationService.
        ComponentName comp = new ComponentName(context.getPackageName(), NotificationService.class.getName());
        // Start the service, keeping the device awake while it launches.
        startWakefulService(context, (intent.setComponent(comp)));
        // RESULT_OK is reported back to whoever sent an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
