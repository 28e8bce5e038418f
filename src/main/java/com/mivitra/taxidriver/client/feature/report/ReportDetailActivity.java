/*
 * Shows a driver's receipt report. onCreate reads a JSON string from the intent, puts its "ticket"
 * entries in a list and its "total" object in a summary block, and titles the bar by report type.
 * Reaching the end of a full page asks the server for the next page over the socket, and
 * handleReportPage appends the reply; a failed load shows a tappable text that retries that page.
 * The email action sends the same date range and type to an address the user enters, and offset,
 * pageSize and loading are the paging state shared by onScroll, requestReportPage and the response
 * handlers.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.constants.Constants;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.model.Report;
import com.mivitra.taxidriver.client.core.model.ReportTotal;
import com.mivitra.taxidriver.client.core.utils.EmailValidator;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.library.util.Log;

import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own scroll listener, and that listener is what drives paging.
 */
public class ReportDetailActivity extends DriverActivity implements AbsListView.OnScrollListener {

    @InjectView(R.id.lvAllReport) ListView lvReport;
    @InjectView(R.id.tvTotalNumberOfReceiptAll) TextView tvNumOfReceipt;
    @InjectView(R.id.tvTotalMoneyFareAll) TextView tvTotalFare;
    @InjectView(R.id.tvTotalMoneyASurchargeAll) TextView tvTotalAirport;
    @InjectView(R.id.tvTotalRushHourAll) TextView tvTotalRushHour;
    @InjectView(R.id.tvTotalHeavyTraficAll) TextView tvTotalHeavyTraffic;
    @InjectView(R.id.tvTotalMoneyBookFeeAll) TextView tvTotalBookingFee;
    @InjectView(R.id.tvTotalTipsAll) TextView tvTotalTip;
    @InjectView(R.id.tvTotalPromoAll) TextView tvTotalPromo;
    @InjectView(R.id.tvTotalAll) TextView tvTotal;
    @InjectView(R.id.tvTotalOtherAll) TextView tvTotalOtherFeesAll;
    @InjectView(R.id.tvTotalTechFeeAll) TextView tvTotalTechFeeAll;
    @InjectView(R.id.tvTotalTaxAll) TextView tvTotalTaxAll;
    @InjectView(R.id.tvTotalSubtotalAll) TextView tvTotalSubtotalAll;
    @InjectView(R.id.tvNoResultLM) TextView tvNoResultLM;
    @InjectView(R.id.pbReport) View mProgressBar;
    @InjectView(R.id.tvTotalMoneyMeetDriverAll) TextView tvTotalMoneyMeetDriverAll;
    @InjectView(R.id.tvTotalNetEarning) TextView tvTotalNetEarning;
    @InjectView(R.id.tvTotalRidePay) TextView tvTotalRidePay;
    @InjectView(R.id.tvTotalGrossEarning) TextView tvTotalGrossEarning;
    @InjectView(R.id.tvTotalTransactionFee) TextView tvTotalTransactionFee;
    @InjectView(R.id.tvTotalTollFeeAll) TextView tvTotalTollFeeAll;


    /**
     * Intent extra keys: MODEL holds the report JSON, TYPE the report type number (0 when absent),
     * and START_DATE and END_DATE the range sent with paging and email requests.
     */
    public static final String MODEL = "model";
    public static final String TYPE = "type";
    public static final String END_DATE = "endDate";
    public static final String START_DATE = "startDate";
    public static final String TIMEZONE = "timezone";

    /**
     * Filled by member injection; onCreate uses it through setTitleForType.
     */
    @Inject ActionBar actionBar;

    /**
     * Stays null when the intent's report has no tickets or fails to parse; onScroll checks for
     * that before paging.
     */
    ReportDetailAdapter adapter;
    /**
     * Kept in a field so the success message in onSocketResponse can name the address the report
     * was sent to.
     */
    private String emailTo;

