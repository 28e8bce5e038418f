/*
 * Queues analytics event reports as files ending in ".report" in the app's files directory and
 * uploads them in one batch to a server. register stores the base URL and app identifier in static
 * fields, then dispatch compares the report files on disk with the filenames remembered in shared
 * preferences as confirmed. It records the current set as confirmed, installs the default
 * uncaught-exception handler and, when the device is online, starts a background thread. That
 * thread parses every file, posts the reports as one JSON array and deletes the files after a 200,
 * 201 or 202 response. writeEventReport builds a report from caller data and writes it to disk for
 * a later upload.
 */
package com.mivitra.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivitra.analytics.model.ReportDetails;
import com.mivitra.analytics.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ReportManager {

    // Stored state of sending reports.
    private static final int STATE_NONE = 0;
    /**
     * Results of checkPendingState: STATE_NONE means there are no report files, STATE_UNSENT means
     * at least one file is missing from the confirmed list or the list can't be loaded, and
     * STATE_CONFIRMED means every file on disk was already confirmed.
     */
    private static final int STATE_UNSENT = 1;
    private static final int STATE_CONFIRMED = 2;

    /**
     * Set on the calling thread before the upload thread starts and cleared by that thread once
     * uploadReports returns, so a call made while it is set starts no second upload thread.
     */
    private static boolean isSending = false;

    /**
     * Set only on the first configure call with a non-null context; later calls keep the first
     * value.
     */
    private static long startTimeMillis;

    /**
     * Sanitized identifier from register, or the package name from Constants when sanitizing
     * returns null.
     */
    private static String appIdentifier;

    /**
     * Server root; getReportUrl appends the report endpoint path to it as is.
     */
    private static String baseUrl;

    /**
     * Cleared by configure and set by dispatch when checkPendingState returns STATE_UNSENT.
     */
    private static boolean hasPendingReports;

    /**
     * Configuration must come first because dispatch, the file listing and the handler check all
     * read the static values and Constants that configure sets up.
     */
    public static void register(Context context, String url, String appIdentifier) {
        // configure
        configure(context, url, appIdentifier);

        // check for pending reports
        dispatch(context);
    }

    /**
     * A null context leaves every static value unchanged, so the following dispatch works with
     * whatever an earlier call stored.
     */
    private static void configure(Context context, String url, String identifier) {
        if (context != null) {
            if (startTimeMillis == 0) {
                startTimeMillis = System.currentTimeMillis();
            }
            baseUrl = url;
            appIdentifier = Util.sanitizeAppIdentifier(identifier);
            hasPendingReports = false;

            // Load Constants
            Constants.loadFromContext(context);
            // The package-name fallback reads Constants, which is why Constants is loaded before
            // this check.
            if (appIdentifier == null) {
                appIdentifier = Constants.APP_PACKAGE;
            }
        }
    }
    
    /**
     * Both non-empty states lead to sending; STATE_UNSENT also raises hasPendingReports. With no
     * report files nothing is sent and only the exception handler is installed.
     */
    private static void dispatch(Context context) {
        // access context in WeakReference to avoid memory leak
        final WeakReference<Context> weakContext = new WeakReference<Context>(context);

        int result = checkPendingState(weakContext);
        if (result == STATE_UNSENT) {
            hasPendingReports = true;
            sendPendingReports(weakContext);
        } else if (result == STATE_CONFIRMED) {
            sendPendingReports(weakContext);
        } else {
            installExceptionHandler(weakContext);
        }
    }

    /**
     * Installation is skipped while either the app version or the package in Constants is empty,
     * leaving the current default handler in place.
     */
    private static void installExceptionHandler(WeakReference<Context> weakContext) {
        if (TextUtils.isEmpty(Constants.APP_VERSION) || TextUtils.isEmpty(Constants.APP_PACKAGE)) {
            return;
        }

        // only register, if our own implementation is not registered yet
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check keeps repeated register calls from wrapping a second
        // ExceptionHandler around the first; the previous default handler is passed to the new
        // one.
        if (!(currentHandler instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(currentHandler));
        }
    }

    /**
     * Marks the current files as confirmed before uploading, so a later dispatch returns
     * STATE_CONFIRMED unless new files have appeared in between.
     */
    private static void sendPendingReports(WeakReference<Context> weakContext) {
        // remember the currently stored reports as confirmed
        saveConfirmedFilenames(weakContext);

        // make sure our handler is installed
        installExceptionHandler(weakContext);

        // A collected context skips the connectivity check and the upload still starts; only a
        // live context that reports no network stops it here, and the files wait for the next
        // dispatch.
        Context context = weakContext.get();
        if (context != null && !Util.isConnectedToNetwork(context)) {
            return;
        }

        if (!ReportManager.isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    uploadReports(weakContext);
                    isSending = false;
                }
            }.start();
        }
    }

    /**
     * Sends all files in one request. A file that fails to parse is left out of the JSON but its
     * name stays in filenames, so a successful post deletes it along with the others.
     */
    private static void uploadReports(WeakReference<Context> weakContext) {
        
        String[] filenames = listReportFiles();
        Boolean success = false;
        Boolean deleteFiles = false;
        ArrayList<ReportDetails> reports = new ArrayList<>();
        
        // A null listing (no files path in Constants) or an empty directory ends the upload with
        // nothing sent.
        if (filenames != null && filenames.length > 0) {
            for (String filename : filenames) {
                ReportDetails report = loadReport(weakContext, filename);
                if (report != null) {
                    reports.add(report);
                }
            }
        } else {
            return;
        }

        // The custom adapter defines the JSON shape of each report; Gson writes the list as an
        // array of those objects.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ReportDetails.class, new ReportDetails.ReportAdapter());
        Gson gson = builder.create();

        HttpURLConnection urlConnection = null;

        try {
            String json = gson.toJson(reports);

            urlConnection = new HttpURLConnectionBuilder(getReportUrl())
                    .setRequestMethod("POST")
                    .setRequestBody(json)
                    .setHeader("Content-Type", "application/json")
                    .build();

            int responseCode = urlConnection.getResponseCode();
            // Only 200, 201 and 202 count as success; any other status, or an exception while
            // building or sending the request, leaves the files on disk for a later dispatch.
            success = responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_ACCEPTED || responseCode == HttpURLConnection.HTTP_CREATED;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (deleteFiles) {
                deleteReports(weakContext, filenames);
            }
        }

        if (!success) {
            // keep the reports for a later attempt
            return;
        }
        deleteReports(weakContext, filenames);
    }

    /**
     * A base of "host/app" gives "host/app/api/report/add"; the base is not normalized, so a
     * trailing slash produces a double slash.
     */
    private static String getReportUrl() {
        StringBuilder url = new StringBuilder();
        url.append(baseUrl);
        url.append("/api/report/add");
        return url.toString();
    }

    /**
     * Delete a list of reports from storage
     *
     * @param weakContext WeakReference<Context> that holds the Context to operate on
     * @param filenames   a String[] array of filenames to delete
     */
    private static void deleteReports(WeakReference<Context> weakContext, String[] filenames) {
        // Names are resolved by the context in the app's private files directory; with a collected
        // context nothing is deleted and the files stay for the next dispatch.
        Context context = weakContext != null ? weakContext.get() : null;
        if (context != null) {
            for (String str : filenames) {
                context.deleteFile(str);
            }
        }
    }

    /**
     * Checks if all pending reports are confirmed.
     *
     * @return One of {@link #STATE_NONE}, {@link #STATE_UNSENT} or {@link #STATE_CONFIRMED}.
     */
    private static int checkPendingState(WeakReference<Context> weakContext) {
        // Example: files a.report and b.report with only a.report stored as confirmed give
        // STATE_UNSENT; with both stored, STATE_CONFIRMED. Any failure while loading the stored
        // list is swallowed.
        String[] filenames = listReportFiles();
        if (filenames == null || filenames.length <= 0) {
            return STATE_NONE;
        }

        List<String> confirmedFilenames = null;
        try {
            confirmedFilenames = loadConfirmedFilenames(weakContext);
        } catch (Exception ignored) {
        }

        // A null list means the context was collected, and that case is reported as unsent.
        if (confirmedFilenames != null) {
            for (String filename : filenames) {
                if (!confirmedFilenames.contains(filename)) {
                    return STATE_UNSENT;
                }
            }
            return STATE_CONFIRMED;
        } else {
            return STATE_UNSENT;
        }
    }

    /**
     * Loads the report data and converts it to retrieve the details and the stacktrace into a ReportDetails instance.
     *
     * @param weakContext WeakReference<Context> that holds the Context to operate on
     * @param filename    the filename to load the report from
     * @return a ReportDetails instance or null if there was a problem loading the report
     */
    private static ReportDetails loadReport(WeakReference<Context> weakContext, String filename) {
        // Reads the format written by ReportDetails.writeReport: "key: value" header lines up to
        // the first empty line, then every remaining line is stack trace, each given its newline
        // back.
        Context context = weakContext != null ? weakContext.get() : null;
        if (context != null) {
            // The filename, including its .report suffix, becomes the report id; the JSON adapter
            // does not output it.
            ReportDetails report = new ReportDetails(filename);
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename)));
                String line;
                StringBuilder stacktrace = new StringBuilder();
                boolean reachedStacktrace = false;

                while ((line = reader.readLine()) != null) {
                    if (reachedStacktrace) {
                        stacktrace.append(line);
                        stacktrace.append("\n");
                    } else {
                        if (line.isEmpty()) {
                            reachedStacktrace = true;
                        } else {
                            // Splitting at the first colon keeps values that contain colons whole.
                            // A header line with no colon gives index -1, so substring throws and
                            // the catch drops the whole report.
                            int separatorIndex = line.indexOf(":");
                            String fieldName = line.substring(0, separatorIndex).trim();
                            String fieldValue = line.substring(separatorIndex + 1, line.length()).trim();

                            // Unknown keys are ignored. The time read here is the one written to
                            // the file, so the JSON carries the original write time rather than
                            // the upload time.
                            switch (fieldName) {
                                case ReportDetails.BOOK_ID:
                                    report.setBookId(fieldValue);
                                    break;
                                case ReportDetails.FLEET_ID:
                                    report.setFleetId(fieldValue);
                                    break;
                                case ReportDetails.USER_ID:
                                    report.setUserId(fieldValue);
                                    break;
                                case ReportDetails.PHONE:
                                    report.setPhone(fieldValue);
                                    break;
                                case ReportDetails.EVENT:
                                    report.setEvent(fieldValue);
                                    break;
                                case ReportDetails.FROM:
                                    report.setFrom(fieldValue);
                                    break;
                                case ReportDetails.OS_VERSION:
                                    report.setOsVersion(fieldValue);
                                    break;
                                case ReportDetails.OS_BUILD:
                                    report.setOsBuild(fieldValue);
                                    break;
                                case ReportDetails.APP_VERSION:
                                    report.setAppVersion(fieldValue);
                                    break;
                                case ReportDetails.TIME:
                                    report.setTime(fieldValue);
                                    break;
                                case ReportDetails.IME:
                                    report.setIme(fieldValue);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // store the stack trace
                report.setStacktrace(stacktrace.toString());
                return report;

            } catch (Exception ignored) {
                // the report can't be parsed
                return null;

            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Return all stored reports of this app
     *
     * @return a String[] array of filenames
     */
    private static String[] listReportFiles() {
        // Returns null when Constants has no files path, an empty array when the directory can
        // neither be created nor found, and otherwise the bare names (not paths) that end in
        // .report.
        if (Constants.FILES_PATH != null) {
            File dir = new File(Constants.FILES_PATH + "/");
            if (!(dir.mkdir() || dir.exists())) {
                return new String[0];
            }
            return dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".report");
                }
            });
        }
        return null;
    }

    /**
     * Save the filenames of all stored reports as confirmed.
     *
     * @param weakContext WeakReference<Context> that holds the Context to operate on
     */
    private static void saveConfirmedFilenames(WeakReference<Context> weakContext) {
        // Stores the listing as one string joined with "|". It lists the directory again instead
        // of reusing the caller's listing, so a file written in between is confirmed too. A null
        // listing makes joinFilenames throw, and the catch leaves the previous value stored.
        Context context = weakContext != null ? weakContext.get() : null;
        if (context != null) {
            try {
                String[] filenames = listReportFiles();
                SharedPreferences preferences = context.getSharedPreferences("HockeySDK", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("ConfirmedFilenames", joinFilenames(filenames, "|"));
                editor.apply();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Example: ["a.report", "b.report"] with "|" gives "a.report|b.report", with no trailing
     * separator.
     */
    private static String joinFilenames(String[] filenames, String separator) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < filenames.length; index++) {
            result.append(filenames[index]);
            if (index < filenames.length - 1) {
                result.append(separator);
            }
        }
        return result.toString();
    }

    /**
     * Load a list of confirmed filenames, that were stored earlier
     *
     * @param weakContext WeakReference<Context> that holds the Context to operate on
     * @return a List of confirmed filenames, or null if no Context is available
     */
    private static List<String> loadConfirmedFilenames(WeakReference<Context> weakContext) {
        // Reverses joinFilenames by splitting on a literal "|" (escaped because split takes a
        // regex); the returned list is the fixed-size view from Arrays.asList.
        Context context = weakContext != null ? weakContext.get() : null;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("HockeySDK", Context.MODE_PRIVATE);
            String confirmedFilenamesString = preferences.getString("ConfirmedFilenames", "");
            String[] confirmedFilenames = confirmedFilenamesString.split("\\|");
            return Arrays.asList(confirmedFilenames);
        }
        return null;
    }

    /**
     * Each call writes a new file named after a random UUID, so reports don't overwrite each
     * other, and writeReport stamps the time. In this class, upload happens only through dispatch,
     * which only register calls.
     */
    public static void writeEventReport(String event, String phone, String userId, String fleetId, String ime, String bookId) {
        ReportDetails report = new ReportDetails(UUID.randomUUID().toString());
        report.setEvent(event);
        report.setFleetId(fleetId);
        report.setPhone(phone);
        report.setBookId(bookId);
        report.setUserId(userId);
        report.setIme(ime);
        report.setFrom(Constants.APP_PACKAGE);
        report.setOsVersion(Constants.ANDROID_VERSION);
        report.setOsBuild(Constants.ANDROID_BUILD);
        report.setAppVersion(Constants.APP_VERSION_NAME);
        report.writeReport();
    }
}
