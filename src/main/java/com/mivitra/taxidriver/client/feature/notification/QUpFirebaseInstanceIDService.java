/*
 * When the Firebase registration token refreshes, the service fetches the new token and saves it
 * in UserInfoDB. It then announces the token as a TokenEvent on the Bus. Before the first post,
 * the Bus is injected once through the application graph extended with FirebaseModule.
 */
package com.mivitra.taxidriver.client.feature.notification;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mivitra.taxidriver.client.core.app.ActivityModule;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.service.event.TokenEvent;
import com.squareup.otto.Bus;

import dagger.Module;
import dagger.ObjectGraph;

import javax.inject.Inject;

public class QUpFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Inject protected Bus bus;
    private boolean injected;

    @Override
    public void onTokenRefresh() {

        // Injection must run first, because bus below is filled only by this step.
        if(!injected){
            ObjectGraph objectGraph = ((DriverApplication) getApplicationContext()).getAppGraph();
            objectGraph.plus(createModule()).inject(this);
            injected = true;
        }

        //Get hold of the registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        //Store the token
        UserInfoDB.getInstance(this).updateToken(refreshedToken);
        // The token is stored before the event is posted, so subscribers that read UserInfoDB see
        // the new value.
        bus.post(new TokenEvent(refreshedToken));
        super.onTokenRefresh();
    }

    private Object createModule() {
        return new FirebaseModule();
    }

    @Module(
            addsTo  = ActivityModule.class,
            injects = QUpFirebaseInstanceIDService.class
    )
    public static class FirebaseModule {
    }

}
