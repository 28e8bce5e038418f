/*
 * Robolectric tests that run the app against a DispatchServer and read the server's recorded
 * state. One test checks that signing in sends a connected report and that the report files are
 * then gone. The other throws on a background thread, checks that a report file is written at
 * once, and launches the app anew to see the crash reach the server.
 */
package com.mivitra.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivitra.taxidriver.client.feature.splash.SplashActivity;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Event and crash reports: written on the device, posted to the server's /api/report/add at the next start of a screen. */
@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        // The server is reset before each test, since report(event) returns the first match and
        // could otherwise find one left from an earlier test.
        server.reset();
        host = new AppHost();
    }

    @Test
    public void connectionReportReachesTheServerAndLeavesTheDevice() throws Exception {
        host.signIn(server, "2025550101", "secret1");
        host.waitFor("connected report", () -> report("connected") != null);
        assertEquals("taxigroup", report("connected").getString("fleetId"));
        // Files ending in .report stay in the files directory until they are sent, so an empty
        // list means delivery has finished.
        host.waitFor("report files sent", () -> reportFiles().length == 0);
    }

    @Test
    public void crashIsReportedWhenTheAppStartsAgain() throws Exception {
        host.signIn(server, "2025550101", "secret1");
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("meter thread failed");
        });
        crash.start();
        // join makes sure the uncaught exception has been handled before the files are counted.
        crash.join();
        assertTrue(reportFiles().length > 0);

        // The crash ended the app; the launcher starts it again.
        AppHost restarted = new AppHost();
        restarted.launch(SplashActivity.class);
        restarted.waitFor("crash report", () -> report("crash") != null);
        assertTrue(report("crash").getJSONObject("info").getString("stacktrace").contains("IllegalStateException: meter thread failed"));
    }

    private File[] reportFiles() {
        return host.app.getFilesDir().listFiles((dir, name) -> name.endsWith(".report"));
    }

    private JSONObject report(String event) {
        try {
            // Any JSON error below is rethrown as AssertionError.
            JSONArray reports = server.state().getJSONObject("state").getJSONArray("reports");
            for (int i = 0; i < reports.length(); i++) {
                if (event.equals(reports.getJSONObject(i).getString("event"))) {
                    return reports.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
