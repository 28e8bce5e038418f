/*
 * Shows one completed trip's receipt, passed in through the launching intent, and lets the driver
 * inspect its fare breakdown, email it or print it. onCreate reads the Receipt, and showReceipt
 * fills the main table, hiding each fee row whose flag on the receipt is off. Tapping the subtotal
 * opens a dialog that applies the same rule to the surcharges behind it. The options menu starts
 * either an email request over the socket, which onSocketResponse answers later, or a print job.
 * The scroll arrow and the expandable table share the scrollExpanded flag, which is read before it
 * is flipped.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import ca.galsaren.meter.BtMeterApplication;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.utils.AnimationUtils;
import com.mivitra.taxidriver.client.core.utils.EmailValidator;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.PrintUtils;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptDetailActivity extends DriverActivity {
    /**
     * Set once in onCreate and read by every other method, so none of them may run before
     * onCreate.
     */
    private Receipt receipt;
    @Inject ActionBar actionBar;
    @InjectView(R.id.llSrc) LinearLayout llSrc;
    @InjectView(R.id.tbScrollReceipt) TableLayout tbScrollReceipt;
    @InjectView(R.id.ivScrollReceiptDetail) ImageView ivScrollReceiptDetail;
    /**
     * Kept from the send dialog so the success toast in onSocketResponse can name the address; it
     * holds the last address that passed validation.
     */
    private String email;
    /**
     * Passed to AnimationUtils.scrollView before each flip; it starts false and onCreate resets it
     * to false.
     */
    private boolean scrollExpanded = false;

    @OnClick({R.id.trStatus, R.id.trCustomer, R.id.view1})
    void onStatusClick() {
        //no implement yet
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scrollExpanded = false;
        // The intent must carry a Serializable Receipt under "receipt". showReceipt reads it
        // right away, so a missing extra fails here with a NullPointerException.
        receipt = (Receipt) getIntent().getSerializableExtra("receipt");
        showReceipt();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.receipt_detail_activity;
    }

    private void showReceipt(){
        String currencyISO = receipt.getCurrencyISO();
        actionBar.setTitle(getString(R.string.bookID) + ": " + receipt.getBookId());
        ((TextView) findById(R.id.tvAddressFromReceiptDetail)).setText(receipt.getPickup());
        ((TextView) findById(R.id.tvAddressToReceiptDetail)).setText(receipt.getDestination());
        // The placeholder name "--- ---" leaves tvCustomer with its layout text. The "Car-hailing"
        // check that follows is case-sensitive, unlike the equalsIgnoreCase checks on the booking
        // source below.
        if (!receipt.getCustomerName().equals("--- ---")){
            ((TextView) findById(R.id.tvCustomer)).setText(receipt.getCustomerName());
            if ("Car-hailing".equals(receipt.getBookFrom())) {
                ((TextView) findById(R.id.tvCustomer)).setText(R.string.cab_hailing);
            }
        }
        ((TextView) findById(R.id.tvStatus)).setText(receipt.getPaiByString());
        ((TextView) findById(R.id.tvSubtotal)).setText(NumberUtils.roundNumber(currencyISO, receipt.getSubTotal()));
        ((TextView) findById(R.id.tvTaxReceipt)).setText(NumberUtils.roundNumber(currencyISO, receipt.getTax()));
        ((TextView) findById(R.id.tvFareReceiptDetail)).setText(NumberUtils.roundNumber(currencyISO, receipt.getFare()));
        ((TextView) findById(R.id.tvPromotionReceipt)).setText(NumberUtils.roundNumber(currencyISO, receipt.getPromoAmount()));
        ((TextView) findById(R.id.tvTotalCloseReceipt)).setText(NumberUtils.roundNumber(currencyISO, receipt.getTotal()));
        // Each optional fee follows one pattern: fill the value when its flag is on, otherwise
        // hide the whole row with GONE so it takes no space.
        if (receipt.isTechFeeActive()) {
            ((TextView) findById(R.id.tvTechFeeReceipt)).setText(NumberUtils.roundNumber(currencyISO, receipt.getTechFee()));
        } else {
            findById(R.id.rlTF).setVisibility(View.GONE);
        }
        // The booking fee row shows the partner commission, not a separate booking fee. It appears
        // when the flag is on, or when the source is "Partner" or "mDispatcher" in any letter
        // case, even with the flag off.
        if (receipt.isBookingFeeActive() || "Partner".equalsIgnoreCase(receipt.getBookFrom()) || "mDispatcher".equalsIgnoreCase(receipt.getBookFrom())) {
            ((TextView) findById(R.id.tvBookingFee)).setText(NumberUtils.roundNumber(currencyISO, receipt.getPartnerCommission()));
        } else {
            findById(R.id.rlBookingFee).setVisibility(View.GONE);
        }
        if (receipt.isTaxActive()) {
            ((TextView) findById(R.id.tvTaxReceipt)).setText(NumberUtils.roundNumber(currencyISO, receipt.getTax()));
        } else {
            findById(R.id.rlTax).setVisibility(View.GONE);
        }
        // Only the exact value 1 shows the minimum label; 0, 2 or any other value hides it.
        if (receipt.getIsMinimum() == 1) {
            findById(R.id.tvMinimum).setVisibility(View.VISIBLE);
        } else {
            findById(R.id.tvMinimum).setVisibility(View.GONE);
        }
        if (receipt.isTipActive()) {
            ((TextView) findById(R.id.tvTipReceipt)).setText(NumberUtils.roundNumber(currencyISO, receipt.getTip()));
        } else {
            findById(R.id.rlTipRCDT).setVisibility(View.GONE);
        }
    }

    @OnClick({R.id.llSrc, R.id.ivScrollReceiptDetail})
    protected void onScrollClick(){
        // The animation gets the current flag before toggleScrollArrow flips it. From false:
        // scrollView runs with false, the arrow becomes down_src and the flag becomes true; the
        // next tap passes true, sets up_scr and leaves false.
        AnimationUtils.scrollView(tbScrollReceipt, llSrc, ivScrollReceiptDetail, scrollExpanded);
        scrollExpanded = toggleScrollArrow();
    }

    /**
     * Returns the negated flag without storing it; the caller assigns the result back to
     * scrollExpanded.
     */
    boolean toggleScrollArrow(){
        if (scrollExpanded)
            ivScrollReceiptDetail.setBackgroundResource(R.drawable.up_scr);
        else
            ivScrollReceiptDetail.setBackgroundResource(R.drawable.down_src);

        return !scrollExpanded;
    }

    @OnClick(R.id.llSubtotal)
    void onSubTotalClick(){
        AlertDialog.Builder builder = Messages.getBuilder(this);
        // Inflated with a null parent and attachToRoot false, because the dialog hosts the view
        // once setView is called.
        View mView = getLayoutInflater().inflate(R.layout.receipt_detail_dialog, null, false);
        builder.setView(mView);
        String currencyISO = receipt.getCurrencyISO();
        ((TextView) mView.findViewById(R.id.tvBasicFare)).setText(NumberUtils.roundNumber(currencyISO, receipt.getFare()));
        ((TextView) mView.findViewById(R.id.tvSubTotal)).setText(NumberUtils.roundNumber(currencyISO, receipt.getSubTotal()));
        if (receipt.getIsMinimum() == 1)
            mView.findViewById(R.id.tvMinimumDialog).setVisibility(View.VISIBLE);
        else
            mView.findViewById(R.id.tvMinimumDialog).setVisibility(View.GONE);
        if (receipt.isAirportActive()){
            ((TextView) mView.findViewById(R.id.tvAirportSurchg)).setText(NumberUtils.roundNumber(currencyISO, receipt.getAirportSurcharge()));
        } else {
            // Each surcharge row is hidden together with its divider view so no stray separator
            // stays between visible rows.
            mView.findViewById(R.id.llAirportSurcharge).setVisibility(View.GONE);
            mView.findViewById(R.id.viewAF).setVisibility(View.GONE);
        }
        if (receipt.isHeavyTrafficActive()){
            ((TextView) mView.findViewById(R.id.tvSurchg)).setText(NumberUtils.roundNumber(currencyISO, receipt.getHeavyTraffic()));
        } else {
            mView.findViewById(R.id.llSurcharge).setVisibility(View.GONE);
            mView.findViewById(R.id.viewHT).setVisibility(View.GONE);
        }
        if (receipt.isOtherFeeActive()){
            ((TextView) mView.findViewById(R.id.tvOtherFee)).setText(NumberUtils.roundNumber(currencyISO, receipt.getOtherFees()));
        } else {
            mView.findViewById(R.id.llOthersFee).setVisibility(View.GONE);
            mView.findViewById(R.id.viewOF).setVisibility(View.GONE);
        }
        if (receipt.isRushHourActive()){
            ((TextView) mView.findViewById(R.id.tvRushHour)).setText(NumberUtils.roundNumber(currencyISO, receipt.getRushHour()));
        } else {
            mView.findViewById(R.id.llRushHour).setVisibility(View.GONE);
            mView.findViewById(R.id.viewRH).setVisibility(View.GONE);
        }
        if (receipt.isMeetDriverActive()){
            ((TextView) mView.findViewById(R.id.tvMeetDriver)).setText(NumberUtils.roundNumber(currencyISO, receipt.getMeetDriverFee()));
        } else {
            mView.findViewById(R.id.llMeetDriver).setVisibility(View.GONE);
            mView.findViewById(R.id.viewMeet).setVisibility(View.GONE);
        }
        if (receipt.isTollFeeActive()){
            ((TextView) mView.findViewById(R.id.tvTollFee)).setText(NumberUtils.roundNumber(currencyISO, receipt.getTollFee()));
        } else {
            mView.findViewById(R.id.llTollFee).setVisibility(View.GONE);
            mView.findViewById(R.id.viewTollFee).setVisibility(View.GONE);
        }

        // The dialog has only this button, and it just dismisses; nothing on the receipt changes.
        builder.setPositiveButton(getString(R.string.close), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than email or printer, including the home arrow, closes the screen with
        // the same slide animation as back. True is always returned, so no item reaches the
        // superclass.
        if(item.getItemId() == R.id.action_email_receipt) {
            showSendEmailDialog();
        } else if (item.getItemId() == R.id.action_printer) {
            printReceipt();
        } else {
            finish();
            overridePendingTransition(R.anim.from_right_to_left, 0);
        }

        return true;
    }

    private void printReceipt() {
        // The PrintUtils instance is not kept, so any printing has to start from this constructor
        // call. The second argument is passed as null.
        new PrintUtils(this, null, receipt, bus);
    }

    private void showSendEmailDialog() {
        View mView = getLayoutInflater().inflate(R.layout.dialog_send_email, null, false);
        EditText edtEmailTo = (EditText) mView.findViewById(R.id.edtEmailTo);
        edtEmailTo.setOnClickListener(v -> {
            ivScrollReceiptDetail.setBackgroundResource(R.drawable.up_scr);
            scrollExpanded = !scrollExpanded;
        });
        // On send the input is trimmed, then checked for emptiness before format. Each failure
        // shows its own toast and sends no request.
        Messages.showMessageConfirm(this, mView, R.string.cancel, R.string.send,
                () -> {
                    email = edtEmailTo.getText().toString().trim();
                    if(!TextUtils.isEmpty(email)){
                        if(EmailValidator.validate(email)){
                            // This progress indicator stays up until onSocketResponse closes it.
                            Messages.showProgress(this);
                            JSONObject jsonObj = ServiceUtils.getJSONSendReceipt(email,receipt.getBookId(), true);
                            callSocket(new RequestEvent(jsonObj, "sendMailApp", this));
                        } else {
                            Messages.showToast(this, getString(R.string.invalidate_email), false);
                        }
                    } else {
                        Messages.showToast(this, getString(R.string.email_first), false);
                    }

                });
    }

    @Override
    public void onSocketResponse(String eventName, final Object data) {
        // Closes the progress before the UI-thread hop, so it is dismissed whether or not the
        // reply parses.
        Messages.closeMessage();
        runOnUiThread(() -> {
            JSONObject object = (JSONObject) data;
            try {
                // returnCode is compared as the string "200". If the key is missing, a
                // JSONException is caught and only printed, so the driver sees no toast at all.
                if ("200".equals(object.getString("returnCode"))) {
                    Messages.showToast(this, getString(R.string.send_receipt_ok, email), true);
                } else {
                    Messages.showToast(this, getString(R.string.send_receipt_error), true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_email_print, menu);
        // the printer needs a connected meter and a fleet that requires one
        if (getHardwareConnectionState() != 3 && !BtMeterApplication.getAppInstance().isMeterConnected()
                || !FleetInfoDB.getInstance(this).isRequireHardwareMeter()) {
            menu.findItem(R.id.action_printer).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed(){
        // Mirrors the menu's fallback branch; super is not called, so finish alone closes the
        // screen and the slide animation replaces the default one.
        finish();
        overridePendingTransition(R.anim.from_right_to_left, 0);
    }
}
