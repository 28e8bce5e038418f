/*
 * Holds one taxi booking as the driver app sees it, and converts it to and from the server's JSON
 * through the nested BookTypeAdapter once that adapter is registered with Gson for Book.
 * Deserialization reads a nested server document and fills the fields through the setters. That
 * document has top-level ids and status, then request, offered, engaged, passenger, driver-confirm
 * and corporate blocks. Because the string form of setStatus is used, the arrived and start-trip
 * flags are derived during parsing as well. Serialization goes the other way but sends only the
 * pickup, the optional destination and a platform marker. The int stage code chosen here drives
 * getStatusString, which picks the label resource shown for the trip.
 */
package com.mivitra.taxidriver.client.core.model.book;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivitra.taxidriver.R;

import java.io.Serializable;
import java.lang.reflect.Type;

@SuppressWarnings({
        "SpellCheckingInspection",
        "UnusedDeclaration",
        "NullableProblems",
        "WeakerAccess"
})
public class Book implements Serializable {

    // Trip stage codes stored in status. setStatus(String) produces NONE through CONFIRM, while
    // STOPPED is reached only through setStatus(int) and shares its label with DROPPED_OFF.
    public static final int NONE = 0;
    public static final int OFFERED = 1;
    public static final int BOOKED = 2;
    public static final int ENGAGED = 3;
    public static final int DROPPED_OFF = 4;
    public static final int CONFIRM = 5;
    public static final int STOPPED = 6;
    // A separate group of codes. ADD has the same value 2 as BOOKED, so a bare int does not tell
    // which group it came from.
    public static final int ADD = 2;
    public static final int REMOVE = -1;
    public static final int REMOVE_ADD = 1;

    //Book info
    private boolean isReservation;
    private String corporateId;
    private String bookId;
    // One of the stage codes above; stays NONE (0) on a new Book until a status is set.
    private int status; //offered, on way, engaged, done
    private String vehicleType;
    private String packageRateName;
    private String offerInterval;
    private float estimate;
    // Filled from engagedInfo.duration, which is read as an int and widened to long.
    private long duration;
    private String bookFrom;
    private int hourly;
    private int typeMode;
    // Filled from offeredInfo.distanceValue, which is read as a float before widening, so it
    // carries only float precision.
    private  double distance;

    //offer request
    private String note;
    private double tip;
    // Taken from request.estimate.fare.etaFare when all three levels are present; otherwise stays
    // 0.
    private double fare;
    private String psgFleetId;
    // Raw value from the request; it may be the literal Now, which getPickUpTime hides.
    private String pickUpTime;
    private BookingLocation pickup;
    private BookingLocation destination;
    private String psgName;
    private String psgAvatar;
    private String psgPhone;
    private String psgUserId;
    private String flightNumber;
    private String airline;
    private int updateStatus;
    private int rank;

    private String fleetId;

    private  boolean  isAssignedJob;
    // isArrived is set only by the arrived status word. isStartTrip is set by setStatus(String)
    // for the BOOKED, ENGAGED and DROPPED_OFF results, and that method never sets either flag back
    // to false.
    private  boolean  isArrived;
    private  boolean  isStartTrip;
    // 0 means no driver cancellation was seen; the deserializer sets 1 when drvCancel carries a
    // status.
    private int canceled = 0;

    // Flight type from moreInfo.flightInfo.type, where -1 means the server sent none. Distinct
    // from typeMode, which comes from request.type.
    private int type = -1;

    private String packageRateId;

    public String getCorporateId() {
        return corporateId;
    }

    public void setCorporateId(String corporateId) {
        this.corporateId = corporateId;
    }

    public int getCanceled() {
        return canceled;
    }

    public void setCanceled(int canceled) {
        this.canceled = canceled;
    }

    public boolean isStartTrip() {
        return isStartTrip;
    }

    public void setIsStartTrip(boolean isStartTrip) {
        this.isStartTrip = isStartTrip;
    }

    public boolean isArrived() {
        return isArrived;
    }

    public void setIsArrived(boolean isArrived) {
        this.isArrived = isArrived;
    }

    public boolean isAssignedJob() {
        return isAssignedJob;
    }

    public void setAssignedJob(boolean assignedJob) {
        this.isAssignedJob = assignedJob;
    }

    public String getPsgAvatar() {
        return psgAvatar;
    }

