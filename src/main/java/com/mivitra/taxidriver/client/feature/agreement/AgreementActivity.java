package com.mivitra.taxidriver.client.feature.agreement;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.EmailValidator;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Licence agreement gate. The user can only leave it by agreeing, which runs the driver info and
 * bookIn chain, or by declining, which signs out.
 */
public class AgreementActivity extends DriverActivity {

    @Inject ActionBar actionBar;

    String recipientEmail;

    @Override protected int getLayoutId() {
        return R.layout.agreement_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag set on the web view must be a RelativeLayout, because AgreementWebView casts its
        // tag to that type on every scroll.
        AgreementWebView wvAgreement = (AgreementWebView) findById(R.id.wvAgreement);
        TextView tvSendEmail = (TextView) findById(R.id.tvSendEmail);
        tvSendEmail.setText(Html.fromHtml(getString(R.string.agreement_send_mail)));
        wvAgreement.getSettings().setSupportZoom(false);
        wvAgreement.setVerticalScrollBarEnabled(false);
        wvAgreement.setHorizontalScrollBarEnabled(false);
        wvAgreement.setTag(findViewById(R.id.layoutAgreement));
        wvAgreement.loadUrl("file:///android_asset/Android_MOTOZONE_Licensing_Agreement.html");
        // No up arrow is shown, and the menu handler below consumes nothing, so the bar gives no
        // way out.
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @OnClick(R.id.btnAgree)
    void onAgreeClick() {
        // This progress stays up until the bookIn response closes it.
        Messages.showProgress(this);
        callSocket(new RequestEvent("agree", 10, this));
    }

    private void requestDisconnect() {
        callSocket(new RequestEvent("disconnect", 5, this));
    }

    @OnClick(R.id.tvSendEmail)
    void onSendMail() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_send_email, null, false);
        EditText edtEmail = (EditText) dialogView.findViewById(R.id.edtEmailTo);
        // Runs only when Send is pressed. The address is trimmed, then checked for emptiness
        // before format.
        Messages.showMessageConfirm(this, dialogView, R.string.cancel, R.string.send, () -> {
            recipientEmail = edtEmail.getText().toString().trim();
            if (!TextUtils.isEmpty(recipientEmail)) {
                if (EmailValidator.validate(recipientEmail)) {
                    Messages.showProgress(this);
                    JSONObject objJSON = ServiceUtils.getJSONSendAgree(recipientEmail);
                    RequestEvent event = new RequestEvent(objJSON, "sendMailApp", this);
                    event.setMode(2);
                    callSocket(event);
                } else {
                    Messages.showToast(this, getString(R.string.invalidate_email), false);
                }
            } else {
                Messages.showToast(this, getString(R.string.null_email), false);
            }
        });
    }

    @Override
    public void onRequestNetworkError() {
        super.onRequestNetworkError();
    }

    /**
     * getDriverInfo only triggers bookIn. bookIn then decides where the user goes.
     */
    @Override
    public void onSocketResponse(String key, Object data) {
        switch (key) {
            case "getDriverInfo":
                callSocket(new RequestEvent("bookIn", this));
                break;
            case "bookIn":
                Messages.closeMessage();
                // data must print as an integer, or parseInt throws. Status is updated only for 1.
                if (Integer.parseInt(data.toString()) == 1) {
                    OperationDB.getInstance(this).updateStatusDriver(Operation.BOOK_IN);
                }

                // With no plate stored, this activity finishes after opening car selection.
                // Otherwise it stays in the stack under the main screen.
                if (TextUtils.isEmpty(OperationDB.getInstance(this).getPlateNumber())) {
                    // no plate number yet, go to select car activity
                    startActivityClass(SelectCarActivity.class);
                    finish();
                } else {
                    startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(1));
                }

                break;
            case "sendMailApp":
                Messages.closeMessage();
                try {
                    JSONObject objRes = (JSONObject) data;
                    // returnCode is compared as the string "200", so a numeric value would read as
                    // an error.
                    if ("200".equals(objRes.getString("returnCode"))) {
                        // Uses the field written at send time, so a second send before this reply
                        // changes the address shown.
                        Messages.showToast(this, String.format(getString(R.string.send_agree_ok), recipientEmail), false);
                    } else {
                        Messages.showToast(this, getString(R.string.send_agree_error), false);
                    }
                } catch (JSONException e) {
                    Messages.showToast(this, getString(R.string.send_agree_error), false);
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @OnClick(R.id.btnDecline)
    void onDeclineClick() {
        // The disconnect request goes out before stored user info is cleared.
        requestDisconnect();
        // clear all driver info
        QUPService.clearAllUserInfo(this);
        // back to sign in
        startActivityClass(SignInActivity.class);
        finish();
    }

    /**
     * Left empty so back cannot bypass the agree or decline choice.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }
}
