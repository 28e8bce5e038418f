/*
 * Shows the fare breakdown for a finished trip, lets the driver edit fare, tip and tax, and sends
 * the chosen payment to the server over the socket. onViewCreated loads the Receipt from saved
 * state or arguments and binds rows and edit rules in bindReceiptViews. It then hides every
 * payment button and reveals the ones the receipt's payment type or the fleet's payment methods
 * allow. Each edit handler reformats its field, writes the parsed value into the shared Receipt
 * and calls updateTotals, guarded by ignore flags against the text events its own setText raises.
 * A payment button disables itself and calls submitPayment, and the result returns through the bus
 * in paymentComplete, which opens the completed screen or shows an error and re-enables the
 * buttons.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.google.gson.Gson;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.constants.Constants;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.ReceiptDB;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.user.PaymentMethod;
import com.mivitra.taxidriver.client.core.payment.ErrorCode;
import com.mivitra.taxidriver.client.core.service.event.SocketEvent;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.feature.drop.NavigationActivity;
import com.mivitra.taxidriver.client.feature.receipt.event.PaymentCompleteEvent;
import com.mivitra.taxidriver.library.ui.PopupWindow;
import com.squareup.otto.Subscribe;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * display receipt when the job with Pending mode
 * */
public class PendingReceiptFragment extends DriverFragment {

    /**
     * Key for the serialized Receipt in both the fragment arguments and the saved instance state.
     */
    public static final String RECEIPT = "receipt";

    @InjectView(R.id.rlTax)
    LinearLayout rlTax;
    @InjectView(R.id.rlBookingFee)
    LinearLayout rlBookingFee;
    @InjectView(R.id.viewBF)
    View viewBF;
    @InjectView(R.id.viewTax)
    View viewTax;
    @InjectView(R.id.btnCustomerPay)
    Button mButtonCustomerPay;
    @InjectView(R.id.btnFleetCard)
    Button btnFleetCard;
    @InjectView(R.id.btnCash)
    Button mButtonPayCash;
    @InjectView(R.id.btnDirectBilling)
    Button btnDirectBilling;
    @InjectView(R.id.btnPrePaid)
    Button btnPrePaid;
    @InjectView(R.id.btnInput)
    Button mButtonPayInput;
    @InjectView(R.id.btnB2B)
    Button mButtonB2BTerminal;
    @InjectView(R.id.btnAirpay)
    Button mButtonAirpay;
    @InjectView(R.id.tvPromotion)
    TextView tvPromotion;
    @InjectView(R.id.editTip)
    EditText editTip;
    @InjectView(R.id.rlTip)
    LinearLayout rlTip;
    @InjectView(R.id.viewTip)
    View viewTip;
    @InjectView(R.id.tvBookingFee)
    TextView tvBookingFee;
    @InjectView(R.id.tvTechFee)
    TextView tvTechFee;
    @InjectView(R.id.tvTax)
    EditText edtTax;
    @InjectView(R.id.tvTotalReceipt)
    TextView tvTotalReceipt;
    @InjectView(R.id.tvSubTotal)
    TextView tvSubTotal;
    @InjectView(R.id.editBasicFare)
    EditText editBasicFare;
    @InjectView(R.id.rlTechFee)
    LinearLayout rlTechFee;
    @InjectView(R.id.viewBelowTF)
    View viewBelowTF;
    @InjectView(R.id.imEdiTip)
    View imEdiTip;
    @InjectView(R.id.imvEditTax)
    View imvEditTax;
    @InjectView(R.id.tvSubTotalMinimum)
    TextView tvSubTotalMinimum;
    @InjectView(R.id.llTwoButtonAbove)
    LinearLayout llTwoButtonAbove;
    @InjectView(R.id.llTwoButtonBelow)
    LinearLayout llTwoButtonBelow;

    /**
     * Kept so onDestroyView can dismiss a no-show popup that is still on screen.
     */
    private PopupWindow popupWindow;
    private Receipt receipt;
    /**
     * Last text each field was successfully formatted to; reused in place of the new input when
     * NumberUtils.formatText throws IllegalArgumentException, so the field reverts to its previous
     * value.
     */
    private String lastFareText;
    private String lastTipText;
    private String lastTaxText;
    /**
     * Fee amounts added into the subtotal by updateTotals and sent as otherFees and tollFee;
     * filled from the receipt in bindReceiptViews when the fee is active, or by applyFareUpdate
     * rounded to two decimals.
     */
    private double otherFee;
    private double tollFee;