    /**
     * offset is the index of the first ticket of the most recently requested page. pageSize is
     * both the request size and the count a page must reach before another page is fetched.
     */
    private int offset = 0, pageSize = 20;
    /**
     * True from the moment onScroll starts a request until a paging response or a network error
     * arrives, so repeated scroll callbacks at the list end issue only one request.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = this.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        android.content.res.Configuration conf = resources.getConfiguration();
        // Points this activity's resources and the base context's resources at the supported
        // locale. The header labels set further down resolve their strings after this update, so
        // they follow that locale.
        conf.locale = Constants.getSupportLocale(this);
        resources.updateConfiguration(conf, dm);
        getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
        // The report is a JSON object whose "ticket" array becomes the list rows and whose "total"
        // object becomes the summary.
        String jsonReport = getIntent().getStringExtra(MODEL);

        try {
            JSONObject objData = new JSONObject(jsonReport);
            // Tickets are parsed with Report's own type adapter registered, while the totals
            // object below is read with a default Gson.
            List<Report> reportList =  new GsonBuilder()
                    .registerTypeAdapter(Report.class, new Report.ReportModelTypeAdapter())
                    .create().fromJson(objData.getJSONArray("ticket").toString(), new TypeToken<List<Report>>() {}.getType());
            ReportTotal reportModel = new Gson().fromJson(objData.getJSONObject("total").toString(), ReportTotal.class);

            // With no tickets, the list, currency labels and totals stay untouched and adapter
            // stays null. A JSON error skips them the same way, but the titles below are still
            // set.
            if (reportList != null && !reportList.isEmpty()) {
                String currencyISO = FleetInfoDB.getInstance(this).getCurrencyISO();
                // For example, a currency whose symbol is "$" labels every amount heading "($)".
                setCurrencyText(String.format("(%s)", NumberUtils.getCurrency(currencyISO).getSymbol()));
                adapter = new ReportDetailAdapter(ReportDetailActivity.this, reportList);
                adapter.setReportModel(reportModel);
                lvReport.setAdapter(adapter);
                // Scroll listening starts only when there is a first page, so paging never begins
                // from an empty report.
                lvReport.setOnScrollListener(this);

                // The ISO code, not the symbol, is what the number formatting receives.
                if (reportModel != null) showTotals(currencyISO, reportModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // TYPE defaults to 0, which gives the "all" title.
        setTitleForType(getIntent().getIntExtra(TYPE, 0));
        ((TextView) findById(R.id.tvBID)).setText(R.string.bookID);
        ((TextView) findById(R.id.tvBC)).setText(R.string.bFee);
        ((TextView) findById(R.id.tvSTax)).setText(R.string.sale_tax);
        ((TextView) findById(R.id.tvTp)).setText(R.string.tips_amt);
        ((TextView) findById(R.id.tvBBFF)).setText(R.string.bFare);
        ((TextView) findById(R.id.ttDate)).setText(R.string.text_Date);
        ((TextView) findById(R.id.ttAFee)).setText(R.string.airport_surcharge);
        ((TextView) findById(R.id.ttMeetDriver)).setText(R.string.meet_driver);
        ((TextView) findById(R.id.ttRushHour)).setText(R.string.rhour);
        ((TextView) findById(R.id.ttTrafic)).setText(R.string.htraffic);
        ((TextView) findById(R.id.ttOtherFee)).setText(R.string.other_fee);
        ((TextView) findById(R.id.ttSubtotal)).setText(R.string.sub_total);
        ((TextView) findById(R.id.ttTechFee)).setText(R.string.tech_fe);
        ((TextView) findById(R.id.ttPromo)).setText(R.string.pro_code);
        ((TextView) findById(R.id.ttTotalAmount)).setText(R.string.total_amt);
        ((TextView) findById(R.id.ttNet)).setText(R.string.net_earning);
        ((TextView) findById(R.id.ttPaidBy)).setText(R.string.paidBy);
        ((TextView) findById(R.id.ttRidePay)).setText(R.string.ride_pay);
        ((TextView) findById(R.id.ttGrossEarning)).setText(R.string.gross);
        ((TextView) findById(R.id.ttTransactionFee)).setText(R.string.transaction_fee);
        ((TextView) findById(R.id.ttTollFee)).setText(R.string.toll_fee);
    }

    /**
     * Writes the same bracketed symbol into each currency heading listed here.
     */
    private void setCurrencyText(String currency) {
        ((TextView) findById(R.id.tvCurFare)).setText(currency);
        ((TextView) findById(R.id.tvCurAirport)).setText(currency);
        ((TextView) findById(R.id.tvCurRush)).setText(currency);
        ((TextView) findById(R.id.tvCurTraffic)).setText(currency);
        ((TextView) findById(R.id.tvCurBFee)).setText(currency);
        ((TextView) findById(R.id.tvCurTip)).setText(currency);
        ((TextView) findById(R.id.tvCurPromo)).setText(currency);
        ((TextView) findById(R.id.tvCurTotal)).setText(currency);
        ((TextView) findById(R.id.tvCurOther)).setText(currency);
        ((TextView) findById(R.id.tvCurSubtotal)).setText(currency);
        ((TextView) findById(R.id.tvCurTechfee)).setText(currency);
        ((TextView) findById(R.id.tvCurTax)).setText(currency);
        ((TextView) findById(R.id.tvCurMeetDriver)).setText(currency);
        ((TextView) findById(R.id.tvCurNetEarning)).setText(currency);
        ((TextView) findById(R.id.tvCurRidePay)).setText(currency);
        ((TextView) findById(R.id.tvCurGrossEarning)).setText(currency);
        ((TextView) findById(R.id.tvCurTransactionFee)).setText(currency);
        ((TextView) findById(R.id.tvCurTollFee)).setText(currency);
    }

