/*
 * Follows the app's start from SplashActivity to the main screen: password sign-in, SMS-code
 * sign-in, a stored driver signing in again on relaunch, and the things that stop a start. Those
 * are wrong credentials, an unreachable server, denied location and GPS off. The relaunch tests
 * build a second AppHost. That ends the first app's screens, socket and static singletons, so the
 * second launch can only go on what the first sign-in stored. The send() helper counts toasts
 * before each attempt, so every message check waits for a new toast and never sees an old one.
 */
package com.mivitra.taxidriver.client.feature.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.menu.MenuAdapter;
import com.mivitra.taxidriver.client.core.menu.MenuItem;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;
import com.mivitra.taxidriver.library.app.RequirementsCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app's start: sign-in, the stored driver, and what stops a start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        server.reset();
        host = new AppHost();
    }

    @Test
    public void signInWithPhoneAndPasswordReachesMyJob() {
        QUpMainActivity main = (QUpMainActivity) host.signIn(server, "2025550101", "secret1");
        ListView drawer = main.findViewById(R.id.left_drawer);
        MenuAdapter menu = (MenuAdapter) drawer.getAdapter();
        // The drawer's My job row is found by its id, C_JOB, and its title resource is compared.
        // The content frame must show HomeFragment.
        assertEquals(R.string.menuMyJob, menu.getItem(menu.getPositionById(MenuItem.C_JOB)).getTitle());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
    }

    @Test
    public void fleetWithoutPasswordSignsInWithTheSmsCode() {
        // Stores a server entry for fleet "metro" pointing at DispatchServer. The splash then
        // opens sign-in, where this fleet takes the SMS code instead of a password.
        DeviceDB.getInstance(host.app).addTestingInfo(server.url, "metro", 0, false, server.url);
        host.launch(SplashActivity.class);
        SignInActivity signIn = host.waitForScreen(SignInActivity.class);
        signIn.<android.widget.CheckBox>findViewById(R.id.cbTerm).setChecked(true);
        signIn.<EditText>findViewById(R.id.phone).setText("2025550201");
        signIn.findViewById(R.id.btn_send).performClick();
        // pump shows the dialog that the send opens, and its positive button confirms it. Only
        // then does the code field appear.
        host.pump();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        EditText code = signIn.findViewById(R.id.edtVerifyCode);
        host.waitFor("the code field", () -> code.isShown());
        // Entering the code alone completes sign-in. No button is pressed before the main screen
        // is awaited.
        code.setText("4321");
        host.waitForScreen(QUpMainActivity.class);
    }

    @Test
    public void driverWithoutPlateIsSentToCarSelection() {
        // This account has no plate, so sign-in ends on car selection and not on the main screen.
        assertTrue(host.signIn(server, "2025550102", "secret2") instanceof SelectCarActivity);
    }

    @Test
    public void relaunchWithStoredDriverSignsInByItself() {
        host.signIn(server, "2025550101", "secret1");
        // The relaunch must reach the main screen without SignInActivity, using only the driver
        // the first app stored.
        AppHost relaunched = new AppHost();
        relaunched.launch(SplashActivity.class);
        relaunched.waitForScreen(QUpMainActivity.class);
    }

    @Test
    public void fleetThatStopsAskingForPasswordsSignsTheStoredDriverInAgain() throws Exception {
        host.signIn(server, "2025550101", "secret1");
        JSONObject seed = DispatchServer.seed();
        // Fleet 0 stops requiring passwords after the driver was stored, so the relaunch must stop
        // at sign-in instead of signing in by itself.
        seed.getJSONArray("fleets").getJSONObject(0).put("passwordRequired", false);
        server.reset(seed);
        AppHost relaunched = new AppHost();
        relaunched.launch(SplashActivity.class);
        relaunched.waitForScreen(SignInActivity.class);
    }

    @Test
    public void wrongPasswordAndUnknownPhoneShowTheirMessages() {
        // Only the server URL is stored here, so the splash goes straight to the sign-in form.
        DeviceDB.getInstance(host.app).updateServer(server.url);
        host.launch(SplashActivity.class);
        SignInActivity signIn = host.waitForScreen(SignInActivity.class);
        signIn.<android.widget.CheckBox>findViewById(R.id.cbTerm).setChecked(true);
        signIn.<EditText>findViewById(R.id.edtPassword).setText("wrong");
        send(signIn, "2025550101");
        assertEquals(host.app.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
        send(signIn, "2025550999");
        assertEquals(host.app.getString(R.string.incorrect_phone_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverUnavailableOffersRetry() {
        // Points the stored server at an address where DispatchServer is not listening. The splash
        // must then show a dialog offering to try again.
        DeviceDB.getInstance(host.app).updateServer("http://127.0.0.1:9");
        host.launch(SplashActivity.class);
        host.waitFor("the retry dialog", () -> host.latestDialog() != null);
        assertTrue(host.visibleTexts().contains("[" + host.app.getString(R.string.try_again) + "]"));
    }

    @Test
    public void launchAsksForLocationAndWarnsWhenGpsIsOff() {
        // With both location permissions denied, the launch stops on the requirements screen.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.launch(SplashActivity.class);
        host.pump();
        assertTrue(host.current() instanceof RequirementsCallback.Activity);

        // The second AppHost grants location again. Only the secure setting LOCATION_MODE_OFF
        // differs, and that must bring up the GPS warning.
        AppHost gpsOff = new AppHost();
        Settings.Secure.putInt(gpsOff.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        gpsOff.launch(SplashActivity.class);
        gpsOff.pump();
        assertTrue(gpsOff.visibleTexts(), gpsOff.visibleTexts().contains(gpsOff.app.getString(R.string.gps_not_enable)));
    }

    private void send(SignInActivity signIn, String phone) {
        // Records the toast count before sending, so the wait below ends only on a toast shown by
        // this attempt.
        int toasts = ShadowToast.shownToastCount();
        signIn.<EditText>findViewById(R.id.phone).setText(phone);
        signIn.findViewById(R.id.btn_send).performClick();
        host.pump();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("the message", () -> ShadowToast.shownToastCount() > toasts);
    }
}
