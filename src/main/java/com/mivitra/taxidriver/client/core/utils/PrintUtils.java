/*
 * Formats a trip receipt from a ticket JSON object or, when that is null, from a Receipt, and
 * sends it to a printer. The constructor registers on the Otto bus and starts printing at once.
 * When the activity's hardware connection state is 3, it runs a socket exchange: "|RP", then "|CK"
 * after a "|PA" reply, then the receipt text after a "|WR" reply. In any other state it prints the
 * whole text through BtMessageFactory if the meter is connected. Socket text goes out as "|CP"
 * requests of at most 240 characters, two seconds apart, followed by "|CL". The bus registration
 * ends on completion, on the first reported printer error, or right after the direct print path.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import ca.galsaren.meter.BtMessageFactory;
import ca.galsaren.meter.BtMeterApplication;
import ca.galsaren.meter.enums.PrinterStatus;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.model.setting.Vehicle;
import com.mivitra.taxidriver.client.core.model.user.DriverInfo;
import com.mivitra.taxidriver.client.feature.hardwaremeter.HardwareMeterFragment;
import com.mivitra.taxidriver.client.feature.hardwaremeter.event.HardwareActionEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintUtils {

    private static final String LOG_TAG = "PrintUtil";
    /**
     * Supplies the string resources, the database contexts and the socket used by every request.
     */
    DriverActivity activity;
    /**
     * When non-null, this is the receipt source and must hold a "ticket" object and a "payment"
     * object. When null, the receipt field is read instead.
     */
    JSONObject ticketJson;
    Receipt receipt;
    /**
     * checkRequestPending and readyToPrint start true and are cleared the first time their step
     * runs. Repeated "|PA" or "|WR" events therefore do not resend "|CK" or restart the data
     * upload.
     */
    boolean checkRequestPending, readyToPrint, errorShown;
    /**
     * Set to null by unregisterBus, so later calls to it do nothing.
     */
    Bus bus;

    public PrintUtils(DriverActivity activity, JSONObject ticketJson, Receipt receipt, Bus bus) {
        this.activity = activity;
        this.ticketJson = ticketJson;
        this.receipt = receipt;
        this.bus = bus;
        // Registration must happen before onPrintClick sends "|RP", or the hardware replies could
        // arrive with no subscriber.
        bus.register(this);
        checkRequestPending = true;
        readyToPrint = true;
        errorShown = false;
        onPrintClick();
    }

    /**
     * Called from several places (direct print, each error action, the end of the chunk upload).
     * Nulling the field makes any second call a no-op instead of a second unregister.
     */
    private void unregisterBus() {
        if (bus != null) {
            bus.unregister(this);
            bus = null;
        }
    }

    /**
     * Passes every status broadcast it receives to onPrinterStatus.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPrinterStatus(intent);
        }
    };

    protected void onPrinterStatus(Intent intent) {
        // The receiver is removed before the status is handled, so only the first status broadcast
        // is acted on.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(statusReceiver);

        int printStatus = intent.getIntExtra("PRINTER_STATUS", 0);
        if (printStatus == PrinterStatus.UNAVAILABLE.getValue()) {
            Messages.showMessage(activity, R.string.print_unavailable);
        } else if (printStatus == PrinterStatus.BUSY.getValue()) {
            Messages.showMessage(activity, R.string.print_busy);
        } else if (printStatus == PrinterStatus.READY.getValue()) {
            // The printable width is 24 columns for the HW_GALSAREN_700 hardware type and 16 for
            // every other type. The print call is posted to the UI thread.
            activity.runOnUiThread(() -> BtMessageFactory.printLargeBlock(buildReceiptText(DeviceDB.getInstance(activity).getHwType() == HardwareMeterFragment.HW_GALSAREN_700 ? 24 : 16)));
        }
    }

    public void onPrintClick() {
        try {
            // State 3 selects the socket exchange, which continues asynchronously through
            // onHardwareAction. The bus is left registered so the replies can reach this object.
            if (activity.getHardwareConnectionState() == 3) {
                Messages.showProgress(activity);
                RequestEvent request = new RequestEvent("|RP", null, null);
                request.setMode(15);
                activity.callSocket(request);
            } else {
                if (BtMeterApplication.getAppInstance().isMeterConnected()) {
                    BtMessageFactory.printLargeBlock(buildReceiptText(DeviceDB.getInstance(activity).getHwType() == HardwareMeterFragment.HW_GALSAREN_700 ? 24 : 16));
                } else
                    Messages.showMessage(activity, R.string.hw_connect_failed);
                // The direct path finishes synchronously whether or not it printed, so no hardware
                // events are needed afterwards.
                unregisterBus();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * HARDWARE EVENT HANDLING
     */
    @Subscribe
    public void onHardwareAction(HardwareActionEvent event) {
        // Only the "|PA" and "|WR" actions move the print forward. The four error actions end it,
        // and "|AK" is ignored.
        Log.e(LOG_TAG, "onHardwareAction :" + event.getAction());
        switch (event.getAction()) {
            case "|PA":
                // Only an acknowledgement of the "|RP" request counts here. Any other data carried
                // by "|PA" is ignored.
                if (event.getData().equals("|RP") && checkRequestPending) {
                    checkRequestPending = false;
                    RequestEvent request = new RequestEvent("|CK", null, null);
                    request.setMode(15);
                    activity.callSocket(request);
                }
                break;
            case "|PP":
                // errorShown is shared by the four printer error actions, so at most one error
                // message is shown per print attempt.
                if (!errorShown) {
                    errorShown = true;
                    Messages.showMessage(activity, R.string.print_busy);
                    unregisterBus();
                }
                break;
            case "|PB":
                if (!errorShown) {
                    errorShown = true;
                    Messages.showMessage(activity, R.string.printer_out_of_paper);
                    unregisterBus();
                }
                break;
            case "|PX":
                if (!errorShown) {
                    errorShown = true;
                    Messages.showMessage(activity, R.string.printer_not_present);
                    unregisterBus();
                }
                break;
            case "|NB":
                if (!errorShown) {
                    errorShown = true;
                    Messages.showMessage(activity, R.string.hardware_busy);
                    unregisterBus();
                }
                break;
            case "|WR":
                // A "|WR" reply to "|CK" triggers the data upload after a 400 ms delay on a
                // Handler of the delivering thread.
                if (event.getData().equals("|CK") && readyToPrint) {
                    readyToPrint = false;
                    new Handler().postDelayed(loadDataRunnable, 400);
                }
                break;
            case "|AK":
                break;
        }
    }

    /**
     * Upload state shared by loadDataRunnable and sendChunkRunnable. chunkIndex is the number of
     * 240-character chunks already sent, and chunkCount is the total. Both stay at their default 0
     * when the text fits in one chunk, so the first run of sendChunkRunnable goes straight to the
     * close step.
     */
    int chunkIndex, chunkCount;
    String printData;
    // sends the remaining print data in chunks of 240 characters, then closes the print job
    private Runnable sendChunkRunnable = new Runnable() {
        @Override
        public void run() {
            if (chunkIndex < chunkCount) {
                String sub;
                // Example with 600 characters (chunkCount 3): the run with chunkIndex 1 sends 240
                // to 480, and the run with chunkIndex 2 finds 600 not greater than 720 and sends
                // 480 to 600. The next run sees 3 < 3 fail and closes.
                int nextChunk = (chunkIndex + 1) * 240;
                if (printData.length() > nextChunk)
                    sub = printData.substring(chunkIndex * 240, nextChunk);
                else
                    sub = printData.substring(chunkIndex * 240, printData.length());

                Log.e(LOG_TAG, "LOAD_PRINT_DATA sub2:" + sub);
                chunkIndex += 1;
                RequestEvent request = new RequestEvent("|CP" + sub, null, null);
                request.setMode(15);
                activity.callSocket(request);
                // Each chunk reschedules this runnable, giving a two-second gap between "|CP"
                // requests. The chain stops only in the else branch.
                new Handler().postDelayed(sendChunkRunnable, 2000);
            } else {
                RequestEvent request = new RequestEvent("|CL", null, null);
                request.setMode(15);
                activity.callSocket(request);
                // Closes the progress message shown when the socket exchange started, then
                // releases the bus.
                Messages.closeMessage();
                unregisterBus();
            }
        }
    };
    private Runnable loadDataRunnable = new Runnable() {
        @Override
        public void run() {
            // The socket path always uses the 16-column layout, whatever the hardware type.
            printData = buildReceiptText(16);

            if (printData.length() > 240) {
                // The length is divided as a float so that ceil rounds any partial chunk up. For
                // example, 600 / 240 = 2.5 gives 3 chunks, while 480 / 240 = 2.0 gives exactly 2.
                float dataSize = printData.length();
                float delta = dataSize / 240;
                chunkCount = (int) Math.ceil(delta);
                // Set to 1 because chunk 0 is sent immediately below, and sendChunkRunnable
                // continues from the second chunk.
                chunkIndex = 1;
                String sub = printData.substring(0, 240);
                Log.e(LOG_TAG, "LOAD_PRINT_DATA sub:" + sub);
                RequestEvent request = new RequestEvent("|CP" + sub, null, null);
                request.setMode(15);
                activity.callSocket(request);
            } else {
                Log.e(LOG_TAG, "LOAD_PRINT_DATA pri:" + printData);
                RequestEvent request = new RequestEvent("|CP" + printData, null, null);
                request.setMode(15);
                activity.callSocket(request);
            }
            new Handler().postDelayed(sendChunkRunnable, 2000);
        }
    };

    /**
     * Builds the whole receipt as one string with no newline characters. Each row is padded to a
     * whole multiple of lineLength, so rows stay aligned to the printer width. The ticket JSON
     * takes priority over the Receipt. The footer lines are appended in both cases.
     */
    private String buildReceiptText(int lineLength) {
        StringBuilder receiptStr = new StringBuilder();
        DriverInfo driverInfo = UserInfoDB.getInstance(activity).getDriverInfo();

        if (ticketJson != null) {
            try {
                // Any missing key throws JSONException, which is caught at the end of this branch.
                // The text then contains only the rows appended before the failure, followed by
                // the footer.
                JSONObject ticket = ticketJson.getJSONObject("ticket");
                String currencyISO = ticket.getString("currencyISO");
                Vehicle vehicle = OperationDB.getInstance(activity).getVehicle();
                Date currentTime = new Date();
                Calendar c = GregorianCalendar.getInstance();
                c.setTime(currentTime);

                // the header is only added when all of its fields could be read
                StringBuilder header = new StringBuilder();
                header.append(centerPad(driverInfo.getCompany().getName(), lineLength));
                header.append(centerPad(NumberUtils.getFormatPhoneNumber(FleetInfoDB.getInstance(activity).getPhone()), lineLength));
                header.append(padJoin("Cab#: ", vehicle.getPlateNumber(), lineLength));
                header.append(padJoin("DID#: ", driverInfo.getDriverLicenseNumber(), lineLength));
                header.append(padJoin("TRIP: ", ticket.getString("bookId"), lineLength));
                header.append(padJoin("Date: ", DateUtils.formatDate(ticket.getString("completedTime")), lineLength));
                header.append(centerPad(DateUtils.formatTime(ticket.getString("pickupTime"), ticket.getString("timeZoneDestination"), activity) + " -- " + DateUtils.formatTime(ticket.getString("completedTime"), ticket.getString("timeZoneDestination"), activity), lineLength));
                // fare
                header.append(padJoin("Miles: ", NumberUtils.roundNumber(ticket.getDouble("distanceTour") / 1609.344), lineLength));
                // When the tech fee is active it is added into the fare line rather than printed
                // on its own row.
                header.append(padJoin(activity.getString(R.string.fare) + ": ", NumberUtils.roundNumber(currencyISO, ticket.getBoolean("techFeeActive") ? ticket.getDouble("fare") + ticket.getDouble("techFee") : ticket.getDouble("fare")), lineLength));
                receiptStr.append(header);
                // extra
                if (ticket.getBoolean("otherFeeActive"))
                    receiptStr.append(padJoin(activity.getString(R.string.extra) + ": ", NumberUtils.roundNumber(currencyISO, ticket.getDouble("otherFees")), lineLength));
                // airport
                if (ticket.getBoolean("airportActive"))
                    receiptStr.append(padJoin(activity.getString(R.string.airport_surcharge) + ": ", NumberUtils.roundNumber(currencyISO, ticket.getDouble("airportSurcharge")), lineLength));
                // meet driver
                if (ticket.getBoolean("meetDriverActive"))
                    receiptStr.append(padJoin(activity.getString(R.string.meet_driver) + ": ", NumberUtils.roundNumber(currencyISO, ticket.getDouble("meetDriverFee")), lineLength));
                // rush hour
                if (ticket.getBoolean("rushHourActive"))
                    receiptStr.append(padJoin(activity.getString(R.string.rush_hour) + ": ", NumberUtils.roundNumber(currencyISO, ticket.getDouble("rushHour")), lineLength));
                // heavy traffic
                if (ticket.getBoolean("heavyTrafficActive"))
                    receiptStr.append(padJoin(activity.getString(R.string.heavy_traffic_surcharge) + ": ", NumberUtils.roundNumber(currencyISO, ticket.getDouble("heavyTraffic")), lineLength));
                // booking fee
                if (ticket.getString("bookFrom").equalsIgnoreCase("Partner") || ticket.getString("bookFrom").equalsIgnoreCase("mDispatcher"))
                    receiptStr.append(padJoin(activity.getString(R.string.booking_fee) + ": ", NumberUtils.roundNumber(currencyISO, ticket.getDouble("partnerCommission")), lineLength));
                // Tips
                receiptStr.append(padJoin(activity.getString(R.string.tips) + ": ", NumberUtils.roundNumber(currencyISO, ticket.getDouble("tip")), lineLength));
                // tax
                if (ticket.getBoolean("taxActive"))
                    receiptStr.append(padJoin(activity.getString(R.string.tax) + ": ", NumberUtils.roundNumber(currencyISO, ticket.getDouble("tax")), lineLength));
                // promo
                receiptStr.append(padJoin(activity.getString(R.string.promo) + ": ", NumberUtils.roundNumber(currencyISO, ticket.getDouble("promoAmount")), lineLength));

                // The separator is 24 dashes for widths above 20 and 16 dashes otherwise. padRight
                // leaves either one unchanged at its matching width of 24 or 16.
                if (lineLength > 20)
                    receiptStr.append(padRight("------------------------", lineLength));
                else
                    receiptStr.append(padRight("----------------", lineLength));

                // total
                receiptStr.append(padJoin(activity.getString(R.string.total) + ": ", NumberUtils.roundNumber(currencyISO, ticket.getDouble("total")), lineLength));

                if (lineLength > 20)
                    receiptStr.append(padRight("------------------------", lineLength));
                else
                    receiptStr.append(padRight("----------------", lineLength));
                // The "payment" object is required even when there is no approval code. The credit
                // card rows are added only for a non-empty code.
                String approvalCode = ticketJson.getJSONObject("payment").getString("approvalCode");
                if (!TextUtils.isEmpty(approvalCode))
                    receiptStr.append(padRight("Credit Card", lineLength)).append(padRight(approvalCode, lineLength));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else {
            // This branch reads the same rows from the Receipt model and has no JSONException to
            // catch. Unlike the JSON branch, it also prints the booking fee when
            // isBookingFeeActive is true.
            String currencyISO = receipt.getCurrencyISO();
            Vehicle vehicle = OperationDB.getInstance(activity).getVehicle();

            receiptStr.append(centerPad(driverInfo.getCompany().getName(), lineLength));
            receiptStr.append(centerPad(NumberUtils.getFormatPhoneNumber(FleetInfoDB.getInstance(activity).getPhone()), lineLength));
            receiptStr.append(padJoin("Cab#: ", vehicle.getPlateNumber(), lineLength));
            receiptStr.append(padJoin("DID#: ", driverInfo.getDriverLicenseNumber(), lineLength));
            receiptStr.append(padJoin("TRIP: ", receipt.getBookId(), lineLength));
            receiptStr.append(padJoin("Date: ", DateUtils.formatDate(receipt.getCompletedTime()), lineLength));
            receiptStr.append(centerPad(DateUtils.formatTime(receipt.getPickupTime(), receipt.getTimeZoneDestination(), activity) + " -- " + DateUtils.formatTime(receipt.getCompletedTime(), receipt.getTimeZoneDestination(), activity), lineLength));
            // fare
            receiptStr.append(padJoin("Miles: ", NumberUtils.roundNumber(receipt.getDistanceTour() / 1609.344), lineLength));
            receiptStr.append(padJoin(activity.getString(R.string.fare) + ": ", NumberUtils.roundNumber(currencyISO, receipt.isTechFeeActive() ? receipt.getFare() + receipt.getTechFee() : receipt.getFare()), lineLength));
            // extra
            if (receipt.isOtherFeeActive())
                receiptStr.append(padJoin(activity.getString(R.string.extra) + ": ", NumberUtils.roundNumber(currencyISO, receipt.getOtherFees()), lineLength));
            // airport
            if (receipt.isAirportActive())
                receiptStr.append(padJoin(activity.getString(R.string.airport_surcharge) + ": ", NumberUtils.roundNumber(currencyISO, receipt.getAirportSurcharge()), lineLength));
            // meet driver
            if (receipt.isMeetDriverActive())
                receiptStr.append(padJoin(activity.getString(R.string.meet_driver) + ": ", NumberUtils.roundNumber(currencyISO, receipt.getMeetDriverFee()), lineLength));
            // rush hour
            if (receipt.isRushHourActive())
                receiptStr.append(padJoin(activity.getString(R.string.rush_hour) + ": ", NumberUtils.roundNumber(currencyISO, receipt.getRushHour()), lineLength));
            // heavy traffic
            if (receipt.isHeavyTrafficActive())
                receiptStr.append(padJoin(activity.getString(R.string.heavy_traffic_surcharge) + ": ", NumberUtils.roundNumber(currencyISO, receipt.getHeavyTraffic()), lineLength));
            // booking fee
            if (receipt.isBookingFeeActive() || receipt.getBookFrom().equalsIgnoreCase("Partner") || receipt.getBookFrom().equalsIgnoreCase("mDispatcher"))
                receiptStr.append(padJoin(activity.getString(R.string.booking_fee) + ": ", NumberUtils.roundNumber(currencyISO, receipt.getPartnerCommission()), lineLength));
            // Tips
            receiptStr.append(padJoin(activity.getString(R.string.tips) + ": ", NumberUtils.roundNumber(currencyISO, receipt.getTip()), lineLength));
            // tax
            if (receipt.isTaxActive())
                receiptStr.append(padJoin(activity.getString(R.string.tax) + ": ", NumberUtils.roundNumber(currencyISO, receipt.getTax()), lineLength));
            receiptStr.append(padJoin(activity.getString(R.string.promo) + ": ", NumberUtils.roundNumber(currencyISO, receipt.getPromoAmount()), lineLength));

            if (lineLength > 20)
                receiptStr.append(padRight("------------------------", lineLength));
            else
                receiptStr.append(padRight("----------------", lineLength));

            // total
            receiptStr.append(padJoin(activity.getString(R.string.total) + ": ", NumberUtils.roundNumber(currencyISO, receipt.getTotal()), lineLength));

            if (lineLength > 20)
                receiptStr.append(padRight("------------------------", lineLength));
            else
                receiptStr.append(padRight("----------------", lineLength));
            String approvalCode = receipt.getApprovalCode();
            if (!TextUtils.isEmpty(approvalCode))
                receiptStr.append(padRight("Credit Card", lineLength)).append(padRight(approvalCode, lineLength));
        }

        // Wide receipts center the two footer lines. Narrow ones pad them on the right, so they
        // print left-aligned.
        if (lineLength > 20)
            receiptStr.append(centerPad(activity.getString(R.string.for_compliments_or_concerns), lineLength))
                    .append(centerPad(activity.getString(R.string.please_call), lineLength));
        else
            receiptStr.append(padRight(activity.getString(R.string.for_compliments_or_concerns), lineLength))
                    .append(padRight(activity.getString(R.string.please_call), lineLength));
        receiptStr.append(centerPad("(555)555-0100", lineLength));

        return receiptStr.toString();
    }

    /**
     * Appends spaces until the length reaches the next multiple of alignLength. For example,
     * "Credit Card" (11) at width 16 gets 5 spaces. A string already at a multiple is returned
     * unchanged, and null becomes an empty string.
     */
    String padRight(String mainStr, int alignLength) {
        if (mainStr == null) return "";
        int length = mainStr.length();
        int modValue = length % alignLength;

        if (modValue != 0) {
            int diff = alignLength - modValue;
            for (int i = 0; i < diff; i++) {
                mainStr = mainStr.concat(" ");
            }
        }
        return mainStr;
    }

    /**
     * Inserts spaces between the label and the value so the value ends at the right edge of a row.
     * For example, "Cab#: " (6) plus "1234" (4) at width 16 gets 6 spaces. A 20-character pair
     * gets 12 spaces and fills two rows. If either part is null, the whole row is dropped.
     */
    String padJoin(String leftStr, String rightStr, int alignLength) {
        if (leftStr == null || rightStr == null) return "";
        int length = leftStr.length() + rightStr.length();
        int modValue = length % alignLength;

        if (modValue != 0) {
            int diff = alignLength - modValue;
            for (int i = 0; i < diff; i++) {
                leftStr = leftStr.concat(" ");
            }
        }
        return leftStr + rightStr;
    }

    /**
     * Pads to the next multiple of alignLength, alternating sides and starting on the left, so the
     * left side gets any odd extra space. For example, "ABC" at width 16 needs 13 spaces: 7 go
     * before it and 6 after.
     */
    String centerPad(String mainStr, int alignLength) {
        if (mainStr == null) return "";
        int length = mainStr.length();
        int modValue = length % alignLength;

        if (modValue != 0) {
            int diff = alignLength - modValue;
            for (int i = 0; i < diff; i++) {
                if (i % 2 == 0)
                    mainStr = " ".concat(mainStr);
                else
                    mainStr = mainStr.concat(" ");
            }
        }
        return mainStr;
    }
}
