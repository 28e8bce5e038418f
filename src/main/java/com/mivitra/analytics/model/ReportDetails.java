/*
 * Holds one analytics report and converts it two ways: writeReport saves it as plain-text "key:
 * value" lines, followed after an empty line by an optional stack trace, in a file named after its
 * id plus ".report", and ReportAdapter turns it into the JSON object that ReportManager posts.
 * ReportManager's loader reads the text form back through the setters, so the key constants here
 * tie both formats together.
 */
package com.mivitra.analytics.model;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivitra.analytics.Constants;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ReportDetails {

    //EVENTS
    public static final String REGISTER = "register";
    /**
     * Event names callers can pass as the event value; nothing here checks that a given event is
     * one of them.
     */
    public static final String CONNECTED = "connected";
    public static final String DISCONNECTED = "disconnected";
    public static final String REQUEST_JOB = "rqJob";
    public static final String CRASH = "crash";

    /**
     * Keys used both as header names in report files and as JSON property names; APP_VERSION is
     * spelled "version" in both.
     */
    public static final String EVENT = "event";
    public static final String FLEET_ID = "fleetId";
    public static final String USER_ID = "userId";
    public static final String PHONE = "phone";
    public static final String BOOK_ID = "bookId";
    public static final String TIME = "time";
    public static final String FROM = "from";
    public static final String OS_VERSION = "osVersion";
    public static final String OS_BUILD = "osBuild";
    public static final String STACK_TRACE = "stacktrace";
    public static final String APP_VERSION = "version";
    public static final String IME = "ime";

    /**
     * Shared formatter; writeReport sets it to GMT before each use, matching the literal Z suffix
     * in the pattern.
     */
    private final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * File name stem: ReportManager passes a random UUID when writing and the existing filename
     * when loading.
     */
    private final String reportId;
    private String osVersion;
    private String osBuild;
    private String userId;
    private String fleetId;
    private String phone;
    private String event;
    private String time;
    private String bookId;
    private String from;
    private String stacktrace;
    private String appVersion;
    private String ime;

    public ReportDetails(String reportId) {
        this.reportId = reportId;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setOsBuild(String osBuild) {
        this.osBuild = osBuild;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setIme(String ime) {
        this.ime = ime;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Fleet, event, ime, from, OS and version lines are always written, with a null value written
     * as the text "null". The current time is stamped, and user id, phone and book id are added
     * only when non-empty. I/O errors are swallowed and the method returns normally.
     */
    public void writeReport() {
        String filename = reportId + ".report";
        // FILES_PATH is the same directory ReportManager lists, and its listing only picks up
        // names ending in .report.
        String path = Constants.FILES_PATH + "/" + filename;
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(path));
            writeField(writer, FLEET_ID, fleetId);
            writeField(writer, EVENT, event);
            writeField(writer, IME, ime);
            writeField(writer, FROM, from);
            writeField(writer, OS_VERSION, osVersion);
            writeField(writer, OS_BUILD, osBuild);
            writeField(writer, APP_VERSION, appVersion);
            final TimeZone utcTimeZone = TimeZone.getTimeZone("GMT");
            ReportDetails.timestampFormat.setTimeZone(utcTimeZone);
            writeField(writer, TIME, ReportDetails.timestampFormat.format(new Date()));
            if (!TextUtils.isEmpty(userId)) {
                writeField(writer, USER_ID, userId);
            }
            if (!TextUtils.isEmpty(phone)) {
                writeField(writer, PHONE, phone);
            }
            if (!TextUtils.isEmpty(bookId)) {
                writeField(writer, BOOK_ID, bookId);
            }
            // writeField ends each line with a newline, so this extra newline makes the empty line
            // the loader uses to switch from header lines to trace lines.
            if (!TextUtils.isEmpty(stacktrace)) {
                writer.write("\n");
                writer.write(stacktrace);
            }
            writer.flush();
        } catch (IOException ignored) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The loader splits at the first colon and trims, so the space after the colon is dropped when
     * the file is read back.
     */
    private void writeField(Writer writer, String key, String value) throws IOException {
        writer.write(key + ": " + value + "\n");
    }

    /**
     * Builds a flat object with platform fixed to "Android" plus the header fields, and an info
     * object that holds bookId and stacktrace only when they are non-empty; info is always added,
     * possibly empty. osVersion and osBuild are kept in the file but not added to the JSON.
     */
    public static class ReportAdapter implements JsonSerializer<ReportDetails> {
        @Override
        public JsonElement serialize(ReportDetails src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();

            //Add top-level fields
            obj.addProperty("platform", "Android");
            obj.addProperty(USER_ID, src.userId);
            obj.addProperty(FLEET_ID, src.fleetId);
            obj.addProperty(PHONE, src.phone);
            obj.addProperty(EVENT, src.event);
            obj.addProperty(TIME, src.time);
            obj.addProperty(FROM, src.from);
            obj.addProperty(IME, src.ime);
            obj.addProperty(APP_VERSION, src.appVersion);

            //Add info inner object
            JsonObject info = new JsonObject();
            if (!TextUtils.isEmpty(src.bookId)) {
                info.addProperty(BOOK_ID, src.bookId);
            }

            if (!TextUtils.isEmpty(src.stacktrace)) {
                info.addProperty(STACK_TRACE, src.stacktrace);
            }
            obj.add("info", info);
            return obj;
        }
    }
}
