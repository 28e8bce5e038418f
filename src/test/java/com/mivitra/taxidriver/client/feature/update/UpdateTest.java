/*
 * Covers the update screen. It appears after sign-in when the server's currentRev is newer
 * (optional: update now, remind later, no thanks), or when a forceUpdate push raises the minimum
 * supported revision (only update). Each test resets the server with the data it needs. The tests
 * then check which buttons show, where update now sends the driver, and the reminded flag kept in
 * DeviceDB.
 */
package com.mivitra.taxidriver.client.feature.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // No reset here: each test resets the server to the state it needs.
        server = DispatchServer.start();
        host = new AppHost();
    }

    /** The server has a newer release than the app's 4.6.1007. */
    private UpdateActivity signInWithNewerRelease() throws Exception {
        // A currentRev newer than the app's makes the update optional, so the remind button must
        // be visible.
        server.reset(DispatchServer.seed().put("currentRev", "4.6.1008"));
        host.signIn(server, "2025550101", "secret1");
        UpdateActivity update = host.waitForScreen(UpdateActivity.class);
        assertEquals(View.VISIBLE, update.findViewById(R.id.btn_remind).getVisibility());
        assertTrue(host.visibleTexts().contains(update.getString(R.string.inform_optional_update)));
        return update;
    }

    @Test
    public void updateNowOpensTheStoreAndRemindLaterGoesOn() throws Exception {
        UpdateActivity update = signInWithNewerRelease();
        update.findViewById(R.id.btn_update_now).performClick();
        host.pump();
        // The store intent names another package, so AppHost.start only records it in outside. The
        // latest entry is checked.
        assertEquals("market://details?id=" + host.app.getPackageName(), host.outside.get(host.outside.size() - 1).getDataString());
        update.findViewById(R.id.btn_remind).performClick();
        host.waitForScreen(QUpMainActivity.class);
        // Remind later leaves the reminded flag false, while no thanks sets it true.
        assertFalse(DeviceDB.getInstance(host.app).isUpdateAppReminded());
    }

    @Test
    public void noThanksIsRemembered() throws Exception {
        signInWithNewerRelease().findViewById(R.id.btn_no).performClick();
        host.waitForScreen(QUpMainActivity.class);
        assertTrue(DeviceDB.getInstance(host.app).isUpdateAppReminded());
    }

    @Test
    public void forcedUpdateOffersOnlyTheUpdate() throws Exception {
        server.reset();
        host.signIn(server, "2025550101", "secret1");
        // Pushed after sign-in over the open session. The update screen must then hide both remind
        // later and no thanks.
        server.push("forceUpdate", new JSONObject().put("minRevSupport", "4.6.1008"));
        UpdateActivity update = host.waitForScreen(UpdateActivity.class);
        assertEquals(View.GONE, update.findViewById(R.id.btn_remind).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.btn_no).getVisibility());
        assertTrue(host.visibleTexts().contains(update.getString(R.string.inform_force_update)));
    }
}
