/*
 * Checks d1001's closed receipts, reached from the report screen. It covers the detail's fee
 * breakdown, emailing, printing on a hardware meter, and paging of the receipt list.
 * openReceipts() resets the server with the test's seed and signs in. It returns the receipt list
 * only after the first rows have loaded, so each test picks its seed before calling it.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import ca.galsaren.meter.BtMeterApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The closed receipts of d1001, from the report screen. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptListTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        host = new AppHost();
    }

    private ListView openReceipts(JSONObject seed) throws Exception {
        server.reset(seed);
        host.signIn(server, "2025550101", "secret1");
        host.openDrawerItem(R.string.menuReport);
        host.current().findViewById(R.id.tvReceipt).performClick();
        ListView list = host.waitForScreen(ReceiptActivity.class).findViewById(R.id.lvReceipts);
        // The list fills asynchronously, and a count above zero means the first page has arrived.
        host.waitFor("receipts", () -> list.getCount() > 0);
        return list;
    }

    @Test
    public void receiptDetailShowsFeesIsEmailedAndPrintedOnTheMeter() throws Exception {
        JSONObject seed = DispatchServer.seed();
        // hardwareMeter in the first fleet's info turns on printing through a meter.
        seed.getJSONArray("fleets").getJSONObject(0).getJSONObject("info").put("hardwareMeter", true);
        ListView list = openReceipts(seed);
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[A0902] [$28.92] [May 02, 2024 12:05 PM] "));
        // A Galsaren meter on the line.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is enabled and a hardware type is recorded on the device before
        // connectHardware is asked to connect to the address.
        DeviceDB.getInstance(host.app).addHwType(1);
        host.service().connectHardware("00:11:22:33:44:55");

        // Position 0 is the receipt listed first, A0902.
        list.performItemClick(null, 0, 0);
        ReceiptDetailActivity detail = host.waitForScreen(ReceiptDetailActivity.class);
        detail.findViewById(R.id.llSubtotal).performClick();
        host.pump();
        // The $21.00 basic fare plus the $3.00 airport surcharge gives the $24.00 subtotal.
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[Basic fare] [$21.00] [Airport surcharge] [$3.00] [Subtotal] [$24.00] "));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);

        shadowOf(detail).clickMenuItem(R.id.action_email_receipt);
        host.pump();
        ((EditText) host.latestDialog().findViewById(R.id.edtEmailTo)).setText("mo.diaz@example.com");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        String sentText = detail.getString(R.string.send_receipt_ok, "mo.diaz@example.com");
        // The confirmation toast includes the address, so matching it confirms which address the
        // mail went to.
        host.waitFor("mail sent", () -> sentText.equals(ShadowToast.getTextOfLatestToast()));
        JSONObject mail = (JSONObject) server.lastReceived("sendMailApp");
        assertEquals("A0902", mail.getString("bookId"));

        shadowOf(detail).clickMenuItem(R.id.action_printer);
        // The meter application keeps what it printed; the receipt's id and its total must both
        // appear in it.
        String printed = BtMeterApplication.getAppInstance().getPrintedText();
        assertTrue(printed, printed.contains("A0902") && printed.contains("$28.92"));
    }

    @Test
    public void scrollingToTheLastReceiptLoadsTheNextPage() throws Exception {
        JSONObject seed = DispatchServer.seed();
        JSONArray tickets = seed.getJSONArray("tickets");
        for (int day = 1; day <= 25; day++) {
            // Copying through toString gives each new ticket its own object, so put changes only
            // the copy. Ids run from A0811 to A0835, and %02d pads the day to two digits.
            tickets.put(new JSONObject(tickets.getJSONObject(0).toString()).put("bookId", "A08" + (10 + day))
                    .put("completedTime", String.format("2024-04-%02dT10:00:00.000Z", day)));
        }
        ListView list = openReceipts(seed);
        // The first request returns one page of 20 receipts, although more exist.
        assertEquals(20, list.getCount());
        list.smoothScrollToPosition(19);
        // Reaching the last row asks for the next page: 27 rows means 7 more arrived, and start 20
        // shows the request picked up right after the first page.
        host.waitFor("second page", () -> list.getCount() == 27);
        assertEquals(20, ((JSONObject) server.lastReceived("listTicketsByUserAndStatus")).getInt("start"));
    }
}
