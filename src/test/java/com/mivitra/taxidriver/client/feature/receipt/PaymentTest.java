/*
 * Pays d1005's pending receipt in each way the receipt offers: cash, direct billing, a card typed
 * by hand and a swiped card. It checks the screens that follow and the complete request the server
 * gets. Every test must call open() first: it resets the server, sometimes to an altered seed,
 * signs in and waits for the receipt fragment. pay() confirms a payment button's dialog. sent()
 * and waitForDialog() read what reached the server and what the user sees. swiped() and frame()
 * build the raw bytes handed to the reader's swipe call.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.drop.NavigationActivity;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import IDTech.MSR.uniMag.uniMagReader;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Paying the pending receipt of d1005, whose trip 1005 the seed has dropped off: the app fetches
 * its receipt ("ticketDetail") at sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private DispatchServer server;
    private AppHost host;
    private QUpMainActivity main;

    /**
     * Only starts the server and the host; the seed varies per test, so the reset and sign-in are
     * left to open().
     */
    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        host = new AppHost();
    }

    private void open(JSONObject seed) throws Exception {
        // A null seed means the default data; tests that need a fleet flag or a corporate booking
        // pass a modified DispatchServer.seed().
        server.reset(seed != null ? seed : DispatchServer.seed());
        main = (QUpMainActivity) host.signIn(server, "2025550105", "secret5");
        // Waits until content_frame holds the receipt fragment, so no test acts before the pending
        // receipt is on screen.
        host.waitFor("pending receipt", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PendingReceiptFragment);
    }

    private void pay(int button) {
        // Every payment button asks for confirmation first; only the positive button sends the
        // payment.
        main.findViewById(button).performClick();
        host.pump();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private void type(View screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
        // Pumps after each edit, so any work queued by the change runs before the next step reads
        // the screen.
        host.pump();
    }

    private String text(int id) {
        // Reads from host.current(), which is InputCCActivity during the card tests and not main.
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    private JSONObject sent(String event) throws Exception {
        return (JSONObject) server.lastReceived(event);
    }

    private void waitForDialog(String text) {
        // Requires an open dialog as well as the text, since the text alone could match a view
        // outside any dialog.
        host.waitFor(text, () -> host.latestDialog() != null && host.visibleTexts().contains(text));
    }

    @Test
    public void cashPaymentShowsThePaidReceiptThenSignatureAndMainScreen() throws Exception {
        open(null);
        // The receipt shows the total first, then the four payment choices in this order.
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[Total] [$10.31] [Stored card] [Fleet card] [Cash] [Enter card] "));
        pay(R.id.btnCash);
        PaymentCompletedActivity done = host.waitForScreen(PaymentCompletedActivity.class);
        JSONObject sent = sent("complete");
        // Cash sends paymentType 0; the other tests expect 6 for direct billing, 2 for a typed
        // card and 4 for a swipe.
        assertEquals(0, sent.getInt("paymentType"));
        assertEquals("1005", sent.getString("bookId"));
        assertEquals(10.31, sent.getDouble("total"), 0.001);
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[Booking ID: 1005] [Completed - cash] [$10.31] "));

        // The signature is saved on its own screen and leads back to the completed screen with no
        // dialog left open.
        done.findViewById(R.id.btnCompletedSignature).performClick();
        host.waitForScreen(SignatureActivity.class).findViewById(R.id.btnSave).performClick();
        host.waitForScreen(PaymentCompletedActivity.class);
        assertEquals("1005", sent("addSignature").getString("bookId"));
        assertNull(host.latestDialog());
        done.findViewById(R.id.btnCompletedDone).performClick();
        host.waitForScreen(QUpMainActivity.class);
        // Done returns to main, whose first text shows the driver available again.
        assertTrue(host.visibleTexts(), host.visibleTexts().startsWith("[Available]"));
    }

    @Test
    public void zeroFareIsRefusedAndAnEditedFareIsRaisedToTheMinimum() throws Exception {
        open(null);
        View screen = main.findViewById(R.id.content_frame);
        type(screen, R.id.editBasicFare, "0");
        pay(R.id.btnCash);
        // A zero total is refused on the device with a toast, and no complete request is sent.
        assertEquals(main.getString(R.string.error_total_less_than), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastReceived("complete"));

        // Typed as minor units: $5.00 fare and $3.00 tip; the heavy-traffic surcharge ($2.00) is
        // ticked in the surcharge dialog, so the subtotal $7.00 is raised to the $8.00 minimum.
        type(screen, R.id.editBasicFare, "500");
        type(screen, R.id.editTip, "300");
        // This icon opens the surcharge dialog for the subtotal.
        main.findViewById(R.id.imEdiSubTotal).performClick();
        host.pump();
        ((CheckBox) host.latestDialog().findViewById(R.id.chbHeavyTraffic)).setChecked(true);
        // Positive applies the ticked surcharge, and the subtotal is recomputed at once.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("$8.00", text(R.id.tvSubTotal));
        // The minimum marker shows because the $8.00 comes from the minimum and not from the sum
        // of the parts.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvSubTotalMinimum).getVisibility());
        pay(R.id.btnCash);
        host.waitForScreen(PaymentCompletedActivity.class);
        JSONObject sent = sent("complete");
        // The server gets major units: the typed 500 and 300 arrive as 5 and 3, and isMinimum 1
        // reports the raised subtotal.
        assertEquals(5, sent.getDouble("fare"), 0.001);
        assertEquals(3, sent.getDouble("tip"), 0.001);
        assertEquals(2, sent.getDouble("heavyTraffic"), 0.001);
        assertEquals(8, sent.getDouble("subTotal"), 0.001);
        assertEquals(1, sent.getInt("isMinimum"));
    }

    @Test
    public void paymentResultCodesDecideTheNextStep() throws Exception {
        // 1005 as a corporate booking, which the fleet may bill directly.
        JSONObject seed = DispatchServer.seed();
        // Index 3 of the seed's bookings is trip 1005, and adding corporateInfo makes it a
        // corporate booking.
        seed.getJSONArray("bookings").getJSONObject(3).put("corporateInfo", new JSONObject().put("corporateId", "corp-1"));
        open(seed);
        // 451: the prepaid balance is short, so the fleet's methods are offered.
        server.push("completeResult", new JSONObject("{\"returnCode\":451,\"response\":{\"message\":\"\"}}"));
        // Each completeResult is pushed without any payment button being pressed, so each block
        // tests how one return code alone is handled.
        waitForDialog(main.getString(R.string.pre_paid_not_enough));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // After 451, direct billing stays hidden and cash is still offered.
        assertEquals(View.GONE, main.findViewById(R.id.btnDirectBilling).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnCash).getVisibility());
        // Any other code: ErrorCode's text and the server's message.
        server.push("completeResult", new JSONObject("{\"returnCode\":403,\"response\":{\"message\":\"No terminal\"}}"));
        // Shown as one view: ErrorCode's text for 403, then the server's message in parentheses.
        waitForDialog("[" + main.getString(R.string.error_code_403) + " (No terminal)]");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // 450: the corporate prepaid balance is short, so only direct billing is left, and it pays.
        server.push("completeResult", new JSONObject("{\"returnCode\":450,\"response\":{\"message\":\"\"}}"));
        waitForDialog(main.getString(R.string.pre_paid_not_enough));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // After 450 the buttons are reversed: cash hidden and direct billing shown, and paying by
        // it sends paymentType 6.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnDirectBilling).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnCash).getVisibility());
        pay(R.id.btnDirectBilling);
        host.waitForScreen(PaymentCompletedActivity.class);
        assertEquals(6, sent("complete").getInt("paymentType"));
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[" + main.getString(R.string.completed_direct) + "]"));
    }

    @Test
    public void trackLogPopupOpensTheTripMap() throws Exception {
        open(null);
        // The no-show action opens a popup window rather than a dialog, so the popup is fetched
        // from the shadow application.
        main.findViewById(R.id.actionNoShow).performClick();
        host.pump();
        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.btnTrackLog).performClick();
        host.waitForScreen(NavigationActivity.class);
    }

    @Test
    public void cardTypedByHandIsPaidAfterADecline() throws Exception {
        JSONObject seed = DispatchServer.seed();
        // askZipCode on the first fleet makes the zip code mandatory for a typed card.
        seed.getJSONArray("fleets").getJSONObject(0).put("askZipCode", true);
        open(seed);
        main.findViewById(R.id.btnInput).performClick();
        InputCCActivity input = host.waitForScreen(InputCCActivity.class);
        View screen = input.getWindow().getDecorView();
        type(screen, R.id.edtCardNumber, "4242424242424242");
        // Expiry is entered as MMYY; 0120 is refused, and the refusal shows code 401's text with
        // the message "Card has expired".
        type(screen, R.id.edtCardExpiry, "0120");
        type(screen, R.id.edtCardCvv, "123");
        input.findViewById(R.id.btnPayCard).performClick();
        host.pump();
        // The fleet asks for the zip code.
        assertEquals(input.getString(R.string.input_card_info), ShadowToast.getTextOfLatestToast());
        // The first Pay press had number, expiry and CVV but no zip, hence the input_card_info
        // toast; the zip is now filled in.
        type(screen, R.id.edtZipCode, "20036");
        input.findViewById(R.id.btnPayCard).performClick();
        waitForDialog(input.getString(R.string.error_code_401) + " (Card has expired)");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);

        // Only the expiry changes; number, CVV and zip stay filled from before.
        type(screen, R.id.edtCardExpiry, "1230");
        input.findViewById(R.id.btnPayCard).performClick();
        host.waitForScreen(PaymentCompletedActivity.class);
        JSONObject sent = sent("complete");
        assertEquals(2, sent.getInt("paymentType"));
        assertEquals("4242424242424242", sent.getString("cardNumber"));
        assertEquals("1230", sent.getString("expiredDate"));
        assertEquals("123", sent.getString("cvv"));
        assertEquals("20036", sent.getString("zipCode"));
    }

    @Test
    public void swipedCardIsPaidWithItsTrackDataAndABadSwipeIsNot() throws Exception {
        open(null);
        main.findViewById(R.id.btnInput).performClick();
        InputCCActivity input = host.waitForScreen(InputCCActivity.class);
        View swipe = input.findViewById(R.id.btnSwipeCard);
        // The swipe button is enabled only once the reader is connected, so the test waits for
        // that before clicking.
        host.waitFor("reader connected", swipe::isEnabled);
        // The clear track's number fails the Luhn check.
        swipe.performClick();
        // swipe returns true when it accepts the bytes. The form is filled from the masked track:
        // 4242424242424241 shows as 4242********4241, and the track's 3012 shows as 1230.
        assertTrue(uniMagReader.swipe(swiped("4242424242424241")));
        host.pump();
        assertEquals("4242********4241", text(R.id.edtCardNumber));
        assertEquals("1230", text(R.id.edtCardExpiry));
        input.findViewById(R.id.btnPayCard).performClick();
        // The bad number is not refused at the swipe; it is reported through the 401 dialog only
        // after Pay is pressed.
        waitForDialog(input.getString(R.string.error_code_401) + " (Card number is not valid)");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);

        // The reader could not read track 1.
        swipe.performClick();
        // A read-error marker and no clear track: both fields end empty, and the swipe button
        // stays enabled for another try.
        assertTrue(uniMagReader.swipe(frame("%E?", "")));
        host.pump();
        assertEquals("", text(R.id.edtCardNumber));
        assertEquals("", text(R.id.edtCardExpiry));
        assertTrue(swipe.isEnabled());

        // A name without the slash before the first name still gives the number.
        swipe.performClick();
        // Only a masked track is given, and its name field has no slash, yet the number is still
        // taken from it.
        assertTrue(uniMagReader.swipe(frame("%*4242********4242^ANA CRUZ^3012*********?", "")));
        host.pump();
        assertEquals("4242********4242", text(R.id.edtCardNumber));

        swipe.performClick();
        // A valid swipe replaces the earlier fields; the payment carries track data and, unlike
        // the typed card, no CVV.
        assertTrue(uniMagReader.swipe(swiped("4242424242424242")));
        host.pump();
        input.findViewById(R.id.btnPayCard).performClick();
        host.waitForScreen(PaymentCompletedActivity.class);
        JSONObject sent = sent("complete");
        assertEquals(4, sent.getInt("paymentType"));
        assertTrue(sent.getString("trackData"), sent.getString("trackData").startsWith("Shuttle:MagSwipe:02"));
        assertFalse(sent.has("cvv"));
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[" + main.getString(R.string.completed_personal) + "]"));
    }

    /** A swipe of the card with this number, by the reader stand-in's convention. */
    private static byte[] swiped(String pan) {
        // Keeps only the first four and last four digits: for 4242424242424242, substring(0, 4)
        // and substring(12) give 4242********4242. The clear track carries the full number with
        // the same name and 3012 expiry.
        return frame("%*" + pan.substring(0, 4) + "********" + pan.substring(12) + "^CRUZ/ANA^3012*********?",
                "%B" + pan + "^CRUZ/ANA^3012101?");
    }

    /**
     * A uniMag swipe in IDTech's framed format: STX, lengths, the masked track 1 from byte 10, and
     * after it the clear track 1, as the reader stand-in carries it.
     */
    private static byte[] frame(String masked, String clear) {
        // US-ASCII gives one byte per character, so the lengths below count characters.
        byte[] track = masked.getBytes(StandardCharsets.US_ASCII);
        byte[] rest = clear.getBytes(StandardCharsets.US_ASCII);
        // Ten header bytes, then the masked track, then the clear track; header bytes other than 0
        // and 5 stay zero.
        byte[] packet = new byte[10 + track.length + rest.length];
        packet[0] = 0x02;
        // Byte 5 holds the masked track's length, which tells where the masked track ends and the
        // clear track begins.
        packet[5] = (byte) track.length;
        System.arraycopy(track, 0, packet, 10, track.length);
        System.arraycopy(rest, 0, packet, 10 + track.length, rest.length);
        return packet;
    }
}