    @Override
    protected void onDestroy() {
        Log.d("Transaction too large", "Transaction too large");
        super.onDestroy();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.report_details_activity;
    }

    /**
     * Maps the report type number to the action bar title. A number outside 0 to 11 leaves
     * whatever title is already there.
     */
    private void setTitleForType(int typeNumber) {
        switch (typeNumber) {
            case 0:
                actionBar.setTitle(R.string.all);
                break;
            case 1:
                actionBar.setTitle(R.string.personal_card);
                break;
            case 2:
                actionBar.setTitle(R.string.text_cash);
                break;
            case 3:
                actionBar.setTitle(R.string.canceled);
                break;
            case 4:
                actionBar.setTitle(R.string.noshow);
                break;
            case 5:
                actionBar.setTitle(R.string.incident);
                break;
            case 6:
                actionBar.setTitle(R.string.fleet_card);
                break;
            case 7:
                actionBar.setTitle(R.string.mDispatcher_card);
                break;
            case 8:
                actionBar.setTitle(R.string.corporate_card);
                break;
            case 9:
                actionBar.setTitle(R.string.direct_billing);
                break;
            case 10:
                actionBar.setTitle(R.string.corporate_prepaid);
                break;
            case 11:
                actionBar.setTitle(R.string.airpay);
                break;

        }
    }


