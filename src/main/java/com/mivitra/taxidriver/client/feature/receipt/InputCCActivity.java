/*
 * Collects card details, either typed in or read by the UniMagSwipe reader, adds them to the
 * payment JSON from the intent, and sends the result as a "complete" request. The reader follows
 * the activity's lifecycle: it is created in onCreate and gets onResume, onPause and onDestroy in
 * step with the activity. Reader callbacks switch to the UI thread before they touch any view. A
 * read card fills the number and expiry fields and is kept in card. The reply comes to
 * onPaymentComplete, which either clears the booking and receipt and finishes, or shows the error.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.britebex.models.BritebexCard;
import com.britebex.models.SwipedCard;
import com.britebex.models.Tender;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.ReceiptDB;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.payment.ErrorCode;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.receipt.event.PaymentCompleteEvent;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card payment of the pending receipt: the driver types the card in or swipes it on the uniMag
 * reader. The payment goes out as "complete" with the receipt's payment fields and the card.
 */
public class InputCCActivity extends DriverActivity implements UniMagSwipe.Callbacks {

    private static final String BOOK_ID = "bookId";
    private static final String SHOW_ZIP_CODE = "showZipCode";
    private static final String PAYMENT = "payment";

    private EditText edtCardNumber;
    private EditText edtCardExpiry;
    private EditText edtCardCvv;
    private EditText edtZipCode;
    private TextView tvSwipeStatus;
    private View btnSwipeCard;
    private UniMagSwipe swipe;
    /**
     * The last card the reader delivered, or null until a swipe. It counts as swiped only while
     * the number field still equals its number.
     */
    private BritebexCard card;

    /**
     * paymentJson is PendingReceiptFragment's payment object for type 2; it carries the pricing
     * type too.
     */
    public static Intent getIntent(Context context, String bookId, boolean showZipCode, int pricingType, String paymentJson) {
        Intent intent = new Intent(context, InputCCActivity.class);
        intent.putExtra(BOOK_ID, bookId);
        intent.putExtra(SHOW_ZIP_CODE, showZipCode);
        intent.putExtra(PAYMENT, paymentJson);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        edtCardNumber = findById(R.id.edtCardNumber);
        edtCardExpiry = findById(R.id.edtCardExpiry);
        edtCardCvv = findById(R.id.edtCardCvv);
        edtZipCode = findById(R.id.edtZipCode);
        // The zip field is shown only when the caller asks for it. Its visibility later decides
        // whether a zip code is required and sent.
        edtZipCode.setVisibility(getIntent().getBooleanExtra(SHOW_ZIP_CODE, false) ? View.VISIBLE : View.GONE);
        tvSwipeStatus = findById(R.id.tvSwipeStatus);
        btnSwipeCard = findById(R.id.btnSwipeCard);
        // swipe is assigned a few lines below, before the screen can be tapped, so the lambda
        // finds it set.
        btnSwipeCard.setOnClickListener(v -> swipe.beginSwipe());
        findById(R.id.btnPayCard).setOnClickListener(v -> onPayClick());

        swipe = UniMagSwipe.with(this);
        swipe.setCallbacks(this);
        swipe.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        swipe.onResume();
    }

    @Override
    protected void onPause() {
        // The reader is paused before the activity's own onPause, and released before
        // super.onDestroy, the reverse of the order onResume uses.
        swipe.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        swipe.onDestroy();
        super.onDestroy();
    }

