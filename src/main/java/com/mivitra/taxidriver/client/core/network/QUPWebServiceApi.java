package com.mivitra.taxidriver.client.core.network;

import com.mivitra.taxidriver.client.core.model.FleetResponse;
import com.mivitra.taxidriver.client.core.model.ResetPasswordResponse;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * REST calls to the dispatch server made before the socket is signed in. Each method returns
 * void and delivers its parsed body to the Callback.
 */
public interface QUPWebServiceApi {
    // checks a fleet code; the reply says whether its drivers need a password
    @POST("/api/driver/verifyFleetCode")
    void verifyFleetCode(@Body HashMap<String, Object> body, Callback<FleetResponse> callback);

    // sends a new password to the phone {phone, fleetId, appType}
    @POST("/api/driver/resetPassword")
    void resetPassword(@Body HashMap<String, Object> body, Callback<ResetPasswordResponse> callback);
}