    /**
     * Fills the summary row. Receipt count, fare, booking fee, promo, total, subtotal, net, gross
     * and ride pay are always shown. Each remaining amount is shown only when its flag is on;
     * otherwise its value view and the other views in that branch are set to GONE, which also
     * removes the space they took.
     */
    private void showTotals(String currency, ReportTotal model) {
        // The receipt count is shown as a plain integer; every other value goes through currency
        // formatting.
        tvNumOfReceipt.setText(String.valueOf(model.getTotalReceipts()));
        tvTotalFare.setText(NumberUtils.roundNumberNoISO(currency, model.getFare()));

        tvTotalBookingFee.setText(NumberUtils.roundNumberNoISO(currency, model.getPartnerCommission()));

        tvTotalPromo.setText(NumberUtils.roundNumberNoISO(currency, model.getPromoAmount()));

        tvTotal.setText(NumberUtils.roundNumberNoISO(currency, model.getTotal()));
        tvTotalSubtotalAll.setText(NumberUtils.roundNumberNoISO(currency, model.getSubTotal()));
        tvTotalNetEarning.setText(NumberUtils.roundNumberNoISO(currency, model.getNetEarning()));
        tvTotalGrossEarning.setText(NumberUtils.roundNumberNoISO(currency, model.getGrossEarning()));
        tvTotalRidePay.setText(NumberUtils.roundNumberNoISO(currency, model.getRidePayment()));
        // The transaction fee is gated by the fleet setting in FleetInfoDB, not by a flag on the
        // totals model like the other optional amounts.
        if(FleetInfoDB.getInstance(this).isShowTransactionFee()) {
            tvTotalTransactionFee.setText(NumberUtils.roundNumberNoISO(currency, model.getTransactionFee()));
        } else {
            tvTotalTransactionFee.setVisibility(View.GONE);
            findById(R.id.viewTSF).setVisibility(View.GONE);
            findById(R.id.llTTTransaction).setVisibility(View.GONE);
            findById(R.id.btTSF).setVisibility(View.GONE);
        }

        if (model.getTechFeeActive()) {
            tvTotalTechFeeAll.setText(NumberUtils.roundNumberNoISO(currency, model.getTechFee()));
        } else {
            findById(R.id.viewTF).setVisibility(View.GONE);
            findById(R.id.rlTitleTechFee).setVisibility(View.GONE);
            findById(R.id.viewTF2).setVisibility(View.GONE);
            tvTotalTechFeeAll.setVisibility(View.GONE);
        }

        if (model.isRushHourActive()) {
            tvTotalRushHour.setText(NumberUtils.roundNumberNoISO(currency, model.getRushHour()));
        } else {
            tvTotalRushHour.setVisibility(View.GONE);
            findById(R.id.vRH).setVisibility(View.GONE);
            findById(R.id.vRH2).setVisibility(View.GONE);
            findById(R.id.rlTitleRH).setVisibility(View.GONE);
        }

        if (model.isOtherFeeActive()) {
            tvTotalOtherFeesAll.setText(NumberUtils.roundNumberNoISO(currency, model.getOtherFees()));
        } else {
            tvTotalOtherFeesAll.setVisibility(View.GONE);
            findById(R.id.rlTitleOT).setVisibility(View.GONE);
            findById(R.id.vOT).setVisibility(View.GONE);
            findById(R.id.vOT2).setVisibility(View.GONE);
        }

        if (model.isHeavyTrafficActive()) {
            tvTotalHeavyTraffic.setText(NumberUtils.roundNumberNoISO(currency, model.getHeavyTraffic()));
        } else {
            tvTotalHeavyTraffic.setVisibility(View.GONE);
            findById(R.id.rlTitleHeavy).setVisibility(View.GONE);
            findById(R.id.vHV).setVisibility(View.GONE);
            findById(R.id.vHV2).setVisibility(View.GONE);
        }

        if (model.isTaxActive()) {
            tvTotalTaxAll.setText(NumberUtils.roundNumberNoISO(currency, model.getTax()));
        } else {
            tvTotalTaxAll.setVisibility(View.GONE);
            findById(R.id.rlTitleTax).setVisibility(View.GONE);
            findById(R.id.vTA).setVisibility(View.GONE);
            findById(R.id.vTA2).setVisibility(View.GONE);
        }

        if (model.isAirportActive()) {
            tvTotalAirport.setText(NumberUtils.roundNumberNoISO(currency, model.getAirportSurcharge()));
        } else {
            tvTotalAirport.setVisibility(View.GONE);
            findById(R.id.rlTitleSurcharge).setVisibility(View.GONE);
            findById(R.id.vSC).setVisibility(View.GONE);
            findById(R.id.vSC2).setVisibility(View.GONE);
        }

        if (model.isMeetDriverActive()) {
            tvTotalMoneyMeetDriverAll.setText(NumberUtils.roundNumberNoISO(currency, model.getMeetDriverFee()));
        } else {
            tvTotalMoneyMeetDriverAll.setVisibility(View.GONE);
            findById(R.id.rlTitleMeetDriver).setVisibility(View.GONE);
            findById(R.id.vMD).setVisibility(View.GONE);
            findById(R.id.vMD2).setVisibility(View.GONE);
        }

        if (model.isTipActive()) {
            tvTotalTip.setText(NumberUtils.roundNumberNoISO(currency, model.getTip()));
        } else {
            tvTotalTip.setVisibility(View.GONE);
            findById(R.id.rlTip).setVisibility(View.GONE);
            findById(R.id.vTP).setVisibility(View.GONE);
            findById(R.id.vTP2).setVisibility(View.GONE);
        }

        if (model.isTollFeeActive()) {
            tvTotalTollFeeAll.setText(NumberUtils.roundNumberNoISO(currency, model.getTollFee()));
        } else {
            tvTotalTollFeeAll.setVisibility(View.GONE);
            findById(R.id.rlTitleTollFee).setVisibility(View.GONE);
            findById(R.id.vTollFee).setVisibility(View.GONE);
            findById(R.id.vTollFee).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_email, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the email action is handled here. Any other item, including the home button, closes
        // the screen, and true is returned either way.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_email) {
            //send email
            showSendEmailDialog();
        } else {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back just finishes the activity, without the superclass's back handling.
        finish();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds a dialog around an address field. Its callback trims the input: an empty address
     * shows the null_email toast, and one that EmailValidator rejects shows invalidate_email. A
     * valid address shows progress and sends a "sendMailApp" request with the intent's dates and
     * type, and the answer arrives in onSocketResponse.
     */
    private void showSendEmailDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_send_email, null, false);
        final EditText editText = (EditText) view.findViewById(R.id.edtEmailTo);
        // ask for the address the report is mailed to
        Messages.showMessageConfirm(ReportDetailActivity.this, view, R.string.cancel, R.string.send,
                () -> {
                    emailTo = editText.getText().toString().trim();
                    if (!TextUtils.isEmpty(emailTo)) {
                        if (EmailValidator.validate(emailTo)) {
                            Messages.showProgress(ReportDetailActivity.this);
                            int type = getIntent().getIntExtra(TYPE, 0);
                            JSONObject obj = ServiceUtils.getJSONSendReport(emailTo, getIntent().getStringExtra(START_DATE),
                                    getIntent().getStringExtra(END_DATE), type);
                            // This event name must match the "sendMailApp" case in
                            // onSocketResponse, which closes the progress shown just above.
                            callSocket(new RequestEvent(obj,"sendMailApp", ReportDetailActivity.this));
                        } else {
                            Messages.showToast(ReportDetailActivity.this, getString(R.string.invalidate_email), false);
                        }
                    } else {
                        Messages.showToast(ReportDetailActivity.this, getString(R.string.null_email), false);
                    }

                });

    }

