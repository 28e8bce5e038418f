/*
 * Base class for the app's screens hosted in a DriverActivity. onCreateView captures the activity
 * and has it inject the Bus. It then registers with the bus, inflates and binds the subclass
 * layout, and fills the bottom status bar. Most helpers forward to the captured activity and do
 * nothing or return a fallback after onDestroyView clears it. onResume refreshes status views and
 * sends an analytics screen view, and as a QUpListener it toasts on network errors and ignores
 * socket responses unless overridden.
 */
package com.mivitra.taxidriver.client.core.app;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.event.Action0;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.constants.Constants;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.service.QUpListener;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.library.util.Log;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public abstract class DriverFragment extends Fragment implements QUpListener {

    /**
     * Built from the runtime class, so each subclass logs under its own name, e.g.
     * "PickUpFragment"; onResume also derives the analytics screen name from it.
     */
    public final String TAG = getClass().getSimpleName();

    /**
     * Null until activity.inject(this) runs in onCreateView, which is why injection comes before
     * bus.register there.
     */
    @Inject protected Bus bus;

    /**
     * Set in onCreateView and cleared in onDestroyView; every helper below checks it for null
     * before use.
     */
    private DriverActivity activity;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // The host must be a DriverActivity or this cast throws; injection has to precede
        // bus.register below because it is what sets bus.
        activity = (DriverActivity) getActivity();
        activity.inject(this);

        // every screen except home gets the theme's primary color as action bar background
        if(!(this instanceof HomeFragment)) {
            TypedValue typedValue = new TypedValue();
            // With resolveRefs true the resolved ARGB color lands in typedValue.data, which
            // becomes the action bar background.
            activity.getTheme ().resolveAttribute (R.attr.colorPrimary, typedValue, true);
            ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar != null)
            {
                actionBar.setBackgroundDrawable(new ColorDrawable(typedValue.data));
            }
        }

        if(findActivityViewById(R.id.viewHeading) != null) {
            findActivityViewById(R.id.viewHeading).setBackgroundColor(getColor(R.color.colorDivider));
        }
        // Registration is tied to the view's lifetime and is undone in onDestroyView.
        bus.register(this);
        View layout = inflater.inflate(getLayoutId(), container, false);
        // Binds the subclass's annotated view fields against the new layout before updateStatusBar
        // reads it.
        ButterKnife.inject(this, layout);
        updateStatusBar(layout);
        return layout;
    }

    protected void postAction(Action0 action) {
        // Posting to the main looper runs the action later on the UI thread, even when called from
        // a background thread.
        new Handler(Looper.getMainLooper()).post(new ScheduledAction(action));
    }

    protected final int getColor(int colorResId) {
        return activity != null ? ContextCompat.getColor(activity, colorResId) : colorResId;
    }

    protected View findActivityViewById(int resId) {
        return activity != null ? activity.findViewById(resId) : null;
    }


    /**
     * Layout resource inflated by onCreateView; each subclass supplies its own.
     */
    protected abstract int getLayoutId();


    // shows 3G, GPS and meter state in the bottom status bar, if the layout has one
    protected void updateStatusBar(View view) {
        try {
            LinearLayout ll_status_bottom = findStatusBottom(view);
            if (activity != null && ll_status_bottom != null) {
                TextView tv3G = (TextView) ll_status_bottom.findViewById(R.id.tv3G);
                // Each status line is a label string followed by a string resource whose id sits
                // in a static field of DriverActivity, parsed as HTML so markup in the strings
                // renders.
                tv3G.setText(Html.fromHtml(getString(R.string.three_g) + getString(DriverActivity.current3GStatus)));

                TextView tvGPS = (TextView) ll_status_bottom.findViewById(R.id.tvGPS);
                tvGPS.setText(Html.fromHtml(getString(R.string.gps) + getString(DriverActivity.currentGPSStatus)));

                TextView tvMeter = (TextView) ll_status_bottom.findViewById(R.id.tvMeter);
                boolean hardwareMeter = FleetInfoDB.getInstance(activity).getHardwareMeter();
                // The meter line shows if either the TAXI_GROUP constant or the fleet's stored
                // flag is true; with both false, e.g., it is set to GONE.
                boolean hasHardware = Constants.TAXI_GROUP || hardwareMeter;
                if (hasHardware) {
                    tvMeter.setVisibility(View.VISIBLE);
                    if(DriverActivity.currentHWStatus) {
                        tvMeter.setText(Html.fromHtml(getString(R.string.meter) + getString(R.string.meter_connect)));
                    } else {
                        tvMeter.setText(Html.fromHtml(getString(R.string.meter) + getString(R.string.meter_disconnect)));
                    }
                } else {
                    ll_status_bottom.findViewById(R.id.tvMeter).setVisibility(View.GONE);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private LinearLayout findStatusBottom(View view) {
        try{
            // Returns null when the layout has no such id; if the view is not a LinearLayout the
            // cast fails and the catch also yields null.
            return (LinearLayout)view.findViewById(R.id.ll_status_bottom);
        }catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null)
        {
            activity.updateStatusViews();

            DriverApplication application = (DriverApplication) activity.getApplication();
            if(application!=null)
            {
                Tracker mTracker = application.getTracker();
                // Screen name is the class name with every "Fragment" removed, e.g.
                // "PickUpFragment" becomes "PickUp".
                mTracker.setScreenName(TAG.replace("Fragment",""));
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        Log.i(TAG, "onResume");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the forwarding helpers become no-ops until the next onCreateView;
        // unregistering pairs with the register call there.
        activity = null;
        bus.unregister(this);
        Log.i(TAG, "onDestroyView");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    protected final void openActivity(Class<? extends DriverActivity> clazz) {
        Intent intent = new Intent(getActivity(), clazz);
        // CLEAR_TOP finishes any activities above an existing instance of the target in the task
        // and brings that instance forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected final void setTitleRes(int labelRes){
        if(activity != null)
        {
            ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar != null)
            {
                actionBar.setTitle(labelRes);
            }
        }
    }

    protected final void setTitleText(String title)
    {
        if(activity != null)
        {
            ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar != null)
            {
                actionBar.setTitle(title);
            }
        }
    }

    protected final void runOnActivityThread(Runnable runnable)
    {
        // The runnable is dropped without notice when no activity is held.
        if (activity != null) activity.runOnUiThread(runnable);
    }

    protected final void postEvent(Object event)
    {
        if (activity != null) activity.postOrQueue(event);
    }

    protected final void callSocket(RequestEvent event) {
        if (activity != null) activity.callSocket(event);
    }

    @Override
    public void onRequestNetworkError() {
        // Uses getActivity() instead of the activity field, so it does not depend on the view
        // still existing.
        Messages.showToast(getActivity(), R.string.error_connection,  false);
    }

    @Override
    public void onSocketResponse(String eventType, Object response) {
    }

    protected final void markPickUp() {
        if(activity != null) activity.pickUp();
    }

    protected int getHardwareConnectionState() {
        // Reports STATE_DISCONNECTED when no activity is held, so callers always get a valid
        // BluetoothProfile state.
        return activity != null ? activity.getHardwareConnectionState() : BluetoothProfile.STATE_DISCONNECTED;
    }

    public String getHardwareName() {
        return activity != null ? activity.getHardwareName() : null;
    }

    protected Location getLocation(QUpListener listener) {
        // The listener is passed through to the activity; null comes back when no activity is
        // held.
        return activity != null ? activity.getLocationWithListener(listener) : null;
    }

    protected Location getLastLocation() {
        return activity != null ? activity.getLastLocation() : null;
    }
}
