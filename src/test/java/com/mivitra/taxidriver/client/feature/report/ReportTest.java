/*
 * Drives the report screen: earnings for preset and custom date ranges, the settlement history,
 * and the booking report by payment type with paging and mailing. setUp replaces the seed's
 * tickets with 21 fresh ones, adds settlements, resets the server and leaves the report screen
 * open. setDate and day work from the test's own clock, so the pickers and the expected strings
 * agree. received() gives an empty object when an event is missing, so waitFor conditions can poll
 * it without throwing.
 */
package com.mivitra.taxidriver.client.feature.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptActivity;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private DispatchServer server;
    private AppHost host;
    private Activity main;

    /**
     * d1001 has 21 paid trips from the last minute (20 by card, one in cash) and 21 settlements;
     * the report screen is open.
     */
    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        JSONObject seed = DispatchServer.seed();
        JSONArray tickets = new JSONArray();
        JSONArray settlements = seed.getJSONArray("drivers").getJSONObject(0).getJSONArray("settlements");
        for (int i = 0; i < 21; i++) {
            // Only the last ticket, i = 20, is paid in cash; the other 20 are personal-card trips.
            boolean cash = i == 20;
            // Completion times step back one second per ticket from now, so all 21 fall within
            // today and this week. Net earnings are 20 card trips at 10 plus one cash trip at 18,
            // which makes the $218.00 the tests wait for.
            tickets.put(new JSONObject().put("userId", "d1001").put("bookId", String.valueOf(4000 + i)).put("currencyISO", "USD")
                    .put("completedTime", Instant.ofEpochMilli(System.currentTimeMillis() - i * 1000L).toString())
                    .put("paymentType", cash ? 0 : 1).put("reportType", cash ? 2 : 1).put("paidBy", cash ? "Cash" : "Personal card")
                    .put("fare", 10).put("subTotal", 10).put("tip", cash ? 0 : 2).put("total", cash ? 20 : 12).put("ridePayment", cash ? 20 : 12)
                    .put("grossEarning", 11).put("transactionFee", 0.5).put("netEarning", cash ? 18 : 10));
            // Only i from 2 to 20 adds a settlement, 19 in all; the day i + 8 runs from 10 to 28,
            // so it always has two digits.
            if (i > 1) {
                settlements.put(new JSONObject().put("paidAmount", 10).put("settledDate", "2024-05-" + (i + 8) + "T15:00:00.000Z")
                        .put("rangeFrom", "2024-05-01T04:00:00.000Z").put("rangeTo", "2024-05-08T03:59:59.000Z"));
            }
        }
        // Replaces the seed's ticket list entirely, so only these 21 tickets exist.
        seed.put("tickets", tickets);
        server.reset(seed);
        host = new AppHost();
        main = host.signIn(server, "2025550101", "secret1");
        host.waitForBanners();
        host.openDrawerItem(R.string.menuReport);
    }

    @Test
    public void earningsByPresetAndCustomRangeThenReceipts() throws Exception {
        // $218.00 is the net of all 21 trips worked out in setUp, and [21] is the trip count.
        host.waitFor("this week", () -> host.visibleTexts().contains("$218.00"));
        assertTrue(host.visibleTexts().contains("[21]"));
        String today = day(0);
        shadowOf(main).clickMenuItem(R.id.actionCalendar);
        host.pump();
        // Confirming the range chooser with positive requests today's range.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A day is sent as local bounds from 00:00:00 to 23:59:59.
        host.waitFor("today", () -> (today + " 00:00:00").equals(received("reportSettlement").optString("startDate")));
        assertEquals(today + " 23:59:59", received("reportSettlement").getString("endDate"));
        shadowOf(main).clickMenuItem(R.id.actionCalendar);
        host.pump();
        // The neutral button opens the custom range picker instead.
        host.clickDialog(DialogInterface.BUTTON_NEUTRAL);
        Dialog calendar = host.latestDialog();
        setDate(calendar, R.id.from_date_picker, -3);
        // A device shows today in both pickers; Robolectric's clock starts them in 1970.
        setDate(calendar, R.id.to_date_picker, 0);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("custom", () -> (day(-3) + " 00:00:00").equals(received("reportSettlement").optString("startDate")));
        main.findViewById(R.id.tvReceipt).performClick();
        host.waitForScreen(ReceiptActivity.class);
    }

    @Test
    public void customRangeLimits() throws Exception {
        host.waitFor("this week", () -> host.visibleTexts().contains("$218.00"));
        shadowOf(main).clickMenuItem(R.id.actionCalendar);
        host.pump();
        host.clickDialog(DialogInterface.BUTTON_NEUTRAL);
        Dialog calendar = host.latestDialog();
        // To is set two days back and from one day back, so from falls after to. The positive
        // button is then clicked directly, so the dialog's own handler decides whether it closes.
        setDate(calendar, R.id.to_date_picker, -2);
        setDate(calendar, R.id.from_date_picker, -1);
        ((AlertDialog) calendar).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertTrue(host.visibleTexts(), host.visibleTexts().contains(main.getString(R.string.error_choose_end_date)));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The error dialog is dismissed, and the range picker must still be open for a new choice.
        assertTrue("a wrong range keeps the picker open", calendar.isShowing());
        setDate(calendar, R.id.to_date_picker, 0);
        setDate(calendar, R.id.from_date_picker, -200);
        ((AlertDialog) calendar).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // From is set 200 days back, but the request must start 180 × 86,400,000 ms before now,
        // formatted as a day.
        String limit = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 180 * 86400000L));
        host.waitFor("180 days back at most", () -> (limit + " 00:00:00").equals(received("reportSettlement").optString("startDate")));
    }

    @Test
    public void settlementHistoryPagesUntilAShortPage() throws Exception {
        host.waitFor("summary", () -> host.visibleTexts().contains("$218.00"));
        main.findViewById(R.id.tvSettlement).performClick();
        SettlementActivity screen = host.waitForScreen(SettlementActivity.class);
        // The settlement total arrives together with the first page.
        host.waitFor("total", () -> host.visibleTexts().contains("$982.50"));
        ListView list = screen.findViewById(R.id.lvAllSettlement);
        // The 21 settlements load in pages of 20.
        assertEquals(20, list.getCount());
        list.setSelection(19);
        // Selecting the last row loads page 2, which holds the one remaining settlement.
        host.waitFor("page 2", () -> list.getCount() == 21);
        list.setSelection(20);
        host.pump();
        // Page 2 came back short, so selecting its row asks for nothing more: two requests in all.
        assertEquals(2, server.timesReceived("settlementHistory"));
    }

    @Test
    public void bookingReportByPaymentPagesAndMails() throws Exception {
        main.findViewById(R.id.tvBookingDetails).performClick();
        ReportActivity form = host.waitForScreen(ReportActivity.class);
        ((Spinner) form.findViewById(R.id.spnPaymentType)).setSelection(2);
        // With spinner index 2 chosen above, the report lists only the single cash ticket.
        form.findViewById(R.id.btnViewReport).performClick();
        ReportDetailActivity cash = host.waitForScreen(ReportDetailActivity.class);
        JSONObject asked = received("reportReceiptPagination");
        assertEquals("d1001", asked.getString("userId"));
        assertEquals("taxigroup", asked.getString("fleetId"));
        assertEquals(1, ((ListView) cash.findViewById(R.id.lvAllReport)).getCount());
        cash.onBackPressed();
        host.waitForScreen(ReportActivity.class);
        ((Spinner) form.findViewById(R.id.spnPaymentType)).setSelection(0);
        form.findViewById(R.id.btnViewReport).performClick();
        // The check on a new instance skips past the cash screen, which may still be current for a
        // moment.
        host.waitFor("all", () -> host.current() instanceof ReportDetailActivity && host.current() != cash);
        ReportDetailActivity all = (ReportDetailActivity) host.current();
        ListView list = all.findViewById(R.id.lvAllReport);
        assertEquals(20, list.getCount());
        list.setSelection(19);
        host.waitFor("page 2", () -> list.getCount() == 21);
        assertEquals("d1001", received("reportReceiptPagination").getString("userId"));
        list.setSelection(20);
        host.pump();
        // Three requests in all: one for the cash report and two pages for all payments; the short
        // second page stops further loading.
        assertEquals(3, server.timesReceived("reportReceiptPagination"));

        shadowOf(all).clickMenuItem(R.id.action_email);
        host.pump();
        ((EditText) host.latestDialog().findViewById(R.id.edtEmailTo)).setText("fleet.office@example.com");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("mailed", () -> all.getString(R.string.send_report_ok, "fleet.office@example.com").equals(ShadowToast.getTextOfLatestToast()));
        // type 3 marks this mail as the booking report.
        assertEquals(3, received("sendMailApp").getInt("type"));
    }

    private static void setDate(Dialog dialog, int picker, int days) {
        Calendar date = Calendar.getInstance();
        // Uses the test's clock, so the date set here is the same day the app takes as today.
        date.add(Calendar.DAY_OF_YEAR, days);
        ((DatePicker) dialog.findViewById(picker)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    private static String day(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime());
    }

    private JSONObject received(String event) {
        try {
            Object payload = server.lastReceived(event);
            // A missing event or a payload that is not an object gives an empty object, so
            // optString returns an empty string and the waitFor keeps polling.
            return payload instanceof JSONObject ? (JSONObject) payload : new JSONObject();
        } catch (Exception e) {
            // Turns a checked exception into a test failure, so callers inside lambdas need no
            // throws clause.
            throw new AssertionError(e);
        }
    }
}