    @Override
    public void onSocketResponse(String event, Object data) {
        // Dispatches on the event name each request was sent with.
        switch (event) {
            case "sendMailApp":
                Messages.closeMessage();
                JSONObject reData = (JSONObject) data;
                try {
                    String returnCode = reData.getString("returnCode");
                    // Only the string "200" counts as success, and any other code shows the error
                    // toast. A missing returnCode throws JSONException, which is only logged; the
                    // progress is closed beforehand either way.
                    if ("200".equals(returnCode)) {
                        //show dialog success
                        Messages.showToast(ReportDetailActivity.this, getString(R.string.send_report_ok, emailTo), true);
                    } else {
                        //show dialog failed
                        Messages.showToast(ReportDetailActivity.this, getString(R.string.send_report_error), true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Paging replies are handed to handleReportPage, which does its own UI-thread posting.
            case "reportReceiptPagination": {
                handleReportPage(data);
            }
            default:
                break;
        }
    }

    @Override
    public void onRequestNetworkError() {
        // Posting through runOnUiThread lets this be called from any thread. It clears loading and
        // shows tvNoResultLM for a retry tap. Scrolling cannot re-request the page: with 20 rows
        // loaded and offset already moved to 20, the count 20 is not 20 + 20.
        runOnUiThread(() -> {
            loading = false;
            mProgressBar.setVisibility(View.GONE);
            tvNoResultLM.setVisibility(View.VISIBLE);
        });
    }

    @OnClick(R.id.tvNoResultLM)
    void onRetryLoad() {
        // Asks for the page at the current offset. onScroll advanced offset before the failed
        // attempt, so this requests that same page again.
        requestReportPage();
    }

    private void handleReportPage(Object data) {
        try {
            // Cleared before parsing, so a later scroll can page again whatever the outcome.
            loading = false;
            JSONObject joResponse = new JSONObject(data.toString());
            String strReturnCode;
            // A response without returnCode is treated as 500 and lands in the default error
            // branch.
            strReturnCode = joResponse.has("returnCode")?joResponse.getString("returnCode"):"500";
            int codeNumber = Integer.parseInt(strReturnCode);
            switch (codeNumber) {
                case 200:
                    JSONObject jsonResponse = joResponse.getJSONObject("response");
                    List<Report> reportList =  new GsonBuilder()
                            .registerTypeAdapter(Report.class, new Report.ReportModelTypeAdapter())
                            .create().fromJson(jsonResponse.getJSONArray("ticket").toString(), new TypeToken<List<Report>>() {}.getType());
                    // Rows are appended on the UI thread. An empty ticket list only hides the
                    // progress, and because the adapter count then stays below offset + pageSize,
                    // onScroll stops asking for more.
                    if (reportList != null && !reportList.isEmpty()) {
                        runOnUiThread(() -> {
                            mProgressBar.setVisibility(View.GONE);
                            adapter.addAll(reportList);
                            adapter.notifyDataSetChanged();
                        });
                    } else {
                        runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                    }
                    break;
                // The progress is hidden and nothing is appended, so, as with an empty page,
                // paging stops there.
                case 405://No result found
                    Messages.showToast(ReportDetailActivity.this, getString(R.string.no_result_found), false);
                    runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                    break;
                // Any other code shows a connection error and then the retry text through
                // onRequestNetworkError.
                default:
                    Messages.showToast(ReportDetailActivity.this, getString(R.string.error_connection), false);
                    onRequestNetworkError();
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onRequestNetworkError();
        }
    }

    /**
     * Shows progress and hides the retry text. It then asks the server for pageSize tickets
     * starting at offset, for the intent's date range and type and the user and fleet ids from
     * UserInfoDB. The reply comes back as a "reportReceiptPagination" event.
     */
    private void requestReportPage() {
        mProgressBar.setVisibility(View.VISIBLE);
        tvNoResultLM.setVisibility(View.GONE);
        String startDate = getIntent().getStringExtra(START_DATE);
        String endDate = getIntent().getStringExtra(END_DATE);
        int type = getIntent().getIntExtra(TYPE, 0);

        HashMap<String, String> ids = UserInfoDB.getInstance(ReportDetailActivity.this).getUserIdAndFleetId();
        JSONObject obj = ServiceUtils.getJSONGetListReport(ids.get("fleetId"), ids.get("userId"),
                startDate, endDate, type, offset, pageSize);
        callSocket(new RequestEvent(obj, "reportReceiptPagination", ReportDetailActivity.this));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Pages when the last row is visible and the adapter holds exactly offset + pageSize rows,
     * meaning the latest page came back full. Example: the first 20 rows give 20 == 0 + 20, so
     * offset becomes 20 and rows 20 to 39 are requested. If that reply holds 15 rows, the count is
     * 35, not 40, and no further request is made.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (adapter != null) {
            int loadedItems = adapter.getCount();
            if ((firstVisibleItem + visibleItemCount) == totalItemCount && (loadedItems == offset + pageSize)) {
                if (!loading) {
                    // offset moves forward before the request goes out, so requestReportPage, and
                    // any retry after a failure, asks for the new page.
                    offset += pageSize;
                    loading = true;
                    requestReportPage();
                }
            }
        }

    }
}
