/*
 * Turns missing system requirements into a permission-request screen. SystemRequirements.check
 * calls onRequirementsMissing, which starts the nested Activity at most once per attached host
 * activity and passes the missing set in its intent. The Activity copies that set into a queue
 * and, on each resume, takes the next requirement and asks for location permissions, showing a
 * rationale message first when Android suggests one. It finishes once the queue is empty.
 * Permission results go to a listener held in a static field, so the most recently set listener is
 * the one called.
 */
package com.mivitra.taxidriver.library.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.google.common.base.Preconditions;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.library.app.SystemRequirements.Requirement;

import java.util.EnumSet;
import java.util.LinkedList;

public class RequirementsCallback implements SystemRequirements.Callback {

    /**
     * Set once the requirements screen is launched and cleared when a different activity is
     * attached, so repeated calls for the same activity open at most one screen.
     */
    private boolean requirementsShown;
    private android.app.Activity activity;
    /**
     * Static so the nested Activity, which holds no reference to this callback, can reach it; each
     * setListener call replaces it for every instance.
     */
    private static onRequestPermissionsResult listener;

    RequirementsCallback() {
    }

    public RequirementsCallback setActivity(android.app.Activity activity) {
        if (this.activity != activity)
            requirementsShown = false;
        this.activity = activity;
        return this;
    }

    public RequirementsCallback setListener(onRequestPermissionsResult toListener) {
        listener = toListener;
        return this;
    }

    @Override
    public void onRequirementsMissing(EnumSet<SystemRequirements.Requirement> requirements) {
        // setActivity must have been called first, because the screen is started from that
        // activity.
        if (!requirementsShown) {
            requirementsShown = true;
            activity.startActivity(Activity.createIntent(activity, requirements));
        }
    }

    public interface onRequestPermissionsResult {
        void onResult(@NonNull String[] permissions, @NonNull int[] grantResults);
    }

    public static class Activity extends android.app.Activity {

        private static final int REQUEST_CODE_LOCATION = 102;

        private LinkedList<Requirement> pendingRequirements;

        static Intent createIntent(Context context, EnumSet<Requirement> requirements) {
            Intent intent = new Intent(context, Activity.class);
            // EnumSet is Serializable, so the set travels as an intent extra; a null set fails
            // here rather than in the new screen.
            intent.putExtra("requirements", Preconditions.checkNotNull(requirements));
            return intent;
        }

        public boolean shouldShowCoarseLocationRequestPermissionRationale(android.app.Activity activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            EnumSet<Requirement> requirements = (EnumSet<Requirement>) getIntent().getSerializableExtra("requirements");
            pendingRequirements = new LinkedList<>(requirements);
        }

        @Override
        protected void onResume() {
            // Requesting from onResume advances the queue each time the screen returns to the
            // foreground, including after the system permission dialog closes, until the queue
            // empties and the screen finishes.
            super.onResume();
            requestNextRequirement();
        }

        private void requestNextRequirement() {
            if (pendingRequirements.isEmpty()) {
                finish();
            } else {
                Requirement requirement = pendingRequirements.removeFirst();
                switch (requirement) {
                    case LOCATION_PERMISSION:
                        if (shouldShowCoarseLocationRequestPermissionRationale(this)) {
                            Messages.showMessage(this, R.string.requesting_location_access_rationale, new Messages.Listener() {
                                @Override
                                public void onClick() {
                                    ActivityCompat.requestPermissions(Activity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
                                }
                            });
                        } else {
                            ActivityCompat.requestPermissions(Activity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
                        }
                        break;
                    default:
                        // Only LOCATION_PERMISSION is handled; any other value added to
                        // Requirement throws here.
                        throw new RuntimeException("Unknown requirement: " + requirement);
                }
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode == REQUEST_CODE_LOCATION) {
                if (listener != null) {
                    // An empty result or a result that is not fully granted finishes the screen,
                    // and the listener is told the result either way; when no listener is set,
                    // results are ignored.
                    if (permissions.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)
                        finish();
                    listener.onResult(permissions, grantResults);
                }
            }
        }
    }
}
