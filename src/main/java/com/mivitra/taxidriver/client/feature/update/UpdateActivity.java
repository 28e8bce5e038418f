/*
 * Screen telling the driver that a newer app version exists. The launching intent's "from" extra
 * picks the mode. A value of 0, which is also the result when the extra is absent, hides the
 * remind and decline buttons and shows the forced-update text, leaving only the store link. In the
 * other mode the driver can postpone, or decline, which records the choice in DeviceDB. Both of
 * those paths then go to car selection when OperationDB has no plate number, or to QUpMainActivity
 * with a FragmentEvent(1) when it has one.
 */
package com.mivitra.taxidriver.client.feature.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;

public class UpdateActivity extends DriverActivity {

    /**
     * Update mode read from the intent; it stays 0 when no intent is available.
     */
    public int type = 0;

    @InjectView(R.id.btn_remind)
    Button btnRemind;

    @InjectView(R.id.btn_no)
    Button btnNo;

    @InjectView(R.id.txtUpdate)
    TextView txtUpdate;

    @Override
    protected int getLayoutId() {
        return R.layout.update_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            type = intent.getIntExtra("from", 0);
        }

        // The bound views are used here, so DriverActivity's onCreate must already have set the
        // layout and injected them.
        if (type == 0) { //force update
            btnRemind.setVisibility(View.GONE);
            btnNo.setVisibility(View.GONE);
            txtUpdate.setText(R.string.inform_force_update);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

    }

    @OnClick(R.id.btn_update_now)
    void onUpdateClick() {
        final String appPackageName = getPackageName();
        // Opens the store app through the market scheme; if no activity handles that URI, the
        // ActivityNotFoundException branch opens the web store page for the same package name.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void exitApp() {
        finish();
        System.runFinalization();
        System.exit(0);
    }

    @OnClick(R.id.btn_remind)
    void onRemindClick() {
        openNextScreen();
    }

    @OnClick(R.id.btn_no)
    void onNoThanksClick() {
        DeviceDB.getInstance(this).setAppUpdateReminded();
        openNextScreen();
    }

    private void openNextScreen() {
        String plateNumber = OperationDB.getInstance(this).getPlateNumber();
        // A null or empty plate number leads to SelectCarActivity and finishes this screen; the
        // other branch does not call finish here.
        if (TextUtils.isEmpty(plateNumber)) {
            startActivityClass(SelectCarActivity.class);
            finish();
        } else {
            startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(1));
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