    /**
     * 1 when the last updateTotals replaced the subtotal with the receipt minimum, otherwise 0;
     * sent as isMinimum in the payment payload.
     */
    private int isMinimum;
    private String otherFeesDetails = "";
    /**
     * Ten to the power of the fraction digits of the support locale's currency, set on each
     * basic-fare edit and sent as divider; 0.0 until that handler has run once.
     */
    private double currencyDivider;

    private boolean airportSurcharge;
    private boolean heavyTraffic;
    /**
     * Re-entry guards for the three text handlers: a handler sets its flag before writing its own
     * field, and the nested onTextChanged call from that write sees the flag, clears it and
     * returns. The fare handler also pre-sets the tip and tax flags before rewriting those fields.
     */
    private boolean ignoreBasicFareChange = false, ignoreTipChange, ignoreTaxChange;

    public double getOther() {
        return otherFee;
    }

    public void setOther(double other) {
        this.otherFee = other;
    }

    public double getTollFee() {
        return tollFee;
    }

    public void setTollFee(double tollFee) {
        this.tollFee = tollFee;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }

    private boolean isAirportSurcharge() {
        return airportSurcharge;
    }

    private void setAirportSurcharge(boolean airportSurcharge) {
        this.airportSurcharge = airportSurcharge;
    }

    /**
     * Read by updateTotals for the subtotal and by buildPaymentObject, which sends the receipt's
     * heavy-traffic amount only while this is true.
     */
    boolean isHeavyTraffic() {
        return heavyTraffic;
    }

