/*
 * Inflates the two quick-action buttons into this view and forwards each tap to the one Listener
 * the owner sets.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.mivitra.taxidriver.R;

/**
 * The pickup screen's quick actions: "No show" and "Cancel". Taps go to the Listener.
 */
public class QuickActionView extends LinearLayout {

    private Listener listener;

    /**
     * isStartTrip is read once, here, to show or hide No show; the view never changes it
     * afterwards.
     */
    public QuickActionView(Context context, boolean isStartTrip) {
        super(context);
        inflate(context, R.layout.quick_action_view, this);
        View noShow = findViewById(R.id.btnNoShow);
        // The passenger can only be a no-show once the driver has set off for the pickup.
        noShow.setVisibility(isStartTrip ? VISIBLE : GONE);
        // The lambda reads the field when the button is tapped, so a listener set after
        // construction is still the one called.
        noShow.setOnClickListener(v -> listener.onNoShow());
        findViewById(R.id.btnCancel).setOnClickListener(v -> listener.onCancel());
    }

    /**
     * Call it before the view can be tapped: listener is not null-checked.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onNoShow();
        void onCancel();
    }
}
