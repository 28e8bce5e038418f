/*
 * Builds the alert dialog in which the user reviews and edits a pending receipt's charges before
 * confirming. The constructor inflates the layout, lets ButterKnife fill the view fields and
 * attach listeners, then shows or hides each fee row from the Receipt flags and prefills values
 * from the PendingReceiptFragment. Every edit of the fare, other-fee or toll field is reformatted
 * through NumberUtils and triggers calculateSubTotal. ignoreTextChange is shared by all three
 * handlers to skip the echo of their own setText. The positive button turns the field texts back
 * into amounts and hands them to the fragment.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnTextChanged;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.constants.Constants;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;

import java.text.NumberFormat;

/**
 * Extends the builder rather than the dialog, so callers create and show it; the button lambdas
 * keep references to the injected views.
 */
public class ReceiptPendingDialog extends AlertDialog.Builder {

    /**
     * Filled by ButterKnife.inject in the constructor; none of these fields may be used before
     * that call.
     */
    @InjectView(R.id.llAirportSurcharge)
    LinearLayout llAirportSurcharge;

    @InjectView(R.id.llRushHour)
    LinearLayout llRushHour;

    @InjectView(R.id.llHeavyTraffic)
    LinearLayout llHeavyTraffic;

    @InjectView(R.id.llOthersFee)
    LinearLayout llOthersFee;

    @InjectView(R.id.llMeetDriver)
    LinearLayout llMeetDriver;

    @InjectView(R.id.edtFare)
    EditText edtFare;

    @InjectView(R.id.edtOtherFee)
    EditText edtOtherFee;

    @InjectView(R.id.edtOtherFeeDetail)
    EditText edtOtherFeeDetail;

    @InjectView(R.id.edtTollFee)
    EditText edtTollFee;

    @InjectView(R.id.tvRushHour)
    TextView tvRushHour;

    @InjectView(R.id.tvMeetDriver)
    TextView tvMeetDriver;

    @InjectView(R.id.tvAirport)
    TextView tvAirport;

    @InjectView(R.id.tvSubTotal)
    TextView tvSubTotal;

    @InjectView(R.id.chbHeavyTraffic)
    CheckBox chbHeavyTraffic;

    @InjectView(R.id.tvSubTotalMinimum)
    TextView tvSubTotalMinimum;

    /**
     * Each separator is hidden or shown together with one row: 1 airport, 2 meet driver, 3 rush
     * hour, 4 heavy traffic, 5 other fee, 6 note, 7 toll.
     */
    @InjectView(R.id.view1)
    View view1;

    @InjectView(R.id.view2)
    View view2;

    @InjectView(R.id.view3)
    View view3;

    @InjectView(R.id.view4)
    View view4;

    @InjectView(R.id.view5)
    View view5;

    @InjectView(R.id.view6)
    View view6;

    @InjectView(R.id.view7)
    View view7;

    @InjectView(R.id.llTollFee)
    LinearLayout llTollFee;

    /**
     * Last successfully formatted text, restored when formatText throws IllegalArgumentException;
     * the toll handler reads and writes lastOtherFeeText too.
     */
    private String lastFareText, lastOtherFeeText;
    /**
     * True only between a handler's own setText and the nested callback that setText causes; that
     * nested call clears it instead of reformatting.
     */
    private boolean ignoreTextChange = false;

    /**
     * Set in the constructor before any check or text is written, because the handlers those
     * writes trigger read it.
     */
    Receipt receipt;

