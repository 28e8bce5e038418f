/*
 * Handles Firebase push messages only when a user record is stored locally. On the first such
 * message the service injects its QUpNotificationManager through an object graph extended with
 * NotificationServiceModel. It then reads the "data" and "action" entries of the payload and
 * parses "data" as JSON. The "action" value picks the HandleServerAction handler, which receives
 * the JSON, this service as context and the injected manager.
 */
package com.mivitra.taxidriver.client.feature.notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mivitra.taxidriver.client.core.app.ActivityModule;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.service.HandleServerAction;
import com.mivitra.taxidriver.library.util.Log;

import dagger.Module;
import dagger.ObjectGraph;

import java.util.Map;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends FirebaseMessagingService{

    private static final String tag = "GcmIntentService";
    @Inject
    QUpNotificationManager notificationManager;
    private boolean injected;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(tag, "GcmIntentService");

        // Without stored user data the message is dropped before injection, so notificationManager
        // may still be unset at that point.
        if(UserInfoDB.getInstance(this).isHaveUserData()){
            Log.i(tag, "onHandleIntent haveUserData");
            // Injection runs once per service instance and always precedes dispatchAction, which
            // passes notificationManager on.
            if(!injected){
                ObjectGraph objectGraph = ((DriverApplication) getApplicationContext()).getAppGraph();
                objectGraph.plus(createModule()).inject(this);
                injected = true;
            }
            // Missing keys come back as null; dispatchAction handles that case.
            Map<String, String> data = remoteMessage.getData();
            dispatchAction(data.get("data"), data.get("action"));
        }
    }

    private void dispatchAction(String mData, String mAction){
        // Returning early also keeps the switch below from receiving a null action string.
        if (mData == null || mAction == null) {
            Log.d(tag, "message without data or action ignored");
            return;
        }
        try {
            Log.d(tag, "data :" + mData);
            // Malformed JSON throws here and lands in the catch below, so no handler runs for that
            // message.
            JSONObject data = new JSONObject(mData);
            switch (mAction) {
                case "newInboxDrv":
                    HandleServerAction.handelPushNewInbox(data, this, notificationManager);
                    break;

                case "incident":
                    HandleServerAction.onIncident(data, this, notificationManager);
                    break;

                case "assignedJob":
                    HandleServerAction.onAssignedJob(data, this, notificationManager);
                    break;
                    case "accepted":
                    HandleServerAction.onAccepted(data, this, notificationManager);
                    break;
                case "cancel":
                    HandleServerAction.onCancelJob(data, this, notificationManager);
                    break;
                case "wrongPax":
                    HandleServerAction.onWrongPax(data, this, notificationManager);
                    break;
                case "complete":
                    HandleServerAction.onCompleteCC(data, this, notificationManager);
                    break;
                case "continue":
                    HandleServerAction.onContinueBook(data, this, notificationManager);
                    break;
                // Unrecognised actions are ignored without logging.
                default:
                    break;
            }
        }
        catch (JSONException ex){ ex.printStackTrace();}
    }

    protected Object createModule() {
        return new NotificationServiceModel();
    }

    /**
     * Adds no bindings; QUpNotificationManager resolves from the graph that ActivityModule feeds.
     */
    @Module(
            addsTo  = ActivityModule.class,
            injects = NotificationService.class
    )
    public static class NotificationServiceModel {

    }
}
