/*
 * Runs the app against a local DispatchServer and an AppHost that drives its screens, pushing one
 * socket event per test. Each test signs a driver in and has the server push an event. It then
 * waits on what the driver sees (dialog texts, toasts, notifications, screens) and on what the app
 * stored in its databases or sent back. setUp resets the server so acknowledgements and
 * connections start from the server's initial state. Helpers sign in with the reservation or the
 * banners already present, read the server's ack list, and fetch the latest notification.
 */
package com.mivitra.taxidriver.client.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.BannerDB;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.model.user.PaymentMethod;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Server events pushed on the dispatch socket outside an offer or a trip: booking changes from the
 * dispatch centre, the account, the shift, the queue, the fleet's settings and the connection.
 * Jesse Ford (2025550107) has the reservation 1007 in My trips.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketPushTest {
    /**
     * The address of reservation 1007, which the expected cancel message is built from.
     */
    private static final String LINCOLN_MEMORIAL = "2 Lincoln Memorial Cir NW, Washington";
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        // reset runs right after start so no acks, connections or driver changes carry over
        // between tests.
        server.reset();
        host = new AppHost();
    }

    @Test
    public void cancelByTheDispatchCentreIsAcknowledgedAndShown() throws Exception {
        Activity main = signInWithReservation();
        // push returns the message it sent. The payload id is what the app must acknowledge, and
        // acks() checks it below.
        String id = server.push("cancel", null).getJSONObject("payload").getString("id");
        String message = main.getString(R.string.operator_cancel_request, "1007", LINCOLN_MEMORIAL);
        // Each visible text appears in brackets in visibleTexts, so wrapping the message in
        // brackets matches a whole text rather than part of a longer one.
        host.waitFor("cancel message", () -> host.visibleTexts().contains("[" + message + "]"));
        // A cancelled booking is removed from BookDB, not just marked, so getBooking returns null.
        assertNull(BookDB.getInstance(main).getBooking("1007"));
        assertTrue(acks().contains(id));
    }

    @Test
    public void incidentEndsTheTripWithoutPayment() throws Exception {
        Activity main = signInWithReservation();
        String id = server.push("incident", null).getJSONObject("payload").getString("id");
        // An incident is shown with the no-payment receipt text. As with a cancel, the booking
        // leaves BookDB and the push is acknowledged.
        host.waitFor("incident message", () -> host.visibleTexts().contains("[" + main.getString(R.string.receipt_complete_without_payment) + "]"));
        assertNull(BookDB.getInstance(main).getBooking("1007"));
        assertTrue(acks().contains(id));
    }

    @Test
    public void editedBookingAndNoteAreKeptAndTheNotificationOpensTheBooking() throws Exception {
        QUpMainActivity main = (QUpMainActivity) signInWithReservation();
        // No body is given here, and the note asserted below is what the server's editBooking push
        // carries for 1007.
        server.push("editBooking", null);
        host.waitFor("edit message", () -> host.visibleTexts().contains("[" + main.getString(R.string.edit_booking_by_cc, "1007") + "]"));
        assertEquals("Changed by the dispatcher", BookDB.getInstance(main).getBooking("1007").getNote());
        // The dialog is confirmed first. Then the last notification's content intent is fired, and
        // the test waits for the content frame to hold PickUpFragment, which shows the intent
        // opens the booking.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        lastNotification().contentIntent.send();
        host.waitFor("the booking", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PickUpFragment);

        // Unlike editBooking, this push names the booking and the new note in its body, and only
        // the note is expected to change.
        server.push("editNoteBooking", new JSONObject().put("bookId", "1007").put("note", "Gate 5"));
        host.waitFor("note", () -> "Gate 5".equals(BookDB.getInstance(main).getBooking("1007").getNote()));
    }

    @Test
    public void destinationChangedByThePassengerIsKeptAndNotified() throws Exception {
        Activity main = signInWithReservation();
        // geo lists longitude before latitude, so -77.0048 is the longitude and 38.8899 the
        // latitude.
        server.push("updateDestinationPsg", new JSONObject().put("bookId", "1007")
                .put("destination", new JSONObject().put("address", "1 First St NE, Washington").put("geo", new JSONArray().put(-77.0048).put(38.8899))));
        // The test waits for the notification text, which comes last, and then checks that the new
        // destination address was stored.
        host.waitFor("notification", () -> main.getString(R.string.destination_changed_by_customer).equals(text(lastNotification())));
        assertEquals("1 First St NE, Washington", BookDB.getInstance(main).getBooking("1007").getDestination().getAddress());
    }

    @Test
    public void duplicatedAccountSendsTheDriverToSignIn() throws Exception {
        // Waiting for the banners first keeps them from arriving during the sign-out this push
        // triggers.
        Activity main = signInWithBanner();
        server.push("duplicatedAccount", null);
        host.waitFor("dialog", () -> host.visibleTexts().contains("[" + main.getString(R.string.duplicated_account) + "]"));
        // User data is already wiped while the dialog is showing, before the driver confirms it.
        assertFalse(UserInfoDB.getInstance(main).isHaveUserData());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitForScreen(SignInActivity.class);
    }

    @Test
    public void inactivatedDriverIsSignedOutWithAMessage() throws Exception {
        Activity main = signInWithBanner();
        // The kick-out travels as the action of a doAnything event, with the reason in its code
        // field.
        server.push("doAnything", new JSONObject().put("action", "kickOut").put("code", "inActive"));
        host.waitForScreen(SignInActivity.class);
        // The inactivated message is expected on the sign-in screen after the switch. The first
        // argument prints the visible texts if the check fails.
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[" + main.getString(R.string.user_inactivated) + "]"));
        assertFalse(UserInfoDB.getInstance(main).isHaveUserData());
    }

    @Test
    public void forceUpdateOpensTheUpdateScreenOnlyWhenTheAppIsTooOld() throws Exception {
        // This driver has no reservation, so only the pushes in this test act on the main screen.
        Activity main = host.signIn(server, "2025550101", "secret1");
        // About shows version 4.6.1007 for this build. A minimum of 4.5.2000 must not force an
        // update even though its last part is larger, so the parts are compared in order: 6 > 5
        // decides it.
        server.push("forceUpdate", new JSONObject().put("minRevSupport", "4.5.2000"));
        // Pushes arrive in order: once the shift has ended, the update check before it is done.
        server.push("endShift", null);
        // The end-shift toast proves the first forceUpdate was handled. Still being on
        // QUpMainActivity shows it was ignored.
        host.waitFor("end of shift", () -> main.getString(R.string.end_shift).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.current() instanceof QUpMainActivity);
        // 4.7.0 is above 4.6.1007 at the second part, so this push must open UpdateActivity.
        server.push("forceUpdate", new JSONObject().put("minRevSupport", "4.7.0"));
        host.waitForScreen(UpdateActivity.class);
    }

    @Test
    public void kickOutOfTheQueueAndEndOfShiftShowOnMyJob() throws Exception {
        Activity main = host.signIn(server, "2025550101", "secret1");
        // Places the device at the rank the queue list then offers as "Union Station rank".
        host.moveTo(38.8973, -77.0063);
        main.findViewById(R.id.btnStandQueue).performClick();
        host.waitFor("queue list", () -> host.visibleTexts().contains("[Union Station rank]"));
        // Confirms joining the rank in the list dialog, and the screen then shows queue position
        // 1.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("joined", () -> host.visibleTexts().contains("[Position: 1]"));
        server.push("kickOutQueue", null);
        host.waitFor("out of the queue", () -> host.visibleTexts().contains("[" + main.getString(R.string.stand_in_queue) + "]"));

        server.push("endShift", null);
        // End of shift shows the driver as not available and also leaves the end-shift toast.
        host.waitFor("booked off", () -> host.visibleTexts().contains("[" + main.getString(R.string.notAvailable) + "]"));
        assertEquals(main.getString(R.string.end_shift), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changedPaymentSettingsAreKept() throws Exception {
        Activity main = host.signIn(server, "2025550101", "secret1");
        // Cash is active and credit is not. The stored list must end up with exactly one method,
        // cash, so inactive entries are dropped.
        server.push("changeSettingPayment", new JSONObject().put("paymentClearanceHouses",
                new JSONArray().put(new JSONObject().put("type", "cash").put("isActive", true))
                        .put(new JSONObject().put("type", "credit").put("isActive", false))));
        host.waitFor("payment methods", () -> {
            List<PaymentMethod> methods = FleetInfoDB.getInstance(main).getListPaymentMethod();
            // The guard covers a list that is still null when the first polls run.
            return methods != null && methods.size() == 1 && "cash".equals(methods.get(0).getType());
        });
    }

    @Test
    public void lostConnectionShowsTheBannersAndTheAppSignsInAgain() throws Exception {
        Activity main = host.signIn(server, "2025550101", "secret1");
        // drop cuts the socket. The app must show the no-connection banner and reconnect on its
        // own, after which the server lists d1001 as connected again.
        server.drop();
        host.waitFor("no connection", () -> host.visibleTexts().contains("[" + main.getString(R.string.no_connection) + "]"));
        host.waitFor("connected", () -> host.visibleTexts().contains("[" + main.getString(R.string.connected) + "]"));
        assertEquals("d1001", server.state().getJSONArray("connected").getString(0));
    }

    /**
     * This driver has reservation 1007. Waiting until BookDB holds it means every push test starts
     * with the booking stored.
     */
    private Activity signInWithReservation() {
        Activity main = host.signIn(server, "2025550107", "secret7");
        host.waitFor("reservation fetched", () -> BookDB.getInstance(main).getBooking("1007") != null);
        return main;
    }

    /** Signs in and lets the fleet's banners arrive, so the sign-out below doesn't race with them. */
    private Activity signInWithBanner() {
        Activity main = host.signIn(server, "2025550101", "secret1");
        // When DriverActivity.isShowAdd is set, the ad image must also be on screen. Otherwise
        // banners stored in BannerDB are enough.
        host.waitFor("banners", () -> !BannerDB.getInstance(main).getBanners().isEmpty()
                && (!DriverActivity.isShowAdd || main.findViewById(R.id.imvAds) != null && main.findViewById(R.id.imvAds).isShown()));
        return main;
    }

    private String acks() throws Exception {
        // The acks come back as JSON text, so acks().contains(id) is a substring check on that
        // text.
        return server.state().getJSONObject("state").getJSONArray("acks").toString();
    }

    private Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Takes the last entry of the posted notifications, or null when none has been posted yet.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String text(Notification notification) {
        // Null-safe so waitFor can poll before any notification exists. String.valueOf turns a
        // missing text into "null", which never equals the expected string.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
