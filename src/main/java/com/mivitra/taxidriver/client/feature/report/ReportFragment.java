/*
 * Shows a driver's earnings summary for a date range and links to bookings, receipts and
 * settlement history. When its view is created it requests this week's report over the socket and
 * shows or hides the settlement, transaction-fee and cash rows based on FleetInfoDB settings. The
 * calendar menu opens a dialog where a preset or custom range becomes "yyyy-MM-dd HH:mm:ss" start
 * and end strings for requestReport. Replies come back through onSocketResponse, keyed by the
 * event name given to RequestEvent, and are handled on the activity thread. Report data fills the
 * summary TextViews, and a non-empty settlement history opens SettlementActivity.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.model.user.PaymentMethod;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportFragment extends DriverFragment {
    /**
     * Selects which branch the dialog's Set button takes: true once Custom has been pressed, false
     * for the preset list; it is reset when the dialog opens, on Cancel and after a custom request
     * is sent.
     */
    boolean customRangeSelected = false;
    @InjectView(R.id.tvWhatDate)
    TextView tvWhatDate;
    @InjectView(R.id.tvTotalNetEarnings)
    TextView tvTotalNetEarnings;
    @InjectView(R.id.tvTotalRides)
    TextView tvTotalRides;
    @InjectView(R.id.tvTotalRidesPayment)
    TextView tvTotalRidesPayment;
    @InjectView(R.id.tvTotalTips)
    TextView tvTotalTips;
    @InjectView(R.id.tvGrossEarnings)
    TextView tvGrossEarnings;
    @InjectView(R.id.tvCashReceived)
    TextView tvCashReceived;
    @InjectView(R.id.tvTransactionFee)
    TextView tvTransactionFee;
    @InjectView(R.id.tvNetEarningsBottom)
    TextView tvNetEarningsBottom;
    @InjectView(R.id.viewAboveSettlement)
    View viewAboveSettlement;
    @InjectView(R.id.tvSettlement)
    TextView tvSettlement;
    @InjectView(R.id.llTransactionFee)
    LinearLayout llTransactionFee;
    @InjectView(R.id.llCashReceive)
    LinearLayout llCashReceive;

    @Override
    protected int getLayoutId() {
        return R.layout.report_new_activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        setTitleRes(R.string.menuReport);
        // The first report always covers Monday of the current week through today, before the user
        // picks anything.
        String[] thisWeekRange = getThisWeekRange();
        requestReport(thisWeekRange[0], thisWeekRange[1]);
        FragmentActivity activity = getActivity();

        // Both the divider and the settlement link are toggled together so a hidden link does not
        // leave a stray separator.
        if (FleetInfoDB.getInstance(activity).isShowSettlementHistory()) {
            viewAboveSettlement.setVisibility(View.VISIBLE);
            tvSettlement.setVisibility(View.VISIBLE);
        } else {
            viewAboveSettlement.setVisibility(View.GONE);
            tvSettlement.setVisibility(View.GONE);
        }

        if (FleetInfoDB.getInstance(activity).isShowTransactionFee()) {
            llTransactionFee.setVisibility(View.VISIBLE);
        } else {
            llTransactionFee.setVisibility(View.GONE);
        }

        // Runs after the fee row so every optional row is settled from FleetInfoDB before the
        // report reply arrives.
        updateCashReceiveVisibility();
    }

    /**
     * The cash row is shown only when a "cash" payment method exists and is active; a null lookup
     * counts as no cash method.
     */
    private void updateCashReceiveVisibility() {
        PaymentMethod cashMethod = FleetInfoDB.getInstance(getActivity()).getPaymentMethods("cash");
        if ((cashMethod != null) && cashMethod.isActive()) {
            llCashReceive.setVisibility(View.VISIBLE);
        } else {
            llCashReceive.setVisibility(View.GONE);
        }
    }

    /**
     * Both bounds use the same current date, giving for example "D 00:00:00" and "D 23:59:59" for
     * today's date D.
     */
    private String[] getTodayRange() {
        Calendar calendar = Calendar.getInstance(new Locale("vi", "VN"));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return new String[]{String.format("%s 00:00:00", simpleDateFormat.format(calendar.getTime())), String.format("%s 23:59:59", simpleDateFormat.format(calendar.getTime()))};
    }

    /**
     * The end is formatted before the calendar is moved, so it stays today at 23:59:59 while the
     * start becomes Monday of the same week.
     */
    private String[] getThisWeekRange() {
        Calendar calendar = Calendar.getInstance(new Locale("vi", "VN"));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String end = String.format("%s 23:59:59", simpleDateFormat.format(calendar.getTime()));
        // The calendar's locale decides which week this Monday falls in; for example, if today is
        // a Wednesday the start moves back two days.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return new String[]{String.format("%s 00:00:00", simpleDateFormat.format(calendar.getTime())), end};
    }

    /**
     * Steps back from this week's Monday: one day gives last week's Sunday as the end, then six
     * more days give last week's Monday as the start, a seven-day span.
     */
    private String[] getLastWeekRange() {
        Calendar calendar = Calendar.getInstance(new Locale("vi", "VN"));
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        String end = String.format("%s 23:59:59", simpleDateFormat.format(calendar.getTime()));
        calendar.add(Calendar.DAY_OF_YEAR, -6);
        return new String[]{String.format("%s 00:00:00", simpleDateFormat.format(calendar.getTime())), end};
    }

    /**
     * The time of day is literal text in the pattern, so the end is today at 23:59:59 and the
     * start is the 1st of this month at 00:00:00.
     */
    private String[] getThisMonthRange() {
        Calendar calendar = Calendar.getInstance(new Locale("vi", "VN"));
        String end = new SimpleDateFormat("yyyy-MM-dd 23:59:59", Locale.getDefault()).format(calendar.getTime());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return new String[]{new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.getDefault()).format(calendar.getTime()), end};
    }

    private String[] getLastMonthRange() {
        Calendar calendar = Calendar.getInstance(new Locale("vi", "VN"));
        // The month is stepped back before the day is set to 1, so the start always lands on the
        // first day of the previous month even if today's day number does not exist there.
        calendar.add(Calendar.MONTH, -1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        String start = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.getDefault()).format(calendar.getTime());
        // getActualMaximum picks the real length of that month, for example 28 or 29 for February
        // and 30 or 31 otherwise, so the end is its last day at 23:59:59.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new String[]{start, new SimpleDateFormat("yyyy-MM-dd 23:59:59", Locale.getDefault()).format(calendar.getTime())};
    }

    /**
     * The "reportSettlement" event name must match the case in onSocketResponse, which routes the
     * reply to handleReportResponse.
     */
    private void requestReport(String fromDate, String toDate) {
        JSONObject jsonGetReport = ServiceUtils.getJSONGetReport(fromDate, toDate);
        callSocket(new RequestEvent(jsonGetReport, "reportSettlement", this));
    }

    @OnClick(R.id.tvBookingDetails)
    void onBookingDetailsClick() {
        openActivity(ReportActivity.class);
    }

    @OnClick(R.id.tvReceipt)
    void onReceiptClick() {
        openActivity(ReceiptActivity.class);
    }

    @OnClick(R.id.tvSettlement)
    void onSettlementClick() {
        // The progress dialog opened here is closed by handleSettlementResponse when the reply
        // arrives.
        Messages.showProgress(getActivity());
        // Requests the first page of settlement history: skip 0, up to 20 entries.
        getListSettlement(0, 20);
    }

    public void getListSettlement(int skip, int limit) {
        JSONObject jsonGetListSettlement = ServiceUtils.getJSONGetListSettlement(skip, limit);
        // "settlementHistory" is the key onSocketResponse uses to send the reply to
        // handleSettlementResponse.
        callSocket(new RequestEvent(jsonGetListSettlement, "settlementHistory", this));
    }

    @Override
    public void onSocketResponse(String event, Object datas) {
        // Replies with any other event name are ignored.
        switch (event) {
            case "reportSettlement":
                handleReportResponse(datas);
                break;
            case "settlementHistory":
                handleSettlementResponse(datas);
                break;
        }
    }

    private void handleReportResponse(Object datas) {
        // The reply is parsed and shown inside runOnActivityThread because it updates views and
        // toasts.
        runOnActivityThread(() -> {
            JSONObject json = (JSONObject) datas;
            try {
                // Only returnCode 200 fills the summary; any other code shows a connection-error
                // toast, and malformed JSON is only logged.
                if (200 == json.getInt("returnCode")) {
                    JSONObject report = json.getJSONObject("response");
                    showReportSummary(report);
                } else {
                    Activity activity = getActivity();
                    String message = getString(R.string.error_connection);
                    Messages.showToast(activity, message, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void showReportSummary(JSONObject summaryObject) {
        try {
            String userCurrency = FleetInfoDB.getInstance(getActivity()).getCurrencyISO();
            // Each missing key defaults to zero, so a partial response still fills every view,
            // with absent amounts shown as 0.
            double totalNetEarnings = !summaryObject.has("netEarning") ? 0.0d : summaryObject.getDouble("netEarning");
            int totalRides = !summaryObject.has("totalRides") ? 0 : summaryObject.getInt("totalRides");
            double totalPayments = !summaryObject.has("ridePayments") ? 0.0d : summaryObject.getDouble("ridePayments");
            double tips = !summaryObject.has("tip") ? 0.0d : summaryObject.getDouble("tip");
            double grossEarnings = !summaryObject.has("grossEarning") ? 0.0d : summaryObject.getDouble("grossEarning");
            double cashReceived = !summaryObject.has("totalCash") ? 0.0d : summaryObject.getDouble("totalCash");
            double transactionFee = !summaryObject.has("transactionFee") ? 0.0d : summaryObject.getDouble("transactionFee");

            // Amounts are rounded for the fleet's currency code before display; the ride count is
            // shown as-is.
            tvTotalNetEarnings.setText(String.valueOf(NumberUtils.roundNumber(userCurrency, totalNetEarnings)));
            tvTotalRides.setText(String.valueOf(totalRides));
            tvTotalRidesPayment.setText(String.valueOf(NumberUtils.roundNumber(userCurrency, totalPayments)));
            tvTotalTips.setText(String.valueOf(NumberUtils.roundNumber(userCurrency, tips)));
            tvGrossEarnings.setText(String.valueOf(NumberUtils.roundNumber(userCurrency, grossEarnings)));
            tvCashReceived.setText(String.valueOf(NumberUtils.roundNumber(userCurrency, cashReceived)));
            tvTransactionFee.setText(String.valueOf(NumberUtils.roundNumber(userCurrency, transactionFee)));
            // Net earnings are shown twice, in the header and again at the bottom of the
            // breakdown.
            tvNetEarningsBottom.setText(String.valueOf(NumberUtils.roundNumber(userCurrency, totalNetEarnings)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleSettlementResponse(Object datas) {
        // Closes the progress dialog from onSettlementClick before parsing, so it is dismissed
        // even when the reply is an error or fails to parse.
        Messages.closeMessage();
        runOnActivityThread(() -> {
            JSONObject json = (JSONObject) datas;
            try {
                if (200 == json.getInt("returnCode")) {
                    JSONObject response = json.getJSONObject("response");
                    // An empty settlement array shows a "no result" toast instead of opening an
                    // empty screen.
                    if (response.getJSONArray("settlement").length() > 0) {
                        android.content.Intent intent = new Intent(getActivity(), SettlementActivity.class);
                        // CLEAR_TOP reuses an existing SettlementActivity on the task rather than
                        // stacking another one.
                        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The whole response object is passed as a JSON string under "model" for
                        // SettlementActivity to parse.
                        intent.putExtra("model", response.toString());
                        startActivity(intent);
                    } else {
                        Messages.showToast(getActivity(), this.getString(R.string.no_result_found), false);
                    }
                } else {
                    Activity activity = getActivity();
                    String message = getString(R.string.error_connection);
                    Messages.showToast(activity, message, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_calendar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionCalendar) {
            showCalendar();
        }
        // Returns true for every item, so all menu selections are treated as handled here.
        return true;
    }

    public void showCalendar() {
        // Each opening starts in preset mode, even if a previous dialog was left in custom mode.
        customRangeSelected = false;
        Activity activity = getActivity();
        AlertDialog.Builder builder = Messages.getBuilder(activity);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_calendar_picker, null, false);
        builder.setView(dialogLayout);
        NumberPicker numberPickerFilter = (NumberPicker) dialogLayout.findViewById(R.id.number_picker);
        DatePicker fromDatePicker = (DatePicker) dialogLayout.findViewById(R.id.from_date_picker);
        DatePicker toDatePicker = (DatePicker) dialogLayout.findViewById(R.id.to_date_picker);
        String[] dateRangeOptions = {getResources().getString(R.string.today),
                                     getResources().getString(R.string.this_week),
                                     getResources().getString(R.string.last_week),
                                     getResources().getString(R.string.this_month),
                                     getResources().getString(R.string.last_month)};
        numberPickerFilter.setMinValue(0);
        numberPickerFilter.setMaxValue(dateRangeOptions.length - 1);
        // The earliest selectable start date is 15552000000 ms (180 days) before now; the end
        // picker has no such limit.
        fromDatePicker.setMinDate(new Date().getTime() - 15552000000L);
        numberPickerFilter.setWrapSelectorWheel(false);
        numberPickerFilter.setDisplayedValues(dateRangeOptions);
        builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, which) -> {
            customRangeSelected = false;
            dialogInterface.dismiss();
        });
        // The Set and Custom buttons get empty listeners here and real ones after show(), because
        // getButton only returns the buttons once the dialog is shown, and a listener set on the
        // button itself stops the dialog from closing automatically.
        builder.setPositiveButton(getString(R.string.set), (dialogInterface, which) -> {});
        builder.setNeutralButton(getString(R.string.custom), (dialogInterface, which) -> {});

        final AlertDialog dateRangePickerDialog = builder.create();
        dateRangePickerDialog.setCanceledOnTouchOutside(false);
        dateRangePickerDialog.show();
        // Custom swaps the preset wheel for the two date pickers and hides itself, so it can be
        // pressed only once per dialog.
        dateRangePickerDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            customRangeSelected = true;
            numberPickerFilter.setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.llDatePicker).setVisibility(View.VISIBLE);
            dateRangePickerDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
        });
        dateRangePickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String[] startEndDate;
            if (customRangeSelected) {
                // set(year, month, day) keeps the current time of day, but only the date part is
                // formatted, so the times come from the literal 00:00:00 and 23:59:59.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd", Locale.getDefault());
                SimpleDateFormat dbSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                calendar.set(fromDatePicker.getYear(), fromDatePicker.getMonth(), fromDatePicker.getDayOfMonth());
                String fromDate = String.format("%s 00:00:00", dbSdf.format(calendar.getTime()));
                String fromDateDisplay = sdf.format(calendar.getTime());
                calendar.set(toDatePicker.getYear(), toDatePicker.getMonth(), toDatePicker.getDayOfMonth());
                String toDateDisplay = sdf.format(calendar.getTime());
                String toDate = String.format("%s 23:59:59", dbSdf.format(calendar.getTime()));
                try {
                    // Parsing with the date-only pattern ignores the time text, so only the days
                    // are compared; the same day for both is accepted, and an end before the start
                    // keeps the dialog open with an error.
                    if (dbSdf.parse(fromDate).after(dbSdf.parse(toDate))) {
                        Messages.showMessage(getActivity(), R.string.error_choose_end_date);
                        return;
                    }
                    dateRangePickerDialog.cancel();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The header shows the custom range in short "MMM dd" form, for example "Mar 03 -
                // Mar 10".
                tvWhatDate.setText(fromDateDisplay + " - " + toDateDisplay);
                customRangeSelected = false;
                requestReport(fromDate, toDate);
            } else {
                // The wheel index follows the order of dateRangeOptions: 0 today, 1 this week, 2
                // last week, 3 this month, 4 last month.
                switch (numberPickerFilter.getValue()) {
                    case 0:
                        startEndDate = getTodayRange();
                        tvWhatDate.setText(getResources().getString(R.string.today));
                        break;
                    case 1:
                        startEndDate = getThisWeekRange();
                        tvWhatDate.setText(getResources().getString(R.string.this_week));
                        break;
                    case 2:
                        startEndDate = getLastWeekRange();
                        tvWhatDate.setText(getResources().getString(R.string.last_week));
                        break;
                    case 3:
                        startEndDate = getThisMonthRange();
                        tvWhatDate.setText(getResources().getString(R.string.this_month));
                        break;
                    case 4:
                        startEndDate = getLastMonthRange();
                        tvWhatDate.setText(getResources().getString(R.string.last_month));
                        break;
                    default:
                        startEndDate = new String[1];
                }
                String fromDate = startEndDate[0];
                String toDate = startEndDate[1];
                // The preset range is requested first and the dialog is closed afterwards, unlike
                // the custom branch, which closes the dialog before sending.
                requestReport(fromDate, toDate);
                dateRangePickerDialog.cancel();
            }
        });
    }
}
