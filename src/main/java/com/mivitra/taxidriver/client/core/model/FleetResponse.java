/*
 * Holds a fleet reply's return code and the driver password flag. A Gson deserializer fills them
 * from returnCode and the nested response.password.driver value. If an element is missing or has
 * the wrong type, the exception is caught and logged and the object is still returned. Fields not
 * yet read keep their defaults of 0 and false, so a reply with no password path still keeps its
 * returnCode.
 */
package com.mivitra.taxidriver.client.core.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.lang.reflect.Type;

public class FleetResponse implements Serializable {
    int returnCode;
    boolean password;

    public int getReturnCode() {
        return returnCode;
    }

    public boolean isPassword() {
        return password;
    }

    @Override
    public String toString() {
        return returnCode + ";";
    }

    /**
     * Gson uses this only when it is registered as a type adapter for FleetResponse.
     */
    public static class FleetResponseTypeAdapter implements JsonDeserializer<FleetResponse> {
        @Override
        public FleetResponse deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
            FleetResponse fleetResponse = new FleetResponse();
            try {
                JsonObject object = json.getAsJsonObject();
                fleetResponse.returnCode = object.getAsJsonPrimitive("returnCode").getAsInt();
                fleetResponse.password = object.getAsJsonObject("response").getAsJsonObject("password").getAsJsonPrimitive("driver").getAsBoolean();
            } catch (Exception e) {
            e.printStackTrace();
            }
            return fleetResponse;
        }
    }
}
