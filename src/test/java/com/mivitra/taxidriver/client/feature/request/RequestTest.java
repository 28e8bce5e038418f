/*
 * Drives the job-offer screen, RequestActivity, against DispatchServer. Each test resets the
 * server to its seed, builds a fresh AppHost, and calls offer() to sign in and have the server
 * offer a booking. It then taps the offer's buttons or pushes server events, and waits for the app
 * to reach the screen that follows. Assertions read both sides: the app's local BookDB, and the
 * server's recorded state through state() and booking(). The socket and the server run on their
 * own threads, so every check after an action goes through host.waitFor and is never asserted at
 * once.
 */
package com.mivitra.taxidriver.client.feature.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.trips.MyTripsFragment;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job offers (RequestActivity) from the dispatch stand-in: accepted, pre-booked, declined, run out. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private DispatchServer server;
    private AppHost host;

    /**
     * start() returns the running server and reset() restores the seed. Building a new AppHost
     * ends the previous test's app first, so no screen, socket or singleton carries over between
     * tests.
     */
    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        server.reset();
        host = new AppHost();
    }

    @Test
    public void acceptedOfferOpensThePickupScreen() throws Exception {
        // Booking 1001 serves as an immediate job in these tests and 1002 as a reservation, as the
        // assertions that follow show.
        RequestActivity offer = offer(new JSONObject().put("bookId", "1001"));
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[Jamie Fox]"));
        // The regex accepts two digits starting with 2, so the wait ends once the countdown text
        // shows a value in the twenties.
        host.waitFor("countdown", () -> ((TextView) offer.findViewById(R.id.tvCountDown)).getText().toString().matches("2\\d"));
        assertTrue(shadowOf(offer.getSystemService(Vibrator.class)).isVibrating());
        // lastReceived returns null until the app has sent a "received" event, so this waits for
        // that message before the accept is tapped.
        host.waitFor("received", () -> received("received") != null);
        offer.findViewById(R.id.btnAcceptJob).performClick();
        host.waitFor("pickup screen", () -> screen() instanceof PickUpFragment);
        // On the server, an immediate job accepted by this driver ends in status "booked".
        assertEquals("booked", booking("1001").getString("status"));
    }

    @Test
    public void acceptAfterTheBookingChangedWithdrawsTheOffer() throws Exception {
        RequestActivity offer = offer(new JSONObject().put("bookId", "1001"));
        // editBooking changes the request's note while the offer is still open. Accepting
        // afterwards must close the offer with the detail-changed toast and leave no local copy of
        // the booking.
        server.push("editBooking", new JSONObject("{info: {bookId: '1001', dt: {request: {note: 'Gate 5'}}}}"));
        offer.findViewById(R.id.btnAcceptJob).performClick();
        host.waitFor("offer closed", () -> screen() instanceof HomeFragment);
        assertEquals(offer.getString(R.string.accept_job_detail_changed), ShadowToast.getTextOfLatestToast());
        assertNull(BookDB.getInstance(host.app).getBooking("1001"));
    }

    @Test
    public void reservationForLaterAddsAReminderAndOpensMyTrips() throws Exception {
        // Without WRITE_CALENDAR no reminder is written, and the insert checked at the end would
        // be missing.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        RequestActivity offer = offer(new JSONObject().put("bookId", "1002"));
        offer.findViewById(R.id.btnAcceptJob).performClick();
        host.waitFor("my trips", () -> screen() instanceof MyTripsFragment);
        assertEquals("confirmed", booking("1002").getString("status"));
        // The first insert the shadow content resolver recorded must target the calendar events
        // table.
        assertEquals(CalendarContract.Events.CONTENT_URI, shadowOf(host.app.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void reservationStartingSoonOpensThePickupScreen() throws Exception {
        JSONObject seed = DispatchServer.seed();
        // Index 1 of the seed's bookings is 1002. Setting its pickUpInMinutes to 10 makes
        // acceptance open pickup with status "booked" instead of "confirmed" and My trips.
        seed.getJSONArray("bookings").getJSONObject(1).getJSONObject("server").put("pickUpInMinutes", 10);
        server.reset(seed);
        RequestActivity offer = offer(new JSONObject().put("bookId", "1002"));
        offer.findViewById(R.id.btnAcceptJob).performClick();
        host.waitFor("pickup screen", () -> screen() instanceof PickUpFragment);
        assertEquals("booked", booking("1002").getString("status"));
    }

    @Test
    public void reservationTakenByAnotherDriverIsWithdrawn() throws Exception {
        RequestActivity offer = offer(new JSONObject().put("bookId", "1002"));
        // A second offer of the same booking carries another driver's userId, which marks the
        // reservation as taken before this driver accepts.
        server.offer(new JSONObject().put("bookId", "1002").put("userId", "d1005"));
        offer.findViewById(R.id.btnAcceptJob).performClick();
        host.waitFor("message", () -> host.visibleTexts().contains(offer.getString(R.string.accept_job_by_other_driver)));
        // The offer closes to home only after the message dialog's positive button is pressed.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("offer closed", () -> screen() instanceof HomeFragment);
    }

    @Test
    public void declinedOfferGoesBackToTheServer() throws Exception {
        RequestActivity offer = offer(new JSONObject().put("bookId", "1001"));
        offer.findViewById(R.id.btnNoThanksRequest).performClick();
        host.waitFor("offer closed", () -> screen() instanceof HomeFragment);
        // Declining hands the booking back, so the server shows it as "pending" again. booking()
        // throws AssertionError, which waitFor does not catch, so the booking must already exist
        // in the server's state.
        host.waitFor("deny", () -> "pending".equals(booking("1001").optString("status")));
        assertNull(BookDB.getInstance(host.app).getBooking("1001"));
    }

    @Test
    public void offerRunsOutOfTime() throws Exception {
        // A short offerInterval lets the offer expire on its own well inside waitFor's 20-second
        // limit, with no tap at all.
        offer(new JSONObject().put("bookId", "1001").put("offerInterval", 2000));
        host.waitFor("offer closed", () -> screen() instanceof HomeFragment);
        assertNull(BookDB.getInstance(host.app).getBooking("1001"));
    }

    @Test
    public void noteUpdateShowsOnTheOffer() throws Exception {
        offer(new JSONObject().put("bookId", "1001"));
        server.push("editNoteBooking", new JSONObject().put("bookId", "1001").put("note", "Gate 5"));
        // visibleTexts wraps each text in brackets, so "[Gate 5]" matches only a view whose whole
        // text is the new note.
        host.waitFor("note", () -> host.visibleTexts().contains("[Gate 5]"));
    }

    @Test
    public void assignedJobShowsWithoutAcceptOrDecline() throws Exception {
        // An assignedJob event hands over the job outright. Both buttons stay hidden, and the app
        // still acknowledges it, which shows as a non-empty acks array in the server state.
        RequestActivity offer = offer(new JSONObject().put("bookId", "1002").put("event", "assignedJob"));
        assertFalse(offer.findViewById(R.id.btnAcceptJob).isShown());
        assertFalse(offer.findViewById(R.id.btnNoThanksRequest).isShown());
        host.waitFor("ack", () -> state().optJSONArray("acks").length() > 0);
    }

    /** Signs in the seed's first driver at a pick-up in Washington and has the stand-in offer a job. */
    private RequestActivity offer(JSONObject request) throws Exception {
        // Sign-in comes first, then the GPS fix, then the offer. waitForScreen pumps until
        // RequestActivity is on top and fails after 20 seconds.
        host.signIn(server, "2025550101", "secret1");
        host.moveTo(38.8973, -77.0063);
        server.offer(request);
        return host.waitForScreen(RequestActivity.class);
    }

    /**
     * Returns null while another activity, such as the offer, is on top. That way instanceof
     * checks inside waitFor simply stay false.
     */
    private Fragment screen() {
        return host.current() instanceof QUpMainActivity
                ? ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    /**
     * Checked exceptions from the server are rethrown as AssertionError so this can run inside a
     * BooleanSupplier. The result is null until the event has been received.
     */
    private Object received(String event) {
        try {
            return server.lastReceived(event);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONObject state() {
        try {
            // The server's reply wraps the data under "state"; only that part is returned.
            return server.state().getJSONObject("state");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Linear search over the server's bookings by bookId. An unknown id throws AssertionError
     * instead of returning null, so a missing booking fails the test at once.
     */
    private JSONObject booking(String bookId) {
        JSONArray bookings = state().optJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            if (bookId.equals(bookings.optJSONObject(i).optString("bookId"))) {
                return bookings.optJSONObject(i);
            }
        }
        throw new AssertionError("no booking " + bookId);
    }
}
