/*
 * Turns an uncaught exception into a crash report filled from the analytics Constants, with a
 * fresh random UUID as its identifier. The report is written before control moves on, so it is on
 * disk before the process goes down.
 */
package com.mivitra.analytics;

import com.mivitra.analytics.model.ReportDetails;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

/**
 * Writes an uncaught exception as a "crash" report file, sent with the next dispatch, then hands
 * it to the handler that was in place before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // The stack trace is captured as text through a StringWriter so that it can be stored in
        // the report.
        StringWriter stacktrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stacktrace));
        ReportDetails report = new ReportDetails(UUID.randomUUID().toString());
        report.setEvent(ReportDetails.CRASH);
        report.setFrom(Constants.APP_PACKAGE);
        report.setOsVersion(Constants.ANDROID_VERSION);
        report.setOsBuild(Constants.ANDROID_BUILD);
        // The report takes the version name, not the numeric code; any Constants field that was
        // never loaded is passed as null.
        report.setAppVersion(Constants.APP_VERSION_NAME);
        report.setStacktrace(stacktrace.toString());
        report.writeReport();

        // Chaining to the earlier handler keeps the platform's own crash handling; when there is
        // none, the process is ended here so it does not run on after the failure.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, exception);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
