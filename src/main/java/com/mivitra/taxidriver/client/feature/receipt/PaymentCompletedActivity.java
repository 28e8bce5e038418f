/*
 * Parses the paid receipt from the receipt_payment extra and shows its booking id, payer and
 * total. The signature and print buttons appear only where they apply. The completeFrom extra
 * tells where the ticket sits in that JSON. Both the done button and back go through
 * onBackPressed, which opens the main screen with FragmentEvent(1) instead of returning.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.PrintUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The paid trip's receipt, from the payment reply or the "complete" push. From here the passenger
 * can sign and the receipt can be printed; done or back leads to the main screen.
 */
public class PaymentCompletedActivity extends DriverActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findById(R.id.btnCompletedDone).setOnClickListener(v -> onBackPressed());
        try {
            // A malformed extra raises JSONException, which skips all of the setup below and
            // leaves the views as the layout defines them.
            JSONObject payment = new JSONObject(getIntent().getStringExtra("receipt_payment"));
            // The push carries {ticket, payment, onShift} itself; a payment reply carries it under
            // "response".
            JSONObject ticketJson = getIntent().getBooleanExtra("completeFrom", false) ? payment : payment.getJSONObject("response");
            // Gson maps the ticket object onto Receipt. The whole ticket must parse before any
            // view is filled.
            Receipt receipt = new Gson().fromJson(ticketJson.getJSONObject("ticket").toString(), Receipt.class);

            ((TextView) findById(R.id.tvCompletedBookId)).setText(getString(R.string.bookID) + ": " + receipt.getBookId());
            ((TextView) findById(R.id.tvCompletedPaidBy)).setText(receipt.getPaiByString());
            ((TextView) findById(R.id.tvCompletedTotal)).setText(NumberUtils.roundNumber(receipt.getCurrencyISO(), receipt.getTotal()));

            View btnSignature = findById(R.id.btnCompletedSignature);
            // Signature is offered only when the receipt asks for the traveller's signature, and
            // the signature screen gets the booking id.
            btnSignature.setVisibility(receipt.isTravellerSignature() ? View.VISIBLE : View.GONE);
            btnSignature.setOnClickListener(v -> startActivity(new Intent(this, SignatureActivity.class).putExtra("bookID", receipt.getBookId())));

            // Printing goes through the fleet's meter printer; PrintUtils says when it is not
            // connected.
            View btnPrint = findById(R.id.btnCompletedPrint);
            // Shown only for fleets that require a hardware meter.
            btnPrint.setVisibility(FleetInfoDB.getInstance(this).isRequireHardwareMeter() ? View.VISIBLE : View.GONE);
            // The ticket JSON itself goes to the printer rather than the parsed Receipt, so every
            // field the server sent is available for the printout.
            btnPrint.setOnClickListener(v -> new PrintUtils(this, ticketJson, null, bus));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The trip is paid, so there is no way back to its receipt.
     */
    @Override
    public void onBackPressed() {
        startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(1));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.payment_completed_activity;
    }
}
