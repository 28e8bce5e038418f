/*
 * Exercises AgreementActivity for a driver who has not agreed yet. setUp signs in and starts the
 * activity directly, then keeps the instance for each test. Agreeing must record the agreement and
 * book the driver in, then lead to car selection. Mailing the terms sends a mail request and
 * confirms with a toast; declining signs the driver out without recording anything.
 */
package com.mivitra.taxidriver.client.feature.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The fleet's terms for the driver. SignInActivity opens AgreementActivity on register code 19,
 * which QUPService only answers in another build (its register reply compares two fixed names), so
 * these tests open it as that branch does, for d1002 (not yet agreed, no car) once signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    private DispatchServer server;
    private AppHost host;
    private AgreementActivity agreement;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        server.reset();
        host = new AppHost();
        Activity signedIn = host.signIn(server, "2025550102", "secret2");
        // FLAG_ACTIVITY_CLEAR_TOP closes anything above an existing AgreementActivity in the task
        // before it is shown.
        signedIn.startActivity(new Intent(signedIn, AgreementActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        agreement = host.waitForScreen(AgreementActivity.class);
    }

    @Test
    public void agreeRecordsItAndBooksIn() throws Exception {
        agreement.findViewById(R.id.btnAgree).performClick();
        host.waitForScreen(SelectCarActivity.class);
        assertTrue(server.lastReceived("agreement") != null);
        assertTrue(server.lastReceived("bookIn") != null);
        // The second entry in the server's drivers list is d1002, whose isAgreement must now be
        // true.
        assertTrue(server.state().getJSONObject("state").getJSONArray("drivers").getJSONObject(1).getBoolean("isAgreement"));
    }

    @Test
    public void mailTheTermsThenDecline() throws Exception {
        agreement.findViewById(R.id.tvSendEmail).performClick();
        // pump brings up the email dialog so its field exists before the text is set.
        host.pump();
        ((EditText) host.latestDialog().findViewById(R.id.edtEmailTo)).setText("sam.lee@example.com");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("mailed", () -> agreement.getString(R.string.send_agree_ok, "sam.lee@example.com").equals(ShadowToast.getTextOfLatestToast()));
        // The mail request must carry type 1 in its body.
        assertEquals(1, ((JSONObject) server.lastReceived("sendMailApp")).getInt("type"));
        agreement.findViewById(R.id.btnDecline).performClick();
        host.waitForScreen(SignInActivity.class);
        // Declining wipes the stored user, and no agreement message ever reaches the server.
        assertNull(UserInfoDB.getInstance(host.app).getUserInfo());
        assertTrue(server.lastReceived("agreement") == null);
    }
}
