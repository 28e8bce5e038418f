/*
 * Driver screen for requesting a receipt report: the user picks a payment type from a spinner and
 * a start and end time in two text fields, and a view-report click sends the range to the server
 * over the socket. The fields hold text in yyyy/MM/dd HH:mm form, written by presetDateRange or
 * the picker dialog and parsed back by showCalendar and onViewClick. onViewClick stores the
 * converted range in startDate and endDate, and handleReportResponse reads them when the reply
 * arrives so it can open the detail screen. Each date click disables its field until the dialog
 * closes.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends DriverActivity {
    @InjectView(R.id.spnPaymentType)
    Spinner spnPaymentType;
    @InjectView(R.id.tvStartDate)
    TextView tvStartDate;
    @InjectView(R.id.tvEndDate)
    TextView tvEndDate;
    String reportTimezone;
    /**
     * Set by onViewClick to the range in yyyy-MM-dd HH:mm:ss form and read later by
     * handleReportResponse, so they must still hold the last requested range when the reply comes
     * back.
     */
    String startDate;
    String endDate;
    @Override
    protected int getLayoutId()
    {
        return R.layout.report_activity;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the selected index is sent to the server as the payment type, and
        // only the last entry, index 11, is remapped (to 14) in onViewClick.
        String[] values = new String[] {
                getString(R.string.all),
                getString(R.string.personal_card),
                getString(R.string.text_cash2),
                getString(R.string.canceled),
                getString(R.string.noshow),
                getString(R.string.incident),
                getString(R.string.fleet_card),
                getString(R.string.mDispatcher_card),
                getString(R.string.corporate_card),
                getString(R.string.direct_billing),
                getString(R.string.corporate_prepaid),
                getString(R.string.airpay)
        };
        // The closed spinner view and the drop-down rows both use item_spinner_cab; the rows are
        // built by CustomReportAdapter.getDropDownView.
        CustomReportAdapter adapter = new CustomReportAdapter(this,R.layout.item_spinner_cab, values);
        adapter.setDropDownViewResource(R.layout.item_spinner_cab);
        ViewGroup.LayoutParams params = spnPaymentType.getLayoutParams();
        spnPaymentType.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Starts with the whole of today, 00:00 to 23:59.
        presetDateRange(0);
    }
    // type 0: start date and end date, type 1: start date only , type 2: end date only
    private void presetDateRange(int type) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1; each part is zero-padded to two digits to
        // fit yyyy/MM/dd HH:mm, so month 3, day 5, hour 9, minute 7 give 03/05 09:07.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String hourTxt;
        if(hour < 10) {
            hourTxt = "0" + hour;
        } else {
            hourTxt = String.valueOf(hour);
        }
        String minuteTxt;
        if(minute < 10) {
            minuteTxt = "0" + minute;
        } else {
            minuteTxt = String.valueOf(minute);
        }
        String monthTxt;
        if(month < 10) {
            monthTxt = "0" + month;
        } else {
            monthTxt = String.valueOf(month);
        }
        String dayTxt;
        if(day < 10) {
            dayTxt = "0" + day;
        } else {
            dayTxt = String.valueOf(day);
        }
        // Each built string is parsed and formatted back with this pattern, which gives the same
        // text; a ParseException is only logged and leaves the field unchanged. A type other than
        // 0, 1 or 2 changes nothing.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        if (type == 0) {
            String startDateStr = year + "/" + monthTxt + "/" + dayTxt + " 00:00";
            try {
                Date startDate = formatter.parse(startDateStr);
                Date endDate = formatter.parse(year + "/" + monthTxt + "/" + dayTxt + " 23:59");
                setStartDate(formatter.format(startDate));
                setEndDate(formatter.format(endDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (type == 1) {
            // Types 1 and 2 set a single field to the current minute; the picker's now button uses
            // them.
            String startDateStr = year + "/" + monthTxt + "/" + dayTxt + " " + hourTxt + ":" + minuteTxt;
            try {
                Date startDate = formatter.parse(startDateStr);
                setStartDate(formatter.format(startDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (type == 2) {
            String endDateStr = year + "/" + monthTxt + "/" + dayTxt + " " + hourTxt + ":" + minuteTxt;
            try {
                Date endDate = formatter.parse(endDateStr);
                setEndDate(formatter.format(endDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Opens a date and time picker for one field, seeded from that field's text. Every way of
     * closing the dialog makes both date fields clickable again, undoing the disable done by the
     * click handlers.
     */
    public void showCalendar(final boolean isStart) {
        final AlertDialog.Builder builder = Messages.getBuilder(this);
        final View view =  getLayoutInflater().inflate(R.layout.dialog_date_picker, null, false);
        builder.setView(view);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.dialog_datepicker);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.dialog_timepicker);
        // The time picker shows 12- or 24-hour time according to the fleet setting, while the
        // stored text is always 24-hour HH:mm.
        Boolean is24h = FleetInfoDB.getInstance(this).is24h();
        timePicker.setIs24HourView(is24h);
        Calendar calendar  = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // The current time is the default; if the field text can't be parsed, the exception is
        // logged and the defaults stay. The month stays zero-based because DatePicker uses the
        // same convention.
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
            if (isStart) {
                calendar.setTime(formatter.parse(tvStartDate.getText().toString()));
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
            } else {
                calendar.setTime(formatter.parse(tvEndDate.getText().toString()));
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
            tvEndDate.setClickable(true);
            tvStartDate.setClickable(true);
        });
        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // DatePicker months are zero-based like Calendar, so they pass straight through;
                // the seconds left over from the seeding calendar are dropped by the minute-level
                // pattern.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                TimeZone timeZone = TimeZone.getDefault();
                formatter.setTimeZone(timeZone);
                if (isStart) {
                    setStartDate(formatter.format(calendar.getTime()));
                } else {
                    setEndDate(formatter.format(calendar.getTime()));
                }
                dialog.dismiss();
                tvEndDate.setClickable(true);
                tvStartDate.setClickable(true);
            }
        }).setNeutralButton(getString(R.string.now_picker), (dialog, which) -> {
            // The now button sets only the field being edited to the current time, through
            // presetDateRange type 1 or 2.
            if (isStart) {
                presetDateRange(1);
            } else{
                presetDateRange(2);
            }
            dialog.dismiss();
            tvEndDate.setClickable(true);
            tvStartDate.setClickable(true);
        });
        final AlertDialog alertDialog = builder.create();
        // The time picker is seeded here, and the date picker through init, which also installs
        // the change listener.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        datePicker.init(year, month, day, (view1, year1, monthOfYear, dayOfMonth) -> {
            Calendar.getInstance().set(year1, monthOfYear,dayOfMonth);
            // The positive button is looked up only when the date changes, which happens after
            // show, so the dialog has already created it.
            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setEnabled(true);
        });
        // Outside taps can't close the dialog. It ends through one of the buttons or the back
        // button, and each of these re-enables the date fields.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnCancelListener(dialog -> {
            tvEndDate.setClickable(true);
            tvStartDate.setClickable(true);
        });
        alertDialog.show();
    }
    private void setStartDate(String date) {
        tvStartDate.setText(date);
    }
    private void setEndDate(String date) {
        tvEndDate.setText(date);
    }
    @OnClick(R.id.tvStartDate)
    protected void onStartDateClick() {
        // The field is disabled before the dialog opens, so a second tap can't open another
        // dialog; the dialog's close paths re-enable it.
        tvStartDate.setClickable(false);
        showCalendar(true);
    }
    @OnClick(R.id.tvEndDate)
    protected void onEndDateClick() {
        tvEndDate.setClickable(false);
        showCalendar(false);
    }
    @OnClick(R.id.btnViewReport)
    protected void onViewClick() {
        // pareDateReport's output has to parse with the yyyy-MM-dd HH:mm:ss pattern below;
        // otherwise the ParseException is only logged and no request is sent.
        startDate = DateUtils.pareDateReport(tvStartDate.getText().toString());
        endDate = DateUtils.pareDateReport(tvEndDate.getText().toString());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            Date startDateF = formatter.parse(startDate);
            Date endDateF = formatter.parse(endDate);
            // An equal start and end is accepted. Reformatting makes both strings match this
            // pattern exactly before they are stored and sent.
            if(startDateF.before(endDateF) || startDateF.equals(endDateF)) {
                startDate = formatter.format(startDateF);
                endDate = formatter.format(endDateF);
                // handleReportResponse closes this progress indicator when the reply arrives.
                Messages.showProgress(this);
                int selectedPosition = spnPaymentType.getSelectedItemPosition();
                // Index 11, the last spinner entry, is sent as 14; every other index is sent
                // unchanged.
                if(selectedPosition == 11){
                    selectedPosition = 14;
                }
                // The fleet and user ids come from the stored user info map under the keys fleetId
                // and userId.
                HashMap<String, String> mapUserInfo = UserInfoDB.getInstance(this).getUserIdAndFleetId();
                JSONObject jsonSend = ServiceUtils.getJSONGetListReport(mapUserInfo.get("fleetId"),
                        mapUserInfo.get("userId"),startDate,endDate,selectedPosition,0,20);
                // onSocketResponse matches on this event name to route the reply back here.
                callSocket(new RequestEvent(jsonSend, "reportReceiptPagination",this));
            } else {
                Messages.showToast(this, getString(R.string.error_choose_end_date), false);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSocketResponse(String event, Object data) {
        // Only reportReceiptPagination replies are handled; all other events are ignored.
        switch (event) {
            case "reportReceiptPagination":
                handleReportResponse(data);
                break;
        }
    }

    private void handleReportResponse(Object data) {
        try {
            // The progress is closed first, so it goes away on every outcome, including a JSON
            // error.
            Messages.closeMessage();
            JSONObject response = new JSONObject(data.toString());
            // A reply without returnCode is treated as 500 and ends in the connection error toast.
            String returnCodeStr = "500";
            if (response.has("returnCode")) {
                returnCodeStr = response.getString("returnCode");
            }
            int returnCode = Integer.parseInt(returnCodeStr);
            if (returnCode == 200) {
                JSONObject responseJson = response.getJSONObject("response");
                JSONArray ticketArr = responseJson.getJSONArray("ticket");
                // A 200 with an empty ticket array and a 405 both end in the no-result toast.
                if (ticketArr.length() != 0) {
                    Intent intent = new Intent(this, ReportDetailActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, if a ReportDetailActivity is already in the
                    // task, the activities above it are finished rather than another copy being
                    // stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The detail screen receives the whole response object as a string, the raw
                    // spinner position and the stored range.
                    intent.putExtra("model", response.getJSONObject("response").toString());
                    intent.putExtra("type", spnPaymentType.getSelectedItemPosition());
                    intent.putExtra("startDate", startDate);
                    intent.putExtra("endDate", endDate);
                    intent.putExtra("timezone", endDate);
                    startActivity(intent);
                } else {
                    Messages.showToast(this, getString(R.string.no_result_found), false);
                }
            } else if (returnCode == 405) {
                Messages.showToast(this, getString(R.string.no_result_found), false);
            } else {
                Messages.showToast(this, getString(R.string.error_connection), false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
