/*
 * Lets a driver change their password. The save action checks the three fields locally, then sends
 * a changePassword request over the socket. The socket reply decides whether the new password is
 * stored on the device and whether the screen closes. Validation stops at the first failing check
 * and shows only that one toast. The reply handler closes the progress message and then switches
 * to the UI thread, because it touches views and dialogs.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import butterknife.InjectView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends DriverActivity {
    @Inject
    ActionBar actionBar;
    @InjectView(R.id.edtOldPass)
    EditText edtOldPass;
    @InjectView(R.id.edtNewPass)
    EditText edtNewPass;
    @InjectView(R.id.edtConfirmPass)
    EditText edtConfirmPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, including the home-up arrow enabled in onCreate, closes the screen with
        // the same slide animation used for back.
        if (item.getItemId() == R.id.actionSave) {
            submitPasswordChange();
        } else {
            finish();
            overridePendingTransition(R.anim.from_right_to_left, 0);
        }
        return true;
    }

    private void submitPasswordChange() {
        // The checks run in order: each field is non-empty, confirm equals new, new differs from
        // old, and old matches the stored password. Only a request that passes all of them is
        // sent.
        if (TextUtils.isEmpty(edtOldPass.getText())) {
            Messages.showToast(this, getString(R.string.null_old_pass), true);
        } else if (TextUtils.isEmpty(edtNewPass.getText())) {
            Messages.showToast(this, getString(R.string.null_new_pass), true);
        } else if (TextUtils.isEmpty(edtConfirmPass.getText())) {
            Messages.showToast(this, getString(R.string.null_confirm_pass), true);
        } else if (!edtConfirmPass.getText().toString().equals(edtNewPass.getText().toString())) {
            Messages.showToast(this, getString(R.string.confirm_not_match), true);
        } else if (edtConfirmPass.getText().toString().equals(edtOldPass.getText().toString())) {
            Messages.showToast(this, getString(R.string.newP_match_oldP), true);
        } else if (!DeviceDB.getInstance(this).getPass().equals(edtOldPass.getText().toString().trim())) {
            Messages.showToast(this, getString(R.string.current_pass_incorrect), false);
        } else {
            // The progress shown here is closed at the start of onSocketResponse.
            Messages.showProgress(this);
            // Sends the trimmed old password and the trimmed confirm value as the new password.
            JSONObject data = ServiceUtils.getJSONChangePass(edtOldPass.getText().toString().trim(), edtConfirmPass.getText().toString().trim());
            callSocket(new RequestEvent(data, "changePassword", this));
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.from_right_to_left, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.change_pass_activity;
    }

    @Override
    public void onSocketResponse(String eventName, Object response) {
        // This runs on the calling thread, before the hop to the UI thread.
        Messages.closeMessage();
        runOnUiThread(() -> {
            try {
                JSONObject res = (JSONObject) response;
                // The code field is read as a string and must equal "1"; any other value is
                // treated as a failure and only shows a toast.
                if ("1".equals(res.getString("code"))) {
                    // Updates the stored password, so the next old-password check compares against
                    // the new value.
                    DeviceDB.getInstance(ChangePasswordActivity.this).editPassword(edtNewPass.getText().toString());
                    Messages.showMessage(ChangePasswordActivity.this, getString(R.string.change_pass_ok), () -> {
                        finish();
                        overridePendingTransition(R.anim.from_right_to_left, 0);
                    });
                } else {
                    Messages.showToast(ChangePasswordActivity.this, getString(R.string.change_pass_failed), true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
