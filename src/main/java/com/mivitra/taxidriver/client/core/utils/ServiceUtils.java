/*
 * Builds the JSON request bodies that the driver app sends to its backend, with one static factory
 * per call, each returning a new JSONObject keyed by the class's string constants. Every factory
 * follows the same pattern. It creates an empty object and puts the caller's values plus any fixed
 * values, such as app type, platform, numeric type codes or the device timezone. It catches
 * JSONException by printing it, so a failed put returns the object filled only up to that point
 * instead of throwing. The class holds no mutable state, so the factories can be called in any
 * order, and the only helper they share is the private urlEncode.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.content.Context;
import android.text.TextUtils;

import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.library.util.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceUtils {

    /**
     * Fixed value sent under appType by getJSONAuthorise and getJSONGetListInbox;
     * getJSONSendMessage puts its own literal values under that same key instead.
     */
    public static final String APP_TYPE = "driver";
    /**
     * Sent under platform only by getJSONAuthorise.
     */
    public static final String PLATFORM = "android";

    public static final String PARAM_REVISION = "rv";
    /**
     * Differs from PARAM_TIMEZONE only by its capital Z; getJSONSendReport is the one builder that
     * uses it, while the settlement and report lists use the lowercase key.
     */
    public static final String PARAM_TIMEZONE_REPORT = "timeZone";
    public static final String PARAM_NUM = "num";
    public static final String PARAM_FLEET_ID = "fleetId";
    public static final String PARAM_DATA = "data";
    public static final String PARAM_COMMENT = "comment";
    public static final String PARAM_LIKE = "like";
    public static final String PARAM_PASSENGER_ID = "passengerId";
    public static final String PARAM_USER_ID = "userId";
    public static final String PARAM_PHONE = "phone";
    public static final String PARAM_COUNTRY = "country";
    public static final String PARAM_NUMBER = "number";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_APP_TYPE = "appType";
    public static final String PARAM_PLATFORM = "platform";
    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_SKIP = "skip";
    public static final String PARAM_TIMEZONE = "timezone";
    public static final String PARAM_OLD_PASSWORD = "oldPw";
    public static final String PARAM_NEW_PASSWORD = "newPw";
    public static final String PARAM_ID = "id";
    public static final String PARAM_LIST_INBOX = "listInbox";
    public static final String PARAM_START = "start";
    public static final String PARAM_END = "end";
    public static final String PARAM_IS_DRIVER = "isDriver";
    public static final String PARAM_STATUS = "status";
    /**
     * Carries no PARAM_ prefix; the signature builder puts a string under it, while the email
     * builders put the ints 1, 2 or 3.
     */
    public static final String TYPE = "type";
    public static final String PARAM_MANUAL = "manual";
    public static final String PARAM_START_DATE = "startDate";
    public static final String PARAM_END_DATE = "endDate";
    public static final String PARAM_DATA_ENCODE = "dataObjEncode";
    public static final String PARAM_BOOK_ID = "bookId";
    public static final String PARAM_RESERVATION = "reservation";
    public static final String PARAM_LAT = "lat";
    public static final String PARAM_LON = "lon";
    public static final String PARAM_QUEUE_ID = "queueId";
    public static final String PARAM_APP_NAME = "appName";
    public static final String PARAM_IME = "ime";
    public static final String PARAM_DISTANCE_BY_GOOGLE = "distanceGG";
    public static final String PARAM_PAYMENT_TYPE = "paymentType";
    public static final String PARAM_DEVICE_TOKEN = "deviceToken";
    public static final String PARAM_VEHICLE_TYPE = "vehicleType";
    public static final String PARAM_CORPORATE_ID = "corporateId";
    public static final String PARAM_BODY = "body";

    public static final String EMAIL = "email";

    public static JSONObject getJSONGetListTrip(int rowsPerPage,
                                                int pageIndex) {
        // Both ints are sent unchanged: pageIndex goes out as skip without being multiplied by
        // rowsPerPage, so the caller decides whether it is a page number or a row offset.
        JSONObject object = new JSONObject();
        try {

            object.put(PARAM_LIMIT, rowsPerPage);
            object.put(PARAM_SKIP, pageIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONChangePass(String oldPassword,
                                               String newPassword) {
        // The passwords are not checked here, and a null one makes org.json drop that key rather
        // than send a JSON null.
        JSONObject object = new JSONObject();
        try {
            object.put(PARAM_OLD_PASSWORD, oldPassword);
            object.put(PARAM_NEW_PASSWORD, newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONReadInbox(String id, String userId){
        JSONObject object = new JSONObject();
        try {
            object.put(PARAM_ID, id);
            object.put(PARAM_USER_ID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONDeleteInbox(ArrayList<String> list){
        JSONObject object = new JSONObject();
        try {
            // The ids go out as a JSON array under listInbox, in the list's iteration order.
            object.put(PARAM_LIST_INBOX, new JSONArray(list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONGetListInbox(String fleetId, String userId, int start, int end){
        JSONObject object = new JSONObject();
        try {
            // appType is fixed to APP_TYPE rather than taken from the caller, while start and end
            // are sent unchanged as the range bounds.
            object.put(PARAM_APP_TYPE, APP_TYPE);
            object.put(PARAM_FLEET_ID, fleetId);
            object.put(PARAM_USER_ID, userId);
            object.put(PARAM_START, start);
            object.put(PARAM_END, end);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Builds the login body: the phone goes out as a nested object holding country and number from
     * userInfo's phone format, next to password, fleetId and deviceToken from userInfo and the
     * fixed app type, platform, revision and app name. userInfo and its phone format must be
     * non-null, because a NullPointerException is not caught by the JSONException handler.
     */
    public static JSONObject getJSONAuthorise(UserInfo userInfo, Context context) {
        JSONObject object = new JSONObject();
        try {
            JSONObject jspPhone = new JSONObject();
            jspPhone.put(PARAM_COUNTRY, userInfo.getPhoneFormat().getCountry());
            jspPhone.put(PARAM_NUMBER, userInfo.getPhoneFormat().getNumber());

            object.put(PARAM_PHONE, jspPhone);
            object.put(PARAM_PASSWORD, userInfo.getPassword());
            object.put(PARAM_FLEET_ID, userInfo.getFleetId());
            object.put(PARAM_DEVICE_TOKEN, userInfo.getDeviceToken());
            object.put(PARAM_APP_TYPE, APP_TYPE);
            object.put(PARAM_PLATFORM, PLATFORM);
            object.put(PARAM_REVISION, "4.6.1007");
            object.put(PARAM_APP_NAME, "taxigroup_d");
            // The device id is looked up through DeviceUtils with the supplied context on every
            // call.
            object.put(PARAM_IME, DeviceUtils.getDeviceId(context));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONGetListReceipt(int start, String userId,
                                           String fleetId,
                                           int status,
                                           int rowsPerPage) {
        JSONObject object = new JSONObject();
        try {
            object.put(PARAM_START, start);
            object.put(PARAM_USER_ID, userId);
            object.put(PARAM_FLEET_ID, fleetId);
            object.put(PARAM_STATUS, status);
            object.put(PARAM_NUM, rowsPerPage);
            // isDriver is always true here; status and rowsPerPage go out as ints under status and
            // num.
            object.put(PARAM_IS_DRIVER, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONGetListSettlement(int pageIndex, int rowsPerPage){
        JSONObject object = new JSONObject();
        try {
            object.put(PARAM_START, pageIndex);
            object.put(PARAM_NUM, rowsPerPage);
            // The default zone id is URL-encoded twice: Asia/Ho_Chi_Minh first becomes
            // Asia%2FHo_Chi_Minh, then Asia%252FHo_Chi_Minh, since the second pass encodes the
            // percent sign; an id with no reserved characters, such as UTC, comes out unchanged.
            object.put(PARAM_TIMEZONE, ServiceUtils.urlEncode(ServiceUtils.urlEncode(TimeZone.getDefault().getID())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONGetReport(String startDate, String endDate) {
        JSONObject object = new JSONObject();
        try {
            object.put(PARAM_START_DATE, startDate);
            object.put(PARAM_END_DATE, endDate);
            // Same double encoding as in getJSONGetListSettlement.
            object.put(PARAM_TIMEZONE, ServiceUtils.urlEncode(ServiceUtils.urlEncode(TimeZone.getDefault().getID())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONAddSignature(String dataEncode, String bookId) {
        JSONObject object = new JSONObject();
        try {
            // type is the literal png, and dataEncode is put exactly as given, so encoding the
            // image is left to the caller.
            object.put(TYPE, "png");
            object.put(PARAM_DATA, dataEncode);
            object.put(PARAM_BOOK_ID, bookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONGetListQueue(String fleetId, double lat, double lon) {
        JSONObject object = new JSONObject();
        try {
            object.put(PARAM_FLEET_ID, fleetId);
            // org.json rejects NaN and infinite doubles with JSONException, so a NaN lat leaves
            // the object holding only fleetId, and that partial object is still returned.
            object.put(PARAM_LAT, lat);
            object.put(PARAM_LON, lon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONGetJoinQueue(String queueId, double lat, double lon) {
        JSONObject object = new JSONObject();
        try {
            object.put(PARAM_QUEUE_ID, queueId);
            // As in getJSONGetListQueue, a NaN or infinite coordinate stops the puts, and the
            // object is returned with only queueId.
            object.put(PARAM_LAT, lat);
            object.put(PARAM_LON, lon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONGetLeaveQueue(String queueId) {
        JSONObject object = new JSONObject();
        try {
            object.put(PARAM_QUEUE_ID, queueId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONGetListReport(String fleetId, String userId,
                                                  String startDate,
                                                  String endDate,
                                                  int paymentType, int pageIndex,
                                                  int rowsPerPage) {
        JSONObject object = new JSONObject();
        try {
            object.put(PARAM_FLEET_ID, fleetId);
            object.put(PARAM_USER_ID, userId);
            object.put(PARAM_START_DATE, startDate);
            object.put(PARAM_END_DATE, endDate);
            // Paging goes out under start and num, the same keys the receipt and settlement lists
            // use; the dates are sent as the caller's strings.
            object.put(PARAM_START, pageIndex);
            object.put(PARAM_NUM, rowsPerPage);
            object.put(PARAM_PAYMENT_TYPE, paymentType);
            // Same double-encoded default timezone id as the settlement list.
            object.put(PARAM_TIMEZONE, ServiceUtils.urlEncode(ServiceUtils.urlEncode(TimeZone.getDefault().getID())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Encodes in form-urlencoded style with UTF-8, so spaces become plus signs and a slash becomes
     * %2F; on UnsupportedEncodingException it returns null, and putting null into a JSONObject
     * removes the key, so the timezone would be missing from the body.
     */
    private static String urlEncode(String value){
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject getJSONSendMessage(String userId,
                                                String fleetId,
                                                String bookId,
                                                String phone,
                                                String body,
                                                String id,
                                                String type){
        JSONObject object = new JSONObject();
        try {
            object.put(PARAM_BOOK_ID, bookId);
            object.put(PARAM_USER_ID, userId);
            object.put(PARAM_FLEET_ID, fleetId);
            object.put(PARAM_PHONE, phone);
            object.put(PARAM_BODY, body);
            // Any type other than exactly mDispatcher, including a different letter case, is sent
            // as passenger; type must be non-null because equals is called on it.
            object.put(PARAM_APP_TYPE, type.equals("mDispatcher")?"mDispatcher":"passenger");
            object.put(PARAM_ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONSendReceipt(String email, String bookId, boolean manual) {
        JSONObject object = new JSONObject();
        try {
            // The codes 1, 2 and 3 under type separate the agree, receipt and report bodies, which
            // all carry an email key.
            object.put(TYPE, 2);
            object.put(EMAIL, email);
            // manual goes out as a JSON boolean, next to the booking id.
            object.put(PARAM_MANUAL, manual);
            object.put(PARAM_BOOK_ID, bookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONUpdatePassengerInfo(String encode) {
        JSONObject object = new JSONObject();
        try {
            // The caller's encoded passenger data is sent as given under dataObjEncode.
            object.put(PARAM_DATA_ENCODE, encode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONSendAgree(String email){
        JSONObject object = new JSONObject();
        try {
            object.put(TYPE, 1);
            object.put(EMAIL, email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;

    }

    /*
        Send email report
     */

    public static JSONObject getJSONSendReport(String email, String startDate, String endDate, int paymentType) {
        // Unlike the list and report builders, this body carries the double-encoded timezone under
        // timeZone with a capital Z.
        JSONObject object = new JSONObject();
        try {
            object.put(TYPE, 3);
            object.put(EMAIL, email);
            object.put(PARAM_START_DATE, startDate);
            object.put(PARAM_END_DATE, endDate);
            object.put(PARAM_PAYMENT_TYPE, paymentType);
            object.put(PARAM_TIMEZONE_REPORT, ServiceUtils.urlEncode(ServiceUtils.urlEncode(TimeZone.getDefault().getID())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The caller's vehicleType goes out under vehicleType.
     */
    public static JSONObject getJSONGetIconOnMap(String fleetId, String vehicleType) {
        JSONObject object = new JSONObject();
        try {
            object.put(PARAM_FLEET_ID, fleetId);
            // A null vehicleType removes the key instead of sending null, leaving only fleetId in
            // the body.
            object.put(PARAM_VEHICLE_TYPE, vehicleType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONGetFleetInfo(String fleetId, String vehicleType, String corporateId) {
        JSONObject object = new JSONObject();
        try {
            object.put(PARAM_FLEET_ID, fleetId);
            object.put(PARAM_VEHICLE_TYPE, vehicleType);
            // TextUtils.isEmpty is true for both null and an empty string, so corporateId is sent
            // only when it has at least one character, while vehicleType is put unconditionally.
            if(!TextUtils.isEmpty(corporateId)) {
                object.put(PARAM_CORPORATE_ID, corporateId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getTokenMap(String token){
        JSONObject object = new JSONObject();
        try {
            // Sends the token alone under deviceToken, the same key getJSONAuthorise uses for the
            // token from userInfo.
            object.put(PARAM_DEVICE_TOKEN, token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getJSONLike(String bookingId, boolean like, String comment, String passengerId){
        JSONObject object = new JSONObject();
        try {
            // bookingId goes out under bookId, the key the other booking bodies use; like is sent
            // as a JSON boolean.
            object.put(PARAM_BOOK_ID, bookingId);
            object.put(PARAM_LIKE, like);
            object.put(PARAM_COMMENT, comment);
            object.put(PARAM_PASSENGER_ID, passengerId);
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        return object;
    }
}