    public ReceiptPendingDialog(PendingReceiptFragment pendingReceiptFragment) {
        super(pendingReceiptFragment.getActivity(), R.style.AppCompat_AlertDialog);
        // Inflated with a null parent because setView hands it to the dialog.
        View mLayout = pendingReceiptFragment.getActivity().getLayoutInflater().inflate(R.layout.receipt_pending_dialog, null, false);
        ButterKnife.inject(this, mLayout);
        setView(mLayout);
        // Must come before the setChecked and setText calls below, which fire handlers that read
        // receipt.
        receipt = pendingReceiptFragment.getReceipt();
        String currencyISO = receipt.getCurrencyISO();
        // Each inactive fee hides its row and its separator; active fixed fees are shown as
        // rounded labels.
        if (receipt.isAirportActive()) {
            tvAirport.setText(NumberUtils.roundNumber(currencyISO, receipt.getAirportSurcharge()));
        } else {
            llAirportSurcharge.setVisibility(View.GONE);
            view1.setVisibility(View.GONE);
        }

        if (receipt.isHeavyTrafficActive()) {
            // Setting the check fires onHeavyTrafficChecked if the state changes, so a subtotal
            // may be computed this early with the still-empty fields counted as zero.
            chbHeavyTraffic.setChecked(pendingReceiptFragment.isHeavyTraffic());
        } else {
            llHeavyTraffic.setVisibility(View.GONE);
            view4.setVisibility(View.GONE);
        }

        if (receipt.isRushHourActive()) {
            tvRushHour.setText(NumberUtils.roundNumber(currencyISO, receipt.getRushHour()));
        } else {
            llRushHour.setVisibility(View.GONE);
            view3.setVisibility(View.GONE);
        }

        if (receipt.isOtherFeeActive()) {
            edtOtherFee.setText(NumberUtils.roundNumber(currencyISO, pendingReceiptFragment.getOther()));
        } else {
            llOthersFee.setVisibility(View.GONE);
            view5.setVisibility(View.GONE);
        }

        if (receipt.isMeetDriverActive()) {
            tvMeetDriver.setText(NumberUtils.roundNumber(currencyISO, receipt.getMeetDriverFee()));
        } else {
            llMeetDriver.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
        }

        // This setText runs onFareTextChanged, which reformats the fare and fills tvSubTotal, so
        // no explicit calculateSubTotal call is needed.
        edtFare.setText(NumberUtils.roundNumber(currencyISO, receipt.getFare()));
        // A fare that may not be edited loses focusability in both key and touch modes; an
        // editable one takes initial focus.
        if (!receipt.isEditBasicFare()) {
            edtFare.setFocusable(false);
            edtFare.setFocusableInTouchMode(false);
        } else {
            edtFare.requestFocus();
        }

        if (!receipt.isEditOtherFees()) {
            edtOtherFee.setFocusable(false);
            edtOtherFee.setFocusableInTouchMode(false);
        }

        // The note field shows only when notes are allowed, and earlier details are restored only
        // when non-empty.
        if (receipt.isAddNote()) {
            edtOtherFeeDetail.setVisibility(View.VISIBLE);
            view6.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(pendingReceiptFragment.getOtherFeesDetails())) edtOtherFeeDetail.setText(pendingReceiptFragment.getOtherFeesDetails());
        }

        if (receipt.isTollFeeActive()) {
            llTollFee.setVisibility(View.VISIBLE);
            view7.setVisibility(View.VISIBLE);
            edtTollFee.setText(NumberUtils.roundNumber(currencyISO, pendingReceiptFragment.getTollFee()));
        }

        setPositiveButton(R.string.yes, (dialog, which) -> {
            // Formatted texts keep every digit, so dividing by 10 to the currency's default
            // fraction digits restores the amount: with 2 digits the divider is 100, and "12.50"
            // becomes "1250", then 12.5. The currency comes from Constants.getSupportLocale(), not
            // the receipt's currencyISO.
            int divider = (int) Math.pow(10, (NumberFormat.getCurrencyInstance(Constants.getSupportLocale()).getCurrency().getDefaultFractionDigits()));
            String fare = edtFare.getText().toString();
            fare = NumberUtils.replaceSaudi(fare);
            fare = fare.replaceAll("[^0-9]", "");
            // Inactive fees stay "0" so they pass zero to the fragment.
            String other = "0";
            if (receipt.isOtherFeeActive()) {
                other = edtOtherFee.getText().toString();
                other = NumberUtils.replaceSaudi(other);
                other = other.replaceAll("[^0-9]", "");
            }
            String tollFee = "0";
            if (receipt.isTollFeeActive()) {
                tollFee = edtTollFee.getText().toString();
                tollFee = NumberUtils.replaceSaudi(tollFee);
                tollFee = tollFee.replaceAll("[^0-9]", "");
            }
            // The fragment gets the checkbox state and three scaled amounts; the note text is
            // stored separately afterwards.
            pendingReceiptFragment.applyFareUpdate(chbHeavyTraffic.isChecked(), Double.parseDouble(fare) / divider , Double.parseDouble(other) / divider, Double.parseDouble(tollFee) / divider);
            pendingReceiptFragment.setOtherFeesDetails(edtOtherFeeDetail.getText().toString());
        });