    private void setHeavyTraffic(boolean heavyTraffic) {
        this.heavyTraffic = heavyTraffic;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the no-show menu can appear.
        setHasOptionsMenu(true);
        // On recreation the receipt and flags come from the bundle written by onSaveInstanceState.
        // tollFee is not in that bundle; both it and the restored otherFee are overwritten by
        // bindReceiptViews when the receipt marks those fees active.
        if (savedInstanceState != null) {
            receipt = (Receipt) savedInstanceState.getSerializable(RECEIPT);
            airportSurcharge = savedInstanceState.getBoolean("isAirportSurcharge");
            heavyTraffic = savedInstanceState.getBoolean("isHeavyTraffic");
            otherFee = savedInstanceState.getDouble("other", 0);
        } else {
            Bundle bundle =  getArguments();
            // First creation reads the receipt from the arguments; the airport surcharge starts
            // from the receipt's own flag.
            receipt = (Receipt) bundle.getSerializable(RECEIPT);

            if (receipt != null) {
                setAirportSurcharge(receipt.isAirportActive());
            }
        }

        // Order matters: bindReceiptViews writes the fare text, which runs onBasicFareTextChanged
        // and the first updateTotals. hidePaymentButtons must precede the switch, because the
        // switch only makes buttons visible.
        bindReceiptViews();
        hidePaymentButtons();
        try {
            // Direct billing, pre-paid and Airpay receipts get exactly one button. Otherwise
            // pricing type 1 offers customer pay and card input, dropping customer pay when the
            // receipt has no token, and any other pricing type uses the fleet's method list.
            switch(receipt.getPaymentType()) {
                case Receipt.DIRECT_BILLING:
                    btnDirectBilling.setVisibility(View.VISIBLE);
                    break;
                case Receipt.PRE_PAID:
                    btnPrePaid.setVisibility(View.VISIBLE);
                    break;
                case Receipt.AIRPAY:
                    mButtonAirpay.setVisibility(View.VISIBLE);
                    break;
                default:
                    if (receipt.getPricingType() == 1) {
                        mButtonCustomerPay.setVisibility(View.VISIBLE);
                        mButtonPayInput.setVisibility(View.VISIBLE);
                        if (TextUtils.isEmpty(receipt.getToken())) {
                            mButtonCustomerPay.setVisibility(View.GONE);
                        }
                    } else {
                        showPaymentMethodButtons();
                    }
                    break;
            }

            FragmentActivity activity = getActivity();
            // test get distance by GPS
            if (DeviceDB.getInstance(activity).getSwitchStt() == 1) {
                Messages.showMessage(activity, "Distance by GPS: " + receipt.getDistanceTour());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The no-show/cancel menu is added only for receipts with the tracking-log flag set.
        if (receipt.isTrackingLog()) inflater.inflate(R.menu.noshow_cancel, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionNoShow) {
            // The popup is anchored on the menu item's view in the activity. Its listener
            // dismisses it and opens NavigationActivity for the current booking, with true as the
            // last argument.
            View menuView = findActivityViewById(R.id.actionNoShow);
            popupWindow = new PopupWindow(menuView);
            final Activity activity = getActivity();
            TrackLogView popupView = new TrackLogView(activity);
            popupView.setListener(() -> {
                popupWindow.dismiss();
                if (activity != null)
                    startActivity(NavigationActivity.getIntent(activity, BookDB.getInstance(activity).getBooking(), true));
            });
            popupWindow.setContentView(popupView);
            popupWindow.showLikePopDownMenu();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets all eight payment buttons to GONE so callers can reveal a subset from a known state.
     */
    private void hidePaymentButtons() {
        mButtonPayCash.setVisibility(View.GONE);
        mButtonCustomerPay.setVisibility(View.GONE);
        mButtonPayInput.setVisibility(View.GONE);
        btnFleetCard.setVisibility(View.GONE);
        btnDirectBilling.setVisibility(View.GONE);
        mButtonB2BTerminal.setVisibility(View.GONE);
        btnPrePaid.setVisibility(View.GONE);
        mButtonAirpay.setVisibility(View.GONE);
    }

    /**
     * Only reveals buttons and never hides any, so callers run hidePaymentButtons first. Unknown
     * type strings show nothing but still count.
     */
    private void showPaymentMethodButtons() {
        FleetInfoDB fleetInfoDB = FleetInfoDB.getInstance(getActivity());
        // count starts as the number of fleet methods, not of visible buttons, and drops by one
        // when there is no token. Example: cash, credit and fleetCard with a token gives 3 and
        // both rows turn horizontal; the same list without a token gives 2 and the rows keep their
        // layout orientation.
        int count = 0;
        List<PaymentMethod> fleetPaymentMethodList = fleetInfoDB.getListPaymentMethod();
        if (fleetPaymentMethodList != null) {
            count = fleetPaymentMethodList.size();
            for (PaymentMethod fleetPaymentMethod : fleetPaymentMethodList){
                switch (fleetPaymentMethod.getType()){
                    case "cash":
                        mButtonPayCash.setVisibility(View.VISIBLE);
                        break;
                    case "credit":
                        mButtonCustomerPay.setVisibility(View.VISIBLE);
                        // The card-input button accompanies credit only when the fleet config
                        // allows entering a card.
                        if (FleetInfoDB.getInstance(getActivity()).getConfigEnterCard()) {
                            mButtonPayInput.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "fleetCard":
                        btnFleetCard.setVisibility(View.VISIBLE);
                        break;
                    case "B2BTerminal":
                        mButtonB2BTerminal.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
        // no payment token => hide button
        if (TextUtils.isEmpty(receipt.getToken())) {
            count--;
            mButtonCustomerPay.setVisibility(View.GONE);
        }
        if (count >= 3) {
            llTwoButtonAbove.setOrientation(LinearLayout.HORIZONTAL);
            llTwoButtonBelow.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the receipt, both flags and otherFee; tollFee, isMinimum and otherFeesDetails are
        // not saved.
        outState.putSerializable(RECEIPT, receipt);
        outState.putBoolean("isAirportSurcharge", airportSurcharge);
        outState.putBoolean("isHeavyTraffic", heavyTraffic);
        outState.putDouble("other", otherFee);
        super.onSaveInstanceState(outState);
    }

    private void bindReceiptViews() {
        // Fills fee rows and sets edit rules from the receipt's flags; any exception is printed
        // and leaves the remaining rows as inflated.
        try {
            setTitleText(WordUtils.capitalize(getString(R.string.dropped_off)));
            if (receipt.isOtherFeeActive()) {
                setOther(receipt.getOtherFees());
            }
            if (receipt.isTollFeeActive()) {
                setTollFee(receipt.getTollFee());
            }
            String currencyISO = receipt.getCurrencyISO();
            // The booking-fee row shows the commission value when the booking fee is active or the
            // booking came from Partner or mDispatcher, compared ignoring case; otherwise the row
            // and its divider are hidden.
            if (receipt.isBookingFeeActive() || receipt.getBookFrom().equalsIgnoreCase("Partner")
                    || receipt.getBookFrom().equalsIgnoreCase("mDispatcher")) {
                tvBookingFee.setText(NumberUtils.roundNumber(currencyISO, receipt.getCommissionValue()));
            } else {
                rlBookingFee.setVisibility(View.GONE);
                viewBF.setVisibility(View.GONE);
            }

            if (receipt.isTechFeeActive()) {
                tvTechFee.setText(NumberUtils.roundNumber(currencyISO, receipt.getTechFeeValue()));
            } else {
                rlTechFee.setVisibility(View.GONE);
                viewBelowTF.setVisibility(View.GONE);
            }

            // Setting this text triggers onBasicFareTextChanged, which reformats it and recomputes
            // the totals.
            editBasicFare.setText(NumberUtils.roundNumber(currencyISO, receipt.getFare()));
            // A non-editable fare loses focus and cannot regain it by touch; an editable one takes
            // focus so the driver can type at once.
            if (!receipt.isEditBasicFare()) {
                editBasicFare.clearFocus();
                editBasicFare.setFocusable(false);
                editBasicFare.setFocusableInTouchMode(false);
            } else {
                editBasicFare.requestFocus();
            }
            // Tip and tax follow the same pattern: when not editable, the edit icon is hidden, the
            // field cannot take focus and its background is cleared. Whether each row is visible
            // depends on the separate active flag.
            if (!receipt.isEditTip()) {
                imEdiTip.setVisibility(View.GONE);
                editTip.clearFocus();
                editTip.setFocusable(false);
                editTip.setBackgroundColor(Color.TRANSPARENT);
                editTip.setFocusableInTouchMode(false);
            }

            if (!receipt.isTipActive()) {
                rlTip.setVisibility(View.GONE);
                viewTip.setVisibility(View.GONE);
            }

            if (!receipt.isEditTax()) {
                imvEditTax.setVisibility(View.GONE);
                edtTax.clearFocus();
                edtTax.setFocusable(false);
                edtTax.setBackgroundColor(Color.TRANSPARENT);
                edtTax.setFocusableInTouchMode(false);
            }
            if (!receipt.isTaxActive()) {
                rlTax.setVisibility(View.GONE);
                viewTax.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Flags and fees are stored before the fare text is written, because that write runs
     * onBasicFareTextChanged, whose updateTotals reads them. Other and toll are rounded to two
     * decimals first.
     */
    void applyFareUpdate(boolean isHeavyTraffic, double totalFare, double otherFee, double tollFee) {
        String currencyISO = receipt.getCurrencyISO();
        setHeavyTraffic(isHeavyTraffic);
        setOther(NumberUtils.round(otherFee, 2));
        setTollFee(NumberUtils.round(tollFee, 2));
        editBasicFare.setText(NumberUtils.roundNumber(currencyISO, totalFare));
    }

    /**
     * Sent verbatim as otherFeesDetails in the payment payload; starts as an empty string.
     */
    String getOtherFeesDetails() {
        return otherFeesDetails;
    }

    void setOtherFeesDetails(String otherFeesDetails) {
        this.otherFeesDetails = otherFeesDetails;
    }

    @OnTextChanged(R.id.editBasicFare) void onBasicFareTextChanged(CharSequence charSequence){
        // Digits are extracted after NumberUtils.replaceSaudi, so separators and currency symbols
        // are dropped and the remaining digits count as minor units. Example with two fraction
        // digits: 12.50 gives 1250, divider 100, fare 12.5.
        if (!ignoreBasicFareChange) {
            ignoreBasicFareChange = true;
            String fare = charSequence.toString();
            fare = NumberUtils.replaceSaudi(fare);
            String currencyISO = receipt.getCurrencyISO();
            String numText = fare.replaceAll("[^0-9]","");
            String newText;
            try {
                newText = NumberUtils.formatText(numText, currencyISO);
            } catch (IllegalArgumentException ex) {
                newText = lastFareText;
            }
            // This write re-enters the handler, which then only clears ignoreBasicFareChange.
            editBasicFare.setText(newText);
            lastFareText = newText;

            // The cursor goes to the end, or to the position NumberUtils.indexOfDigit returns when
            // the formatted text starts with a digit.
            int cursorPosition = editBasicFare.getText().length();
            if (newText.length() > 0 && Character.isDigit(newText.charAt(0))) {
                cursorPosition = NumberUtils.indexOfDigit(newText);
            }

            editBasicFare.setSelection(cursorPosition);

            NumberFormat format = NumberFormat.getCurrencyInstance(Constants.getSupportLocale());
            Currency currency = format.getCurrency();
            int decimal = currency.getDefaultFractionDigits();
            // Cast to int before widening back to double, e.g. two fraction digits gives 100.0.
            currencyDivider = (int) Math.pow(10, decimal);
            // Empty input counts as 0, so clearing the field sets the fare to zero instead of
            // failing to parse.
            if (TextUtils.isEmpty(numText)) {
                numText = "0";
            }
            double textValue = Double.parseDouble(numText);
            double inputVal = textValue / currencyDivider;
            receipt.setFare(inputVal);
            // updateTotals stores the new subtotal on the receipt before tip, fees, tax and
            // promotion are read back for display below.
            updateTotals();

            // skip the text change events caused by the updates below
            ignoreTipChange = true;
            ignoreTaxChange = true;

            // The editTip and edtTax writes are swallowed by their pre-set flags; the fee and
            // promotion views have no watchers.
            editTip.setText(NumberUtils.roundNumber(currencyISO, receipt.getTipValue()));
            tvTechFee.setText(NumberUtils.roundNumber(currencyISO, receipt.getTechFeeValue()));
            tvBookingFee.setText(NumberUtils.roundNumber(currencyISO, receipt.getCommissionValue()));
            edtTax.setText(NumberUtils.roundNumber(currencyISO, receipt.getTaxValueBaseOnSubTotal()));
            tvPromotion.setText(NumberUtils.roundNumber(currencyISO, receipt.getPromoValueBaseOnSubTotal()));
        }
        else {
            ignoreBasicFareChange = false;
        }
    }

    @OnTextChanged(R.id.editTip) void onTipTextChanged(CharSequence charSequence){
        // Same parse as the fare handler, but the result goes to setTipEdit and the divider stays
        // local, leaving currencyDivider unchanged.
        if (!ignoreTipChange) {
            ignoreTipChange = true;

            String fare = charSequence.toString();
            fare = NumberUtils.replaceSaudi(fare);
            String currencyISO = receipt.getCurrencyISO();
            String numText = fare.replaceAll("[^0-9]","");
            String newText;
            try {
                newText = NumberUtils.formatText(numText, currencyISO);
            } catch (IllegalArgumentException ex) {
                newText = lastTipText;
            }
            editTip.setText(newText);
            lastTipText = newText;

            int cursorPosition = editTip.getText().length();
            if (newText.length() > 0 && Character.isDigit(newText.charAt(0))) {
                cursorPosition = NumberUtils.indexOfDigit(newText);
            }

            editTip.setSelection(cursorPosition);

            NumberFormat format = NumberFormat.getCurrencyInstance(Constants.getSupportLocale());
            Currency currency = format.getCurrency();
            int decimal = currency.getDefaultFractionDigits();
            double divider = (int) Math.pow(10, decimal);
            if (TextUtils.isEmpty(numText)) {
                numText = "0";
            }
            double textValue = Double.parseDouble(numText);
            double tipValue = textValue / divider;

            receipt.setTipEdit(tipValue);
            updateTotals();
        } else {
            ignoreTipChange = false;
        }
    }

    @OnTextChanged(R.id.tvTax) void onTaxTextChanged(CharSequence charSequence){
        // Same scheme for tax, stored with setTaxEdit; a typed tax stands until the next fare edit
        // rewrites the field from the receipt.
        if (!ignoreTaxChange) {
            ignoreTaxChange = true;
            String fare = charSequence.toString();
            fare = NumberUtils.replaceSaudi(fare);
            String currencyISO = receipt.getCurrencyISO();
            String numText = fare.replaceAll("[^0-9]","");
            String newText;
            try {
                newText = NumberUtils.formatText(numText, currencyISO);
            } catch (IllegalArgumentException ex) {
                newText = lastTaxText;
            }
            edtTax.setText(newText);
            lastTaxText = newText;

            int cursorPosition = edtTax.getText().length();
            if (newText.length() > 0 && Character.isDigit(newText.charAt(0))) {
                cursorPosition = NumberUtils.indexOfDigit(newText);
            }

            edtTax.setSelection(cursorPosition);

            NumberFormat format = NumberFormat.getCurrencyInstance(Constants.getSupportLocale());
            Currency currency = format.getCurrency();
            int decimal = currency.getDefaultFractionDigits();
            double divider = (int) Math.pow(10, decimal);
            if (TextUtils.isEmpty(numText)) {
                numText = "0";
            }
            double textValue = Double.parseDouble(numText);
            double taxValue = textValue / divider;

            receipt.setTaxEdit(taxValue);
            updateTotals();
        } else {
            ignoreTaxChange = false;
        }
    }

    private void updateTotals() {
        // The subtotal comes from the receipt with the surcharge and heavy-traffic flags plus
        // other and toll fees, then is raised to the minimum when at or below it. Example: 8.00
        // with minimum 10 shows 10.00 and the minimum label; exactly 10.00 also counts as minimum,
        // 10.01 does not.
        double totalSubTotal = receipt.getSubTotal(isAirportSurcharge(), isHeavyTraffic(), otherFee, tollFee);
        double subTotalAfterMinimum;
        if (totalSubTotal <= receipt.getMinimum()) {
            subTotalAfterMinimum = NumberUtils.round(receipt.getMinimum(), 2);
            tvSubTotalMinimum.setVisibility(View.VISIBLE);
            isMinimum = 1;
        } else {
            subTotalAfterMinimum = NumberUtils.round(totalSubTotal, 2);
            tvSubTotalMinimum.setVisibility(View.GONE);
            isMinimum = 0;
        }

        tvSubTotal.setText(NumberUtils.roundNumber(receipt.getCurrencyISO(), subTotalAfterMinimum));
        // The adjusted subtotal is written back to the receipt, which buildPaymentObject later
        // reads through getSubTotal().
        receipt.setSubTotal(subTotalAfterMinimum);
        double total = receipt.getTotal(subTotalAfterMinimum);
        tvTotalReceipt.setText(NumberUtils.roundNumber(receipt.getCurrencyISO(), total));
    }

    /**
     * Each payment button follows one pattern: confirm, show progress, disable only this button,
     * then call submitPayment with its type. enablePaymentButtons restores clickability on
     * failure.
     */
    @OnClick(R.id.btnCustomerPay) void onCustomerPay() {
        Messages.showMessageConfirm(getActivity(),R.string.confirm_store_card,() -> {
            Messages.showProgress(getActivity());
            mButtonCustomerPay.setClickable(false);
            submitPayment(Receipt.PAY_BY_PASSENGER);
        });
    }

    @OnClick(R.id.btnDirectBilling) void onDirectBillingPay() {
        Messages.showMessageConfirm(getActivity(),R.string.confirm_direct,() -> {
            Messages.showProgress(getActivity());
            btnDirectBilling.setClickable(false);
            submitPayment(Receipt.PAY_BY_DIRECT_BILLING);
        });
    }

    @OnClick(R.id.btnFleetCard) void onFleetCardPay() {
        Messages.showMessageConfirm(getActivity(),R.string.confirm_fleet_card,() -> {
            Messages.showProgress(getActivity());
            btnFleetCard.setClickable(false);
            submitPayment(Receipt.PAY_BY_FLEET_CARD);
        });
    }

    @OnClick(R.id.btnCash) void onCashClick() {
        Messages.showMessageConfirm(getActivity(),R.string.confirm_cash,() -> {
            Messages.showProgress(getActivity());
            mButtonPayCash.setClickable(false);
            submitPayment(Receipt.PAY_BY_CASH);
        });
    }

    /**
     * Card input first asks the server isShowZipCode; onSocketResponse handles the reply.
     */
    @OnClick(R.id.btnInput) void onInputClick() {
        callSocket(new RequestEvent("isShowZipCode", this));
    }

    @OnClick(R.id.btnB2B) void onB2BClick() {
        Messages.showMessageConfirm(getActivity(),R.string.confirm_b2b_terminal,() -> {
            Messages.showProgress(getActivity(), R.string.process_terminal);
            mButtonB2BTerminal.setClickable(false);
            submitPayment(Receipt.PAY_BY_B2B_TERMINAL);
        });
    }

    @OnClick(R.id.btnAirpay) void onAirpayClick() {
        Messages.showMessageConfirm(getActivity(),R.string.confirm_airpay,() -> {
            Messages.showProgress(getActivity(), R.string.process_terminal);
            mButtonAirpay.setClickable(false);
            submitPayment(Receipt.PAY_BY_AIRPAY);
        });
    }

    @OnClick(R.id.btnPrePaid) void onPrePaidClick() {
        Messages.showMessageConfirm(getActivity(),R.string.confirm_pre_paid,() -> {
            Messages.showProgress(getActivity());
            btnPrePaid.setClickable(false);
            submitPayment(Receipt.PAY_BY_PRE_PAID);
        });
    }

    /**
     * The keyboard request is posted so it runs after the focus change has been processed.
     */
    private void focusAndShowKeyboard(View view) {
        view.requestFocus();
        view.post(showKeyboardRunnable);
    }

    private Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the activity at run time to reach the input method service.
            FragmentActivity activity = getActivity();
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(editTip, 0);
            }
        }
    };

    @OnClick(R.id.imEdiTip) void onEditTipClick() {
        editTip.requestFocus();
        // Moves the cursor to the end of the tip before opening the keyboard.
        editTip.setSelection(editTip.length());
        focusAndShowKeyboard(editTip);
    }

    @OnClick(R.id.imvEditTax) void onEditTaxClick() {
        edtTax.requestFocus();
        edtTax.setSelection(edtTax.length());
        focusAndShowKeyboard(edtTax);
    }

    @Override
    public void onSocketResponse(String event, Object object) {
        switch (event) {
            case "isShowZipCode":
                try {
                    // The zip-code option is the server's answer, forced off for pricing type 1;
                    // the activity receives a PAY_BY_INPUT payment JSON as a string.
                    startActivity(InputCCActivity.getIntent(getActivity(), receipt.getBookId(),
                            ((boolean) object) && receipt.getPricingType() != 1,
                            receipt.getPricingType(), buildPaymentObject(Receipt.PAY_BY_INPUT).toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @OnClick(R.id.imEdiSubTotal) void onSubTotalClick() {
        new ReceiptPendingDialog(this).show();
    }

    /**
     * Sends only when the fare is non-zero; a zero fare shows an error toast and re-enables the
     * buttons. The socket event is complete, or payForHardWare when the payload carries a
     * destination, which buildPaymentObject adds for a STOPPED booking.
     */
    private void submitPayment(int paymentType) {
        try {
            JSONObject jsonObject = buildPaymentObject(paymentType);
            // The check reads the fare field of the payload, not the total.
            double total = jsonObject.getDouble("fare");
            if (total != 0) {
                String event = "complete";
                if (jsonObject.has("destination")) {
                    event = "payForHardWare";
                }
                RequestEvent request = new RequestEvent(jsonObject, event, this);
                request.setMode(1);
                callSocket(request);
            } else {
                Messages.showToast(getActivity(), getString(R.string.error_total_less_than), true);
                enablePaymentButtons();
            }
        } catch (NumberFormatException ex) {
            // A NumberFormatException while building the payload shows the correct-fare toast and
            // re-enables the buttons.
            Messages.showToast(getActivity(), getString(R.string.input_correct_fare), false);
            enablePaymentButtons();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores clickability on all seven buttons that payment handlers disable; visibility is left
     * untouched.
     */
    private void enablePaymentButtons() {
        mButtonCustomerPay.setClickable(true);
        btnDirectBilling.setClickable(true);
        mButtonPayCash.setClickable(true);
        mButtonB2BTerminal.setClickable(true);
        btnFleetCard.setClickable(true);
        btnPrePaid.setClickable(true);
        mButtonAirpay.setClickable(true);
    }

    private JSONObject buildPaymentObject(int type) throws JSONException {
        // Reads the subtotal last stored by updateTotals and rounds the total to two decimals.
        double subTotal = receipt.getSubTotal();
        double total = receipt.getTotal(subTotal);
        total = NumberUtils.round(total, 2);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("paymentType", type);
        jsonObject.put("total", total);
        jsonObject.put("fare", receipt.getFare());
        // divider and fareText are added in their own try, so a failure there does not stop the
        // rest of the payload.
        try {
            jsonObject.put("divider", currencyDivider);
            jsonObject.put("fareText", editBasicFare.getText().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The heavy-traffic amount is sent only while the flag is on, and tax is 0 whenever the
        // tax row is inactive.
        jsonObject.put("heavyTraffic", isHeavyTraffic() ? receipt.getHeavyTraffic() : 0.0);
        jsonObject.put("airportSurcharge", receipt.getAirportSurcharge());
        jsonObject.put("promoCode", receipt.getPromoCode());
        jsonObject.put("promoAmount", NumberUtils.round(receipt.getPromoValueBaseOnSubTotal(), 2));
        jsonObject.put("tip", NumberUtils.round(receipt.getTipValue(), 2));
        jsonObject.put("techFee", NumberUtils.round(receipt.getTechFeeValue(), 2));
        jsonObject.put("rushHour", receipt.getRushHour());
        jsonObject.put("partnerCommission", NumberUtils.round(receipt.getCommissionValue(), 2));
        double taxValue = receipt.isTaxActive() ? NumberUtils.round(receipt.getTaxValueBaseOnSubTotal(), 2) : 0;
        jsonObject.put("tax", taxValue);
        jsonObject.put("otherFees", otherFee);
        jsonObject.put("subTotal", NumberUtils.round(receipt.getSubTotal(), 2));
        jsonObject.put("isMinimum", isMinimum);
        jsonObject.put("otherFeesDetails", otherFeesDetails);
        jsonObject.put("tollFee", tollFee);
        jsonObject.put("pricingType", receipt.getPricingType());
        BookDB bookDB = BookDB.getInstance(getActivity());
        Book bookPayment = bookDB.getBookingForPayment();
        // For a booking not in STOPPED status the receipt's book id is used; for a STOPPED one the
        // destination is serialized with Gson and the book id comes from that booking.
        if (bookPayment.getStatus() != Book.STOPPED) {
            jsonObject.put("bookId", receipt.getBookId());
        } else {
            jsonObject.put("destination", new JSONObject(new Gson().toJson(bookPayment.getDestination())));
            jsonObject.put("bookId", bookPayment.getBookId());
        }
        return jsonObject;
    }

    @Override
    public void onRequestNetworkError() {
        // Buttons are re-enabled before the base class handles the error.
        enablePaymentButtons();
        super.onRequestNetworkError();
    }

    @Subscribe
    public void onSocket(SocketEvent event) {
        switch (event.status) {
            case "disconnect":
                // On disconnect while a message or progress is showing, buttons are re-enabled and
                // a cancel request is sent with 17 as its second argument.
                if (Messages.isShowing()){
                    onRequestNetworkError();
                    // cancel
                    callSocket(new RequestEvent("cancel", 17, null));
                }
                break;
        }
    }

    /**
     * when driver chose a payment method
     * to process payment
     * @param event PaymentCompleteEvent
     * */
    @Subscribe
    public void paymentComplete(PaymentCompleteEvent event){
        switch (event.getAction()){
            // FROM_INPUT goes straight to the completed screen with the event object.
            case PaymentCompleteEvent.FROM_INPUT:
                openPaymentCompleted(event.getObject());
                break;
            case PaymentCompleteEvent.FROM_RESULT:
                Messages.closeMessage();
                JSONObject jsonObject = (JSONObject) event.getObject();
                // Stays 404 when returnCode is missing, which falls to the default error branch.
                int returnCode = 404;
                try {
                    returnCode = jsonObject.getInt("returnCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String msg = null;
                switch (returnCode){
                    // 200 and 425 share the completion path. If the response says onShift is
                    // false, the driver is booked off locally and on the bus; then the booking and
                    // stored receipt are deleted before the completed screen opens.
                    case 200:
                    case 425:
                        FragmentActivity activity = getActivity();
                        try {
                            JSONObject json = jsonObject.getJSONObject("response");
                            if (json.has("onShift") && !json.getBoolean("onShift")) {
                                OperationDB.getInstance(activity).updateStatusDriver(Operation.BOOK_OFF);
                                bus.post(new Operation(Operation.BOOK_OFF));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        BookDB.getInstance(activity).deleteBook(receipt.getBookId());
                        ReceiptDB.getInstance(activity).clear();
                        openPaymentCompleted(event.getObject());
                        break;
                    // After the driver confirms, 450 offers direct billing and 451 offers the
                    // fleet methods.
                    case 450:
                        onPrePaidNotEnough(true);
                        break;
                    case 451:
                        onPrePaidNotEnough(false);
                        break;
                    default:
                        // For Airpay receipts a failure keeps the Airpay button and adds the fleet
                        // methods as alternatives.
                        if (receipt.getPaymentType() == Receipt.AIRPAY) {
                            hidePaymentButtons();
                            mButtonAirpay.setVisibility(View.VISIBLE);
                            showPaymentMethodButtons();
                        }
                        msg = getString(ErrorCode.getErrorCode(returnCode));
                        break;
                }
                // Only the error path sets msg. It re-enables the buttons and appends any
                // non-empty server message in parentheses, as error (server message).
                if (!TextUtils.isEmpty(msg)) {
                    enablePaymentButtons();
                    try {
                        JSONObject response = jsonObject.getJSONObject("response");
                        if (response.has("message")) {
                            String message = response.getString("message");
                            if (!TextUtils.isEmpty(message)) {
                                msg = String.format(Locale.getDefault(), "%s (%s)", msg, message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Messages.showMessage(getActivity(), msg);
                }
                break;
        }
    }

    private void onPrePaidNotEnough(final boolean isDirectBilling) {
        // After confirm, all buttons are hidden and either direct billing alone or the fleet
        // methods are shown.
        Messages.showMessageConfirm(getActivity(), R.string.pre_paid_not_enough, () -> {
            hidePaymentButtons();
            if (isDirectBilling) {
                btnDirectBilling.setVisibility(View.VISIBLE);
            } else {
                showPaymentMethodButtons();
            }
        });
    }

    private void openPaymentCompleted(Object object) {
        Intent intent = new Intent(getActivity(), PaymentCompletedActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing PaymentCompletedActivity in
        // the task; the result's string form travels as the receipt_payment extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("receipt_payment", object.toString());
        startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.receipt_pending_activity;
    }

    @Override
    public void onDestroyView() {
        // Dismisses the no-show popup so it does not outlive the view.
        super.onDestroyView();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
