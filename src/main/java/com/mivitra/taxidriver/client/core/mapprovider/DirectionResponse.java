/*
 * Holds the one route chosen from a directions JSON reply: its total distance, total duration,
 * encoded overview polyline and bounds, plus the reply status. The nested Gson deserializer sums
 * each route's leg values, keeps the route with the smallest distance and breaks ties on shorter
 * duration, then reads that route's polyline and bounds. A parse failure is printed, and the
 * fields set before it keep their values while the rest stay at their defaults.
 */
package com.mivitra.taxidriver.client.core.mapprovider;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class DirectionResponse {
    /**
     * Distance and duration stay 0 when the reply has no routes or parsing fails before they are
     * set.
     */
    private double distance = 0.0;
    private long duration = 0;
    private String overview_polyline;
    private LatLngBounds bounds;
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getOverview_polyline() {
        return overview_polyline;
    }

    public void setOverview_polyline(String overview_polyline) {
        this.overview_polyline = overview_polyline;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void setBounds(LatLngBounds aBounds) {
        this.bounds = aBounds;
    }

    /**
     * Builds a DirectionResponse from the raw reply, which may list several routes when
     * alternatives were requested.
     */
    public static class DirectionResponseTypeAdapter implements JsonDeserializer<DirectionResponse> {
        @Override
        public DirectionResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            DirectionResponse directionResponse = new DirectionResponse();
            try{
                JsonObject object = json.getAsJsonObject();
                // status
                if (object.has("status"))
                    directionResponse.setStatus(object.get("status").getAsString());
                // A missing "routes" array gives null here, so the loop throws and the catch
                // returns the object with only status set.
                JsonArray jsonArray = object.getAsJsonArray("routes");
                double minDistance = 0;
                long minDuration = 0;
                int index = 0;
                int pos = 0;
                for (JsonElement element: jsonArray) {
                    JsonObject route = element.getAsJsonObject();
                    JsonArray legs = route.getAsJsonArray("legs");
                    long duration = 0;
                    double distance = 0.0;
                    for (JsonElement childElement: legs) {
                        JsonObject obj = childElement.getAsJsonObject();
                        double value = obj.getAsJsonObject("distance").get("value").getAsDouble();
                        distance += value;
                        value = obj.getAsJsonObject("duration").get("value").getAsDouble();
                        // The compound assignment narrows the double sum to long on each leg, so
                        // fractions are dropped: legs of 12.7 and 30.9 seconds add up to 42, not
                        // 43.
                        duration += value;
                    }
                    // A minDistance of 0 marks "nothing chosen yet". With routes of 1200 m/300 s
                    // and then 1200 m/250 s, the first is taken because minDistance is 0, and the
                    // second replaces it on the equal-distance, shorter-duration test, giving
                    // index 1.
                    if (minDistance == 0 || minDistance > distance || (minDistance == distance && minDuration > duration)) {
                        minDistance = distance;
                        minDuration = duration;
                        index = pos;
                    }
                    pos ++;
                }

                directionResponse.setDistance(minDistance);
                directionResponse.setDuration(minDuration);
                // With an empty routes array, index is still 0 and get(0) throws; distance and
                // duration have already been stored as 0.
                JsonObject route = jsonArray.get(index).getAsJsonObject();
                String polyline = route.getAsJsonObject("overview_polyline").get("points").getAsString();
                directionResponse.setOverview_polyline(polyline);
                // calculate LatLngBounds
                JsonObject boundObj = route.getAsJsonObject("bounds");
                JsonObject northeast = boundObj.getAsJsonObject("northeast");
                JsonObject southwest = boundObj.getAsJsonObject("southwest");

                // LatLngBounds takes the southwest corner first, then the northeast corner.
                LatLngBounds lBounds = new LatLngBounds(
                        new LatLng(southwest.get("lat").getAsDouble(),
                                southwest.get("lng").getAsDouble()), //sw
                        new LatLng(northeast.get("lat").getAsDouble(),
                                northeast.get("lng").getAsDouble()) //ne
                );
                directionResponse.setBounds(lBounds);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return directionResponse;
        }
    }
}