        // The empty listener only adds the button; the dialog closes on click and the fragment is
        // left unchanged.
        setNegativeButton(R.string.cancel, (dialog, which) -> {

        });
    }

    /**
     * Recomputes tvSubTotal. Fare, rush hour, other and toll are read as digit strings scaled by
     * digits, while airport, heavy-traffic and meet-driver amounts come straight from receipt.
     * With 2 fraction digits, fare "1250" and rush hour "300" give 12.5 + 3 = 15.5; with a minimum
     * of 20 the total shown is 20 and tvSubTotalMinimum appears.
     */
    private void calculateSubTotal() {
        try {

            int digits = (int) Math.pow(10, (NumberFormat.getCurrencyInstance(Constants.getSupportLocale()).getCurrency().getDefaultFractionDigits()));

            String fare = edtFare.getText().toString();
            fare = NumberUtils.replaceSaudi(fare);
            fare = fare.replaceAll("[^0-9]", "");
            // An emptied field counts as zero instead of failing to parse.
            if(TextUtils.isEmpty(fare)) fare = "0";

            String other = "0";
            if (receipt.isOtherFeeActive()) {
                other = edtOtherFee.getText().toString();
                other = NumberUtils.replaceSaudi(other);
                other = other.replaceAll("[^0-9]", "");
            }
            if(TextUtils.isEmpty(other)) other = "0";

            String tollFee = "0";
            if (receipt.isTollFeeActive()) {
                tollFee = edtTollFee.getText().toString();
                tollFee = NumberUtils.replaceSaudi(tollFee);
                tollFee = tollFee.replaceAll("[^0-9]", "");
            }
            if(TextUtils.isEmpty(tollFee)) tollFee = "0";

            String rushHour = "0";
            if (receipt.isRushHourActive()) {
                // Rush hour is read back from its label, so it uses the amount as displayed.
                rushHour = tvRushHour.getText().toString();
                rushHour = NumberUtils.replaceSaudi(rushHour);
                rushHour = rushHour.replaceAll("[^0-9]", "");
            }

            double total = Double.parseDouble(fare) / digits + Double.parseDouble(rushHour) / digits + Double
                    .parseDouble(other) / digits + (receipt.isAirportActive() ? receipt.getAirportSurcharge() : 0) + (chbHeavyTraffic.isChecked() ? receipt
                    .getHeavyTraffic() : 0) + (receipt.isMeetDriverActive() ? receipt.getMeetDriverFee() : 0) + Double.parseDouble(tollFee) / digits;
            // A total exactly equal to the minimum also shows the minimum notice.
            if (total <= receipt.getMinimum()) {
                total = receipt.getMinimum();
                tvSubTotalMinimum.setVisibility(View.VISIBLE);
            } else {
                tvSubTotalMinimum.setVisibility(View.GONE);
            }

            tvSubTotal.setText(NumberUtils.roundNumber(receipt.getCurrencyISO(), total));

        } catch (Exception e) {
            // Exceptions are only printed, so a failed parse leaves the previous subtotal on
            // screen.
            e.printStackTrace();
        }
    }

    @OnCheckedChanged(R.id.chbHeavyTraffic)
    void onHeavyTrafficChecked() {
        // Runs on every check change, since the heavy-traffic amount is added only while checked.
        calculateSubTotal();
    }

    @OnTextChanged(R.id.edtFare)
    void onFareTextChanged(CharSequence s) {
        // setText below re-enters this method synchronously; with the flag already set, that
        // nested call just clears it and returns.
        if (!ignoreTextChange) {
            ignoreTextChange = true;
            String fareStr = s.toString();
            fareStr = NumberUtils.replaceSaudi(fareStr);
            String currency = receipt.getCurrencyISO();
            // Only digits are kept, so separators and symbols from the previous formatting are
            // dropped before formatText rebuilds the text.
            fareStr = fareStr.replaceAll("[^0-9]", "");
            try {
                fareStr = NumberUtils.formatText(fareStr, currency);
            } catch (IllegalArgumentException e) {
                // A rejected value reverts to the last formatted fare.
                fareStr = lastFareText;
            }
            edtFare.setText(fareStr);
            lastFareText = fareStr;

            // Reposition the caret after reformatting.
            int pos = edtFare.getText().length();
            // If the formatted text starts with a digit, the caret goes to the position
            // NumberUtils.indexOfDigit returns for it; otherwise it goes to the end.
            int pos1 = fareStr.length() > 0 && Character.isDigit(fareStr.charAt(0)) ? NumberUtils.indexOfDigit(fareStr) : pos;
            edtFare.setSelection(pos1);
            calculateSubTotal();
        } else {
            ignoreTextChange = false;
        }
    }

    @OnTextChanged(R.id.edtOtherFee)
    void onOtherTextChanged(CharSequence s) {
        // Same reformat-and-recompute cycle as the fare handler, using the shared ignoreTextChange
        // flag.
        if (!ignoreTextChange) {
            ignoreTextChange = true;
            String otherFeeStr = s.toString();
            otherFeeStr = NumberUtils.replaceSaudi(otherFeeStr);
            String currency = receipt.getCurrencyISO();
            otherFeeStr = otherFeeStr.replaceAll("[^0-9]", "");
            try {
                otherFeeStr = NumberUtils.formatText(otherFeeStr, currency);
            } catch (IllegalArgumentException e) {
                otherFeeStr = lastOtherFeeText;
            }
            edtOtherFee.setText(otherFeeStr);
            lastOtherFeeText = otherFeeStr;

            // Reposition the caret after reformatting.
            int pos = edtOtherFee.getText().length();
            int pos1 = otherFeeStr.length() > 0 && Character.isDigit(otherFeeStr.charAt(0)) ? NumberUtils.indexOfDigit(otherFeeStr) : pos;
            edtOtherFee.setSelection(pos1);
            calculateSubTotal();
        } else {
            ignoreTextChange = false;
        }
    }

    @OnTextChanged(R.id.edtTollFee)
    void onTollFeeChange(CharSequence s) {
        // Same cycle again for the toll field.
        if (!ignoreTextChange) {
            ignoreTextChange = true;
            String tollFeeStr = s.toString();
            tollFeeStr = NumberUtils.replaceSaudi(tollFeeStr);
            String currency = receipt.getCurrencyISO();
            tollFeeStr = tollFeeStr.replaceAll("[^0-9]", "");
            try {
                tollFeeStr = NumberUtils.formatText(tollFeeStr, currency);
            } catch (IllegalArgumentException e) {
                // Falls back to lastOtherFeeText, which the other-fee handler also writes.
                tollFeeStr = lastOtherFeeText;
            }
            edtTollFee.setText(tollFeeStr);
            lastOtherFeeText = tollFeeStr;

            // Reposition the caret after reformatting.
            int pos = edtTollFee.getText().length();
            int pos1 = tollFeeStr.length() > 0 && Character.isDigit(tollFeeStr.charAt(0)) ? NumberUtils.indexOfDigit(tollFeeStr) : pos;
            edtTollFee.setSelection(pos1);
            calculateSubTotal();
        } else {
            ignoreTextChange = false;
        }
    }
}
