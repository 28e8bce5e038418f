/*
 * An activity whose only job is to place ReceiptFragment in its content frame.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.os.Bundle;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;

/**
 * Hosts ReceiptFragment, the list of closed receipts.
 */
public class ReceiptActivity extends DriverActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            // replace rather than add, so the frame holds exactly one ReceiptFragment after a
            // fresh start.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new ReceiptFragment())
                    .commit();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.receipt_activity;
    }
}