    private void onPayClick() {
        String number = edtCardNumber.getText().toString().trim();
        String expiry = edtCardExpiry.getText().toString().trim();
        String cvv = edtCardCvv.getText().toString().trim();
        String zipCode = edtZipCode.getText().toString().trim();
        // The field's visibility, set once in onCreate, serves as the flag for whether the zip
        // code is required and sent.
        boolean askZipCode = edtZipCode.getVisibility() == View.VISIBLE;
        // A swiped card pays with its track data, while the number field still holds the swipe's.
        boolean swiped = card instanceof SwipedCard && number.equals(card.getCardNumber());
        // A CVV is required only for a typed card. For example, a swiped card with number and
        // expiry filled and no CVV passes this check. If the driver then edits the number, the
        // card no longer counts as swiped and a CVV is needed.
        if (number.isEmpty() || expiry.isEmpty() || (!swiped && cvv.isEmpty()) || (askZipCode && zipCode.isEmpty())) {
            Messages.showToast(this, R.string.input_card_info, false);
            return;
        }
        try {
            // Starts from the caller's payment object and adds the card fields on top, replacing
            // any keys of the same name.
            JSONObject payment = new JSONObject(getIntent().getStringExtra(PAYMENT))
                    .put("cardNumber", number)
                    .put("expiredDate", expiry);
            // A swipe switches paymentType to the swipe type and sends the track data instead of a
            // CVV. A typed card keeps the paymentType the caller put in.
            if (swiped) {
                payment.put("paymentType", Receipt.PAY_BY_SWIPE_CARD)
                        .put("trackData", ((SwipedCard) card).getTrackData());
            } else {
                payment.put("cvv", cvv);
            }
            if (askZipCode) {
                payment.put("zipCode", zipCode);
            }
            // All JSON work is done before this line, so a JSON error leaves no progress open. The
            // progress stays up until onPaymentComplete closes it.
            Messages.showProgress(this);
            // Mode 1, as for the other payment types: the result comes back through
            // onPaymentComplete.
            RequestEvent request = new RequestEvent(payment, "complete", this);
            request.setMode(1);
            callSocket(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * QUPService calls this from its socket thread with the "completeResult" or
     * "completedPayInput3DS" reply while this screen is on top. On success the receipt screen
     * underneath opens the completed screen; on failure the driver stays here to try again.
     */
    public void onPaymentComplete(PaymentCompleteEvent event) {
        // Everything below touches dialogs and views, so it runs on the UI thread rather than the
        // socket thread.
        runOnUiThread(() -> {
            Messages.closeMessage();
            JSONObject reply = (JSONObject) event.getObject();
            JSONObject response = reply.optJSONObject("response");
            // A reply with no returnCode counts as 404 and is therefore handled as a failure.
            int returnCode = reply.optInt("returnCode", 404);
            // Codes 200 and 425 take the same path; any other code goes to the error branch.
            if (returnCode == 200 || returnCode == 425) {
                // The driver is set to book-off only when the reply has onShift and it is false; a
                // missing onShift leaves the status alone. The new status is stored first and then
                // posted.
                if (response != null && response.has("onShift") && !response.optBoolean("onShift")) {
                    OperationDB.getInstance(this).updateStatusDriver(Operation.BOOK_OFF);
                    bus.post(new Operation(Operation.BOOK_OFF));
                }
                // The local booking and the pending receipt are removed before the event is posted
                // and the screen closes.
                BookDB.getInstance(this).deleteBook(getIntent().getStringExtra(BOOK_ID));
                ReceiptDB.getInstance(this).clear();
                bus.post(new PaymentCompleteEvent(reply, PaymentCompleteEvent.FROM_INPUT));
                finish();
            } else {
                // The error text comes from the return code, with the server's message added in
                // parentheses when there is one. For example, a code whose text is "Declined" with
                // the message "Expired" shows "Declined (Expired)".
                String msg = getString(ErrorCode.getErrorCode(returnCode));
                String message = response != null ? response.optString("message") : null;
                if (!TextUtils.isEmpty(message)) {
                    msg = String.format(Locale.getDefault(), "%s (%s)", msg, message);
                }
                Messages.showMessage(this, msg);
            }
        });
    }

    @Override
    public void onStatusChange(UniMagSwipe.Status status) {
        runOnUiThread(() -> {
            // Swiping is offered only in the CONNECTED state. In every other state, READY_FOR_CARD
            // included, the button is disabled.
            btnSwipeCard.setEnabled(status == UniMagSwipe.Status.CONNECTED);
            switch (status) {
                case DISCONNECTED:
                    tvSwipeStatus.setText(R.string.disconnect);
                    break;
                case CONNECTED:
                    tvSwipeStatus.setText(R.string.connected);
                    break;
                case READY_FOR_CARD:
                    tvSwipeStatus.setText(R.string.swipe_ready);
                    break;
                case PROCESSING:
                    tvSwipeStatus.setText(R.string.swipe_reading);
                    break;
                case ERROR:
                    tvSwipeStatus.setText(R.string.swipe_error);
                    break;
                // Any status not listed above falls back to the connecting text.
                default:
                    tvSwipeStatus.setText(R.string.connecting);
                    break;
            }
        });
    }

    @Override
    public void onCardData(Tender tender) {
        // The cast runs on the reader's thread. The field and the two text fields are then set
        // together on the UI thread, so card matches the number shown at that moment.
        BritebexCard card = (BritebexCard) tender;
        runOnUiThread(() -> {
            this.card = card;
            edtCardNumber.setText(card.getCardNumber());
            edtCardExpiry.setText(card.getCardExpiration());
        });
    }

    @Override
    public void onTimeOut(String message) {
        Messages.showToast(this, message, false);
    }

    @Override
    public void onDownloading(int progress) {
        // The progress value is the format argument of the downloading string.
        runOnUiThread(() -> tvSwipeStatus.setText(getString(R.string.swipe_downloading, progress)));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.input_cc_activity;
    }
}
