/*
 * Shows the passenger name and a status line across the whole display, both taken from the two
 * extras that getIntent puts in. Tapping the board finishes the activity and returns to the screen
 * beneath it.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;

/**
 * Full-screen name board the driver holds up to meet the passenger. A tap closes it.
 */
public class MeetGreatActivity extends DriverActivity {

    private static final String PSG_NAME = "psgName";
    private static final String STATUS = "status";

    /**
     * Build the intent through this method so the extra keys match the ones onCreate reads. A null
     * name or status just shows an empty text.
     */
    public static Intent getIntent(Context context, String psgName, String statusText) {
        Intent intent = new Intent(context, MeetGreatActivity.class);
        intent.putExtra(PSG_NAME, psgName);
        intent.putExtra(STATUS, statusText);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is added to the window right after setup, hiding the status bar so the whole
        // display is the board.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((TextView) findById(R.id.tvMeetGreetName)).setText(getIntent().getStringExtra(PSG_NAME));
        ((TextView) findById(R.id.tvMeetGreetStatus)).setText(getIntent().getStringExtra(STATUS));
        findById(R.id.meetGreetBoard).setOnClickListener(v -> finish());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.meet_greet_activity;
    }
}
