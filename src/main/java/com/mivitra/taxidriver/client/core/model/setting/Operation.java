/*
 * Models a driver's operating state: mainly whether the driver is booked in or off, together with
 * queue, position, timezone, like counts, shift and vehicle. Status is kept as one of two int
 * constants, and the String setter maps text values onto them. The nested Gson deserializer builds
 * an Operation from JSON by hand, sends the status text through that mapping, and parses shift and
 * vehicle with a fresh default Gson.
 */
package com.mivitra.taxidriver.client.core.model.setting;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.lang.reflect.Type;

public class Operation implements Serializable {
    public static final int BOOK_OFF = 2;
    public static final int BOOK_IN = 1;
    private long time;
    private String queueId;
    private String position;
    private String timezone;
    private int liked;
    private int disLiked;
    private int status;
    private Vehicle vehicle;
    private Shift shift;
    private boolean isIgnoeJob;

    public Operation() {}

    public Operation(int status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public int getDisLiked() {
        return disLiked;
    }

    public void setDisLiked(int disLiked) {
        this.disLiked = disLiked;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Maps "bookIn" to BOOK_IN (1) and "bookOff" to BOOK_OFF (2). Any other text, such as "bookin"
     * or "", also falls back to BOOK_IN because the switch is case-sensitive. A null argument
     * throws NullPointerException from the switch.
     */
    public void setStatus(String status) {
        switch (status) {
            case "bookIn":
                this.status = BOOK_IN;
                break;
            case "bookOff":
                this.status = BOOK_OFF;
                break;
            default:
                this.status = BOOK_IN;
                break;
        }
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Shift getShift() {
        return shift;
    }

    public void setShift(Shift shift) {
        this.shift = shift;
    }

    public boolean isIgnoeJob() {
        return isIgnoeJob;
    }

    public void setIsIgnoeJob(boolean ignoreJob) {
        this.isIgnoeJob = ignoreJob;
    }

    /**
     * Reads only status, disLiked, liked, timezone, shift and vehicle. Time, queueId, position and
     * the ignore-job flag keep their defaults (0, null, null, false). The four scalar keys must be
     * present, because JsonObject.get returns null for a missing key and the getAs call that
     * follows then throws.
     */
    public static class OperationTypeAdapter implements JsonDeserializer<Operation> {
        @Override
        public Operation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            Operation operation = new Operation();
            JsonObject jsonObject = json.getAsJsonObject();
            operation.setStatus(jsonObject.get("status").getAsString());
            operation.setDisLiked(jsonObject.get("disLiked").getAsInt());
            operation.setLiked(jsonObject.get("liked").getAsInt());
            operation.setTimezone(jsonObject.get("timezone").getAsString());
            // A new Gson instance is used, so shift and vehicle are parsed with default reflection
            // rules and not with any adapters registered on the caller's Gson.
            operation.setShift(new Gson().fromJson(jsonObject.getAsJsonObject("shift"), Shift.class));
            operation.setVehicle(new Gson().fromJson(jsonObject.getAsJsonObject("vehicle"), Vehicle.class));
            return operation;
        }
    }
}