    public void setPsgAvatar(String psgAvatar) {
        this.psgAvatar = psgAvatar;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public float getEstimate() {
        return estimate;
    }

    public void setEstimate(float estimate) {
        this.estimate = estimate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getFleetId() {
        return fleetId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public String getPsgFleetId() {
        return psgFleetId;
    }

    public void setPsgFleetId(String psgFleetId) {
        this.psgFleetId = psgFleetId;
    }

    public String getPickUpTime() {
        // The literal Now is returned as null so callers see no fixed pickup time; any other
        // value, including null, passes through unchanged.
        if ("Now".equals(pickUpTime)) {
            return null;
        } else {
            return pickUpTime;
        }
    }

    public void setPickUpTime(String pickUpTime) {
        this.pickUpTime = pickUpTime;
    }


    public double getTip() {
        return tip;
    }

    public void setTip(double tip) {
        this.tip = tip;
    }

    public double getFare() {
        return fare;
    }

    public void setFare(double fare) {
        this.fare = fare;
    }

    public BookingLocation getPickup() {
        return pickup;
    }

    public void setPickup(BookingLocation pickup) {
        this.pickup = pickup;
    }

    public BookingLocation getDestination() {
        return destination;
    }

    public void setDestination(BookingLocation destination) {
        this.destination = destination;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getOfferInterval() {
        return offerInterval;
    }

    public void setOfferInterval(String offerInterval) {
        this.offerInterval = offerInterval;
    }

    public String getPsgName() {
        return psgName;
    }

    public void setPsgName(String psgName) {
        this.psgName = psgName;
    }



    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    // Maps a server status word to a stage code. The word arrived maps to BOOKED plus the arrived
    // flag, so getStatusString can tell waiting from on-the-way. Any word not listed, e.g.
    // cancelled, becomes NONE.
    public void setStatus(String status) {
        switch (status) {
            case "offered": {
                this.setStatus(OFFERED);
                break;
            }
            case "booked": {
                this.setStatus(BOOKED);
                break;
            }
            case "arrived": {
                this.setIsArrived(true);
                this.setStatus(BOOKED);
                break;
            }
            case "engaged": {
                this.setStatus(ENGAGED);
                break;
            }
            case "droppedOff": {
                this.setStatus(DROPPED_OFF);
                break;
            }
            case "confirmed" : {
                this.setStatus(CONFIRM);
                break;
            }
            default: {
                this.setStatus(NONE);
                break;
            }
        }
        // Every stage except NONE, OFFERED and CONFIRM means the trip has started. For example,
        // engaged gives ENGAGED (3), passes the test and sets the flag, while offered gives 1 and
        // leaves the flag as it was.
        if(this.status != NONE && this.status != OFFERED && this.status != CONFIRM) {
                this.setIsStartTrip(true);
        }
    }

    // Returns a string resource id, not text. STOPPED shares the dropped-off label, and OFFERED
    // and any unknown code both fall back to pending.
    public int getStatusString() {
        int resId;
        switch (status) {
            case OFFERED : {
                resId = R.string.pending;
                break;
            }
            case BOOKED : {
                // BOOKED splits on the arrived flag: after an arrived status the label is
                // arrived-waiting, otherwise driver-on-way.
                resId = isArrived ? R.string.arrived_waiting : R.string.driver_on_way;
                break;
            }
            case ENGAGED : {
                resId = R.string.psg_on_board;
                break;
            }
            case DROPPED_OFF :
            case STOPPED : {
                resId = R.string.dropped_off;
                break;
            }
            case CONFIRM : {
                resId = R.string.confirm_reservation;
                break;
            }
            default:
                resId = R.string.pending;
        }
        return resId;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getBookFrom() {
        return bookFrom;
    }

    public void setBookFrom(String bookFrom) {
        this.bookFrom = bookFrom;
    }

    public String getPsgPhone() {
        return psgPhone;
    }

    public void setPsgPhone(String psgPhone) {
        this.psgPhone = psgPhone;
    }

    public String getPsgUserId() {
        return psgUserId;
    }

    public void setPsgUserId(String psgUserId) {
        this.psgUserId = psgUserId;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public String getAirline() {
        return airline;
    }

    public void setAirline(String airline) {
        this.airline = airline;
    }

    // With no flight number only the airline is returned, which may itself be null. With both,
    // e.g. airline AB and number 123, the result is AB - 123.
    public String getAirlineAndFlight() {
        if (TextUtils.isEmpty(flightNumber)) {
            return airline;
        }
        return String.format("%s - %s", airline, flightNumber);
    }

    public boolean hasFlightInfo() {
        // True when either part is non-empty, so a booking with only a flight number still counts.
        return !TextUtils.isEmpty(airline) || !TextUtils.isEmpty(flightNumber);
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public boolean isReservation() {
        return isReservation;
    }

    public void setIsReservation(boolean reservation) {
        isReservation = reservation;
    }

    public int getHourly() {
        return hourly;
    }

    public void setHourly(int hourly) {
        this.hourly = hourly;
    }

    public String getPackageRateName() {
        return packageRateName;
    }

    public void setPackageRateName(String packageRateName) {
        this.packageRateName = packageRateName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTypeMode() {
        return typeMode;
    }

    public void setTypeMode(int typeMode) {
        this.typeMode = typeMode;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the booking id alone and other fields are ignored. bookId must be set on
        // this instance, since it is dereferenced.
        return obj instanceof Book &&  (bookId.equals(((Book) obj).bookId));
    }

    @Override
    public int hashCode() {
        // Requires a numeric id within int range, because the id string is parsed as a decimal
        // int. For example, id 1042 hashes to 1042, so books that are equal by id hash alike.
        return Integer.parseInt(this.bookId);
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    // Gson adapter that reads the server's booking document and writes the small request body used
    // when sending a booking.
    public static class BookTypeAdapter implements JsonDeserializer<Book>, JsonSerializer<Book> {

        @Override
        public JsonElement serialize(Book src, Type typeOfSrc, JsonSerializationContext context) {
            // A plain Gson instance is used for the locations so BookingLocation maps field by
            // field, without going back through this adapter.
            Gson gson = new Gson();
            JsonObject body = new JsonObject();
            // pickup is always written, even when null, and destination only when present; no
            // other Book field is sent.
            body.add("pickup", gson.toJsonTree(src.pickup));
            if (src.destination != null ) {
                body.add("destination", gson.toJsonTree(src.destination));
            }
            body.addProperty("platform", "Android");
            return body;
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        public Book deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            Book book = new Book();
            JsonObject source = json.getAsJsonObject();
            if (source.has("bookId")) book.setBookId(source.get("bookId").getAsString());
            if (source.has("fleetId")) book.setFleetId(source.get("fleetId").getAsString());
            // Routed through setStatus(String) so the arrived and start-trip flags are set along
            // with the code; drvConfirm below may replace it.
            if (source.has("status")) book.setStatus(source.get("status").getAsString());
            if (source.has("offerInterval")) book.setOfferInterval(source.get("offerInterval").getAsString());
            if (source.has("bookFrom")) book.setBookFrom(source.get("bookFrom").getAsString());
            // Every request field is optional. Each setter runs only when its key exists, so
            // absent keys leave the field defaults.
            if(source.has("request")) {
                JsonObject request = source.getAsJsonObject("request");
                if (request.has("note")) book.setNote(request.get("note").getAsString());
                if (request.has("tip")) book.setTip(request.get("tip").getAsDouble());
                if (request.has("psgFleetId")) book.setPsgFleetId(request.get("psgFleetId").getAsString());
                if (request.has("pickUpTime")) book.setPickUpTime(request.get("pickUpTime").getAsString());
                if (request.has("pickup")) {
                    JsonObject pickup = request.get("pickup").getAsJsonObject();
                    Gson gson = new Gson();
                    book.setPickup(gson.fromJson(pickup.toString(), BookingLocation.class));
                }
                if (request.has("destination")) {
                    JsonObject destination = request.get("destination").getAsJsonObject();
                    Gson gson = new Gson();
                    book.setDestination(gson.fromJson(destination.toString(), BookingLocation.class));
                }
                // Only the first element of the vehicleType array is kept, and a
                // vehicleTypeRequest string, read next, overrides it.
                if (request.has("vehicleType")) {
                    JsonArray data = request.get("vehicleType").getAsJsonArray();
                    book.setVehicleType(data.get(0).getAsString());
                }
                if (request.has("vehicleTypeRequest")) {
                    book.setVehicleType(request.get("vehicleTypeRequest").getAsString());
                }
                if (request.has("moreInfo")) {
                    JsonObject moreInfo = request.getAsJsonObject("moreInfo");
                    if (moreInfo.has("flightInfo")) {
                        JsonObject flightInfo = moreInfo.getAsJsonObject("flightInfo");
                        // Flight fields are skipped when explicitly null, since getAsString and
                        // getAsInt cannot read a JSON null.
                        if (flightInfo.has("flightNumber") && !flightInfo.get("flightNumber").isJsonNull()) {
                            book.setFlightNumber(flightInfo.get("flightNumber").getAsString());
                        }
                        if (flightInfo.has("airline") && !flightInfo.get("airline").isJsonNull()) {
                            book.setAirline(flightInfo.get("airline").getAsString());
                        }
                        if (flightInfo.has("type") && !flightInfo.get("type").isJsonNull()) {
                            book.setType(flightInfo.get("type").getAsInt());
                        }
                    }
                }
                if (request.has("hourly") && !request.get("hourly").isJsonNull()) {
                    book.setHourly(request.get("hourly").getAsInt());
                }
                if (request.has("packageRateName") && !request.get("packageRateName").isJsonNull()) {
                    book.setPackageRateName(request.get("packageRateName").getAsString());
                }
                // request.type goes to typeMode, while flightInfo.type above goes to type.
                if (request.has("type") && !request.get("type").isJsonNull()) {
                    book.setTypeMode(request.get("type").getAsInt());
                }
                if (request.has("estimate") ) {
                    JsonObject estimate = request.getAsJsonObject("estimate");
                    if (estimate.has("fare")) {
                        JsonObject fare = estimate.getAsJsonObject("fare");
                        if (fare.has("etaFare")) {
                            book.setFare(fare.get("etaFare").getAsDouble());
                        }
                    }

                }
            }

            // Offer figures: estimateValue goes to estimate and distanceValue to distance, both
            // read as floats.
            if(source.has("offeredInfo")){
                JsonObject offeredInfo = source.getAsJsonObject("offeredInfo");
                if(offeredInfo.has("estimateValue")){
                    book.setEstimate(offeredInfo.get("estimateValue").getAsFloat());
                }

                if(offeredInfo.has("distanceValue")){
                    book.setDistance(offeredInfo.get("distanceValue").getAsFloat());
                }
            }
            if(source.has("engagedInfo")){
                JsonObject engagedInfo = source.getAsJsonObject("engagedInfo");
                if(engagedInfo.has("duration")){
                    book.setDuration(engagedInfo.get("duration").getAsInt());
                }
            }
            if(source.has("psgInfo")){
                // Passenger data is best effort. An exception is printed and dropped, so fields
                // set before it stay and the rest keep their defaults.
                try{
                    JsonObject psgInfo = source.getAsJsonObject("psgInfo");
                    // With both names the result is first then last, e.g. Ana and Lee become Ana
                    // Lee; with only one, that one is used alone.
                    if(psgInfo.has("lastName") && psgInfo.has("firstName")){
                        book.setPsgName(String.format("%s %s", psgInfo.get("firstName")
                                .getAsString(), psgInfo.get("lastName").getAsString()));
                    }else{
                        if(psgInfo.has("lastName")){
                            book.setPsgName(psgInfo.get("lastName").getAsString());
                        }else if(psgInfo.has("firstName")){
                            book.setPsgName(psgInfo.get("firstName").getAsString());
                        }
                    }

                    if(psgInfo.has("phone")){
                        book.setPsgPhone( psgInfo.get("phone").getAsString());
                    }

                    if(psgInfo.has("userId")){
                        book.setPsgUserId( psgInfo.get("userId").getAsString());
                    }
                    if(psgInfo.has("avatar")){
                        book.setPsgAvatar( psgInfo.get("avatar").getAsString());
                    }
                    if(psgInfo.has("rank")){
                        book.setRank(psgInfo.get("rank").getAsInt());
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }

            // A driver cancellation block takes precedence. When drvCancel is present, drvConfirm
            // is not read at all, and a null drvCancel leaves canceled at 0.
            if(source.has("drvCancel")){
                JsonElement drvCancel = source.get("drvCancel");
                if(!drvCancel.isJsonNull() && drvCancel.getAsJsonObject().has("status")){
                    book.setCanceled(1);
                }
            }else if(source.has("drvConfirm") && !source.get("drvConfirm").isJsonNull()){
                JsonObject drvConfirm = source.getAsJsonObject("drvConfirm");
                if(drvConfirm.has("status")){
                    // Runs after the top-level status, so the confirmation status replaces it and
                    // again goes through the flag logic.
                    book.setStatus(drvConfirm.get("status").getAsString());
                }
            }

            if(source.has("corporateInfo")) {
                JsonObject corporateInfo = source.getAsJsonObject("corporateInfo");
                if (corporateInfo.has("corporateId"))
                    book.setCorporateId(corporateInfo.get("corporateId").getAsString());
            }

            //check if have reservation
            book.setIsReservation(source.has("reservation") && source.get("reservation").getAsBoolean());
            return book;
        }
    }

}
