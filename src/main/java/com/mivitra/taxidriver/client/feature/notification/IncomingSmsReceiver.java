/*
 * Turns each incoming SMS broadcast into SmsEvent posts on the shared Otto Bus. On its first
 * broadcast the receiver gets its Bus by extending the application's object graph with
 * IncomingSmsModel. It then decodes every raw PDU in the intent and posts one event per PDU,
 * carrying that part's display body.
 */
package com.mivitra.taxidriver.client.feature.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.mivitra.taxidriver.client.core.app.ActivityModule;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.library.util.Log;
import com.squareup.otto.Bus;

import dagger.ObjectGraph;

import javax.inject.Inject;

public class IncomingSmsReceiver extends BroadcastReceiver {
    /*****
     * This method will be called when a SMS is received
     *
     */

    @Inject
    Bus bus;

    private boolean injected;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The injected flag makes the graph extension and injection happen once per receiver
        // instance, before bus is first used.
        if (!injected) {
            ObjectGraph objectGraph = ((DriverApplication) context.getApplicationContext()).getAppGraph();
            // plus() builds a child graph from IncomingSmsModel; that module adds nothing, so Bus
            // resolves from the graph that ActivityModule feeds.
            objectGraph.plus(createModule()).inject(this);
            injected = true;
        }

        // Get Bundle object contained in the SMS intent passed in

        Bundle bundle = intent.getExtras();

        SmsMessage[] smsMessage = null;

        if (bundle != null) {

            // Get the SMS message

            try {
                // "pdus" is the extra in which the platform delivers the raw message parts, one
                // byte array each.
                Object[] pdus = (Object[]) bundle.get("pdus");
                if (pdus != null) {
                    smsMessage = new SmsMessage[pdus.length];
                    for (int i = 0; i < smsMessage.length; i++) {

                        smsMessage[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String messageBody = smsMessage[i].getDisplayMessageBody();
                        SmsEvent smsEvent = new SmsEvent(messageBody);
                        // A message split into three PDUs posts three separate events, one per
                        // part, in array order.
                        bus.post(smsEvent);
                    }
                }
            } catch (Exception e) {
                // Any failure ends the loop, but events already posted for earlier parts stay
                // posted.
                Log.e("SmsReceiver", "Exception smsReceiver" + e);
            }
        }
    }

    /**
     * Protected so a subclass can return a different module for the injection step.
     */
    protected Object createModule() {
        return new IncomingSmsModel();
    }

    @dagger.Module(
            addsTo  = ActivityModule.class,
            injects = IncomingSmsReceiver.class
    )
    public static class IncomingSmsModel {

    }
}
