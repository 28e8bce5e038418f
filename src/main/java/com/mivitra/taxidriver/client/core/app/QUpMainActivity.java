/*
 * Hosts the driver's main screen, where a navigation drawer menu decides which fragment fills
 * content_frame. Screen changes come from three places: drawer clicks through onItemMenuClick,
 * FragmentEvents that arrive on the bus or in the launching intent through updateFragment, and
 * socket responses through onSocketResponse. Each path keeps currentMenuPosition and the drawer's
 * checked row in step with the fragment on screen. For the current-job entry, fragmentForBook
 * picks the fragment from the stored booking's status. It can instead request a receipt over the
 * socket, and handleReceiptResponse then finishes the swap. Logout also goes through the socket
 * and ends on the sign-in screen.
 */
package com.mivitra.taxidriver.client.core.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.peltafen.android.ble.message.recv.EventStateTrip7605;
import com.google.gson.Gson;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.app.event.ToolBarNavigationEvent;
import com.mivitra.taxidriver.client.core.constants.Constants;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.ReceiptDB;
import com.mivitra.taxidriver.client.core.menu.MenuAdapter;
import com.mivitra.taxidriver.client.core.menu.MenuItem;
import com.mivitra.taxidriver.client.core.model.Inbox;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.about.AboutFragment;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.hardwaremeter.HardwareMeterFragment;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.inbox.InboxFragment;
import com.mivitra.taxidriver.client.feature.inbox.event.InboxEvent;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.client.feature.profile.ProfileFragment;
import com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragment;
import com.mivitra.taxidriver.client.feature.report.ReportFragment;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.trips.MyTripsFragment;
import com.mivitra.taximeter.Kingcom.CarInfo;
import com.mivitra.taximeter.Kingcom.RideInfo;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class QUpMainActivity extends DriverActivity {

    @InjectView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;
    @InjectView(R.id.left_drawer)
    ListView mDrawerList;
    @InjectView(R.id.drawer_left)
    RelativeLayout mDrawerLeft;

    @Inject
    ActionBar actionBar;

    ActionBarDrawerToggle mDrawerToggle;
    static final String KEY_CURRENT_MENU = "currentMenu";
    /**
     * Index of the drawer row whose screen is shown. -1 means no row yet, so the first
     * onItemMenuClick is never skipped as a repeat. The value is saved and restored under
     * KEY_CURRENT_MENU.
     */
    private int currentMenuPosition = -1;

    /**
     * Marks a row as current without swapping any fragment, so a later tap on that row is ignored
     * by onItemMenuClick.
     */
    public void setCurrentPosition(int position) {
        this.currentMenuPosition = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        startServiceIfNotRunning();
        super.onCreate(savedInstanceState);

        // The drawer adapter has to exist before the first-launch code below, which reads it
        // through getAdapter.
        setUpDrawer();

        // On a fresh start, a FragmentEvent in the launching intent takes priority over the
        // default my-job screen. On recreation, only the menu index is restored here, and the
        // fragment manager brings back the fragment that was shown.
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                FragmentEvent fragmentEvent = (FragmentEvent) getIntent().getSerializableExtra("event");
                if (fragmentEvent != null) {
                    updateFragment(fragmentEvent);
                    // Returning here skips the default my-job click below.
                    return;
                }
            }
            MenuAdapter menus = (MenuAdapter) mDrawerList.getAdapter();
            // start on "my job"
            onItemMenuClick(menus.getPositionById(MenuItem.C_JOB));

        } else {
            // Defaults to 0, the first row, when the key is missing from the bundle.
            currentMenuPosition = savedInstanceState.getInt(KEY_CURRENT_MENU, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeping the index means the same-row check in onItemMenuClick still works after the
        // activity is recreated.
        outState.putInt(KEY_CURRENT_MENU, currentMenuPosition);
        super.onSaveInstanceState(outState);
    }

    private void setUpDrawer() {

        final MenuAdapter menus = new MenuAdapter(QUpMainActivity.this);

        menus.add(new MenuItem(MenuItem.C_JOB, R.string.menuMyJob, R.drawable.menu_current_job));
        menus.add(new MenuItem(MenuItem.PROFILE, R.string.menuProfile, R.drawable.menu_profile));
        menus.add(new MenuItem(MenuItem.M_TRIP, R.string.menu_my_trip, R.drawable.menu_my_trips));
        menus.add(new MenuItem(MenuItem.REPORT, R.string.menuReport, R.drawable.menu_report));
        menus.add(new MenuItem(MenuItem.INBOX, R.string.menu_inbox, R.drawable.menu_inbox));
        //taxi group or require
        if(Constants.TAXI_GROUP || FleetInfoDB.getInstance(QUpMainActivity.this).isRequireHardwareMeter()){
            // Rows take the order in which they are added, so positions after this row shift when
            // it is present. That is why callers find rows with getPositionById instead of fixed
            // indices.
            menus.add(new MenuItem(MenuItem.HARDWARE, R.string.hardware_meter, R.drawable.menu_meter));
        }
        menus.add(new MenuItem(MenuItem.ABOUT, R.string.about, R.drawable.menu_about));
        menus.add(new MenuItem(MenuItem.EXIT, R.string.exit, R.drawable.menu_exit));
        mDrawerList.setAdapter(menus);

        // The toggle links the drawer to the toolbar's navigation icon. When the drawer opens, it
        // hides the soft keyboard from the drawer's window.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                }

            }
        };

        // When the drawer indicator is off and the up arrow shows, tapping the toolbar icon posts
        // action 1. updateActionBar turns that back into the drawer indicator.
        mDrawerToggle.setToolbarNavigationClickListener(v -> bus.post(new ToolBarNavigationEvent(1)));

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerLayout.closeDrawer(mDrawerLeft);

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
        }

    }

    @OnItemClick(R.id.left_drawer)
    public void onItemMenuClick(int position) {

        // The drawer closes through postAction even when the tapped row is already current.
        postAction(() -> mDrawerLayout.closeDrawers());

        // Tapping the row that is already shown does not rebuild its fragment.
        if (position == currentMenuPosition) {
            return;
        }
        final MenuItem item = (MenuItem) mDrawerList.getAdapter().getItem(position);
        Fragment fragment = null;

        switch (item.getId()) {
            case MenuItem.PROFILE: // profile
                fragment = new ProfileFragment();
                break;
            case MenuItem.C_JOB: // my job
                Book book = BookDB.getInstance(this).getBooking();
                fragment = fragmentForBook(book);
                // A null result means fragmentForBook has sent a ticketDetail request. Marking the
                // row current now means handleReceiptResponse re-checks this row when the receipt
                // arrives, and a repeat tap meanwhile is ignored.
                if (fragment == null) {
                    currentMenuPosition = position;
                }
                break;
            case MenuItem.M_TRIP: // my trips
                fragment = new MyTripsFragment();
                break;
            case MenuItem.INBOX: // inbox
                fragment = new InboxFragment();
                // This bundle is empty, unlike the updateFragment path, which adds a NewInbox
                // entry.
                Bundle bundle = new Bundle();
                fragment.setArguments(bundle);
                break;
            case MenuItem.REPORT: // report
                fragment = new ReportFragment();
                break;
            // EXIT never sets a fragment, so currentMenuPosition keeps its old value. If a booking
            // is held or the queue is joined, the driver is asked to confirm first, and cancelling
            // checks the previous row again.
            case MenuItem.EXIT: // exit

                if (BookDB.getInstance(this).getBooking() != null) {
                    Messages.showMessageConfirm(this, R.string.warning_has_job,  this::requestLogout,
                            () -> {
                        mDrawerList.setSelection(currentMenuPosition);
                        mDrawerList.setItemChecked(currentMenuPosition, true);
                        mDrawerToggle.setDrawerIndicatorEnabled(true);
                    });
                    break;
                }
                if (OperationDB.getInstance(this).isJoinedQueue()) {
                    Messages.showMessageConfirm(this, R.string.warning_has_queue, this::requestLogout,
                            () -> {
                        mDrawerList.setSelection(currentMenuPosition);
                        mDrawerList.setItemChecked(currentMenuPosition, true);
                        mDrawerToggle.setDrawerIndicatorEnabled(true);
                    });
                    break;
                }
                requestLogout();
                break;
            case MenuItem.HARDWARE: // hardware meter
                fragment = new HardwareMeterFragment();
                break;
            case MenuItem.ABOUT: // about
                fragment = new AboutFragment();
                break;
            default:
        }

        // The selection, index and indicator update right away, while the fragment swap is posted.
        // A null fragment, from exit or from a receipt still being fetched, leaves the current
        // screen in place.
        if (fragment != null) {
            currentMenuPosition = position;
            mDrawerList.setSelection(position);
            mDrawerList.setItemChecked(position, true);
            mDrawerToggle.setDrawerIndicatorEnabled(true);

            final Fragment finalFragment = fragment;
            postAction(() -> getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, finalFragment).commit());
        }
    }

    @Override
    public void onRequestNetworkError() {
        super.onRequestNetworkError();
        runOnUiThread(() -> {
            mDrawerList.setSelection(currentMenuPosition);
            mDrawerList.setItemChecked(currentMenuPosition, true);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        });
    }

    private void requestLogout() {
        // The answer comes back through onSocketResponse with the event name "logout".
        RequestEvent requestEvent = new RequestEvent("logout", this);
        requestEvent.setMode(7);
        callSocket(requestEvent);
    }

    @Subscribe
    public void updateActionBar(ToolBarNavigationEvent toolBarNavigationEvent) {
        // Action 0 turns off the drawer indicator so the toolbar shows the up arrow, and action 1
        // turns it back on. Any other value changes nothing but still runs syncState.
        switch (toolBarNavigationEvent.getAction()) {
            case 0:
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                break;
            case 1:
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                break;
        }
        mDrawerToggle.syncState();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_activity;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Matches onCreate, since an activity that is already running receives the same "event"
        // extra here.
        FragmentEvent fragmentEvent = (FragmentEvent) intent.getSerializableExtra("event");
        if (fragmentEvent != null) {
            updateFragment(fragmentEvent);
        }
    }

    /**
     * Action codes are 1 current job, 2 inbox with a new message, 3 a given booking, 4 my trips, 5
     * home with hailing, 6 pick-up with meter, 7 drop-off from a meter reading, 8 hardware meter
     * and 9 report. Each case first moves currentMenuPosition to the matching row.
     */
    @SuppressWarnings("unchecked")
    @Subscribe
    public synchronized void updateFragment(final FragmentEvent fragmentEvent) {
        postAction(() -> mDrawerLayout.closeDrawers());

        Fragment f = null;
        switch (fragmentEvent.getAction()) {
            case 1:
                MenuAdapter menuAdapter = (MenuAdapter) mDrawerList.getAdapter();
                currentMenuPosition = menuAdapter.getPositionById(MenuItem.C_JOB);

                Book book = BookDB.getInstance(this).getBooking();
                f = fragmentForBook(book);
                break;

            case 4:
                menuAdapter = (MenuAdapter) mDrawerList.getAdapter();
                currentMenuPosition = menuAdapter.getPositionById(MenuItem.M_TRIP);

                f = new MyTripsFragment();
                break;

            case 2:
                menuAdapter = (MenuAdapter) mDrawerList.getAdapter();
                currentMenuPosition = menuAdapter.getPositionById(MenuItem.INBOX);
                Inbox newInbox = (Inbox) fragmentEvent.getModel();

                f = new InboxFragment();

                Bundle bundleInbox = new Bundle();
                bundleInbox.putSerializable("NewInbox", newInbox);
                f.setArguments(bundleInbox);
                break;

            case 3:
                book = (Book) fragmentEvent.getModel();
                // A started trip counts as the current job. Otherwise the booking is shown under
                // my trips, with the up arrow (action 0) in place of the drawer icon.
                if (book.isStartTrip()) {
                    menuAdapter = (MenuAdapter) mDrawerList.getAdapter();
                    currentMenuPosition = menuAdapter.getPositionById(MenuItem.C_JOB);
                }
                else {
                    updateActionBar(new ToolBarNavigationEvent(0));
                    menuAdapter = (MenuAdapter) mDrawerList.getAdapter();
                    currentMenuPosition = menuAdapter.getPositionById(MenuItem.M_TRIP);
                }
                f = fragmentForBook(book);
                if (f != null) {
                    // Only PickUpFragment gets the booking as an argument. Other fragments from
                    // fragmentForBook read their own state.
                    if (f instanceof PickUpFragment) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("book", book);
                        f.setArguments(bundle);
                    }
                }
                break;
            case 5:
                menuAdapter = (MenuAdapter) mDrawerList.getAdapter();
                currentMenuPosition = menuAdapter.getPositionById(MenuItem.C_JOB);
                // Cases 5 to 7 commit directly and call executePendingTransactions, so the
                // fragment is attached before a method is called on it. f stays null, so the
                // posted swap at the end is skipped.
                FragmentManager fragmentManager = getSupportFragmentManager();
                HomeFragment homeFragment = new HomeFragment();
                fragmentManager.beginTransaction().replace(R.id.content_frame, homeFragment).commit();
                fragmentManager.executePendingTransactions();
                mDrawerList.setSelection(currentMenuPosition);
                mDrawerList.setItemChecked(currentMenuPosition, true);
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                homeFragment.processHailingCab(false);
                break;
            case 6:
                menuAdapter = (MenuAdapter) mDrawerList.getAdapter();
                currentMenuPosition = menuAdapter.getPositionById(MenuItem.C_JOB);
                fragmentManager = getSupportFragmentManager();
                PickUpFragment pickUpFragment = new PickUpFragment();
                fragmentManager.beginTransaction().replace(R.id.content_frame, pickUpFragment).commit();
                fragmentManager.executePendingTransactions();
                mDrawerList.setSelection(currentMenuPosition);
                mDrawerList.setItemChecked(currentMenuPosition, true);
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                pickUpFragment.callSocketPickUpWithMeter();
                break;
            case 7:
                menuAdapter = (MenuAdapter) mDrawerList.getAdapter();
                currentMenuPosition = menuAdapter.getPositionById(MenuItem.C_JOB);
                fragmentManager = getSupportFragmentManager();
                DropOffFragment dropOffFragment = new DropOffFragment();
                // commitAllowingStateLoss lets this swap go ahead even after the activity state
                // has been saved. The swap is then missing from that saved state.
                fragmentManager.beginTransaction().replace(R.id.content_frame, dropOffFragment).commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
                mDrawerList.setSelection(currentMenuPosition);
                mDrawerList.setItemChecked(currentMenuPosition, true);
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                // The meter reading can be any of three types. Any other model leaves the drop-off
                // screen shown but unprocessed.
                Object object = fragmentEvent.getModel();
                if (object instanceof CarInfo) {
                    dropOffFragment.processDropOffHardwareMeter((CarInfo) object, true);
                }
                else if (object instanceof RideInfo) {
                    dropOffFragment.processDropOffHardwareMeter((RideInfo) object, true);
                }
                else if (object instanceof EventStateTrip7605) {
                    dropOffFragment.processDropOffHardwareMeter((EventStateTrip7605) object, true);
                }
                break;
            case 8:
                menuAdapter = (MenuAdapter) mDrawerList.getAdapter();
                currentMenuPosition = menuAdapter.getPositionById(MenuItem.HARDWARE);
                f = new HardwareMeterFragment();
                Bundle bundle = new Bundle();
                // The model is unboxed as a Boolean, so a null model throws NullPointerException
                // here.
                bundle.putBoolean("is_pulsar", (Boolean) fragmentEvent.getModel());
                f.setArguments(bundle);
                break;
            case 9:
                menuAdapter = (MenuAdapter) mDrawerList.getAdapter();
                currentMenuPosition = menuAdapter.getPositionById(MenuItem.REPORT);
                f = new ReportFragment();
                // Only a TripEvent model is acted on, and it can show a cancel message. The report
                // screen is shown either way.
                if (fragmentEvent.getModel() != null && fragmentEvent.getModel() instanceof TripEvent) {
                    handleTripEvent((TripEvent) fragmentEvent.getModel());
                }
                break;
            default:
        }


        // Used by cases 1 to 4, 8 and 9. Case 1 can return null while a receipt is being fetched,
        // and cases 5 to 7 have already swapped.
        if (f != null) {

            mDrawerList.setSelection(currentMenuPosition);
            mDrawerList.setItemChecked(currentMenuPosition, true);
            mDrawerToggle.setDrawerIndicatorEnabled(true);

            final Fragment finalF = f;
            postAction(() -> getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, finalF).commit());
        }
    }

    private void handleTripEvent(TripEvent event) {
        switch (event.getAction()) {
            case TripEvent.ACTION_CANCEL:
                try {
                    // The event object is turned into text and parsed as JSON. Bad JSON or a
                    // missing "message" key only prints a stack trace.
                    JSONObject jsonObject = new JSONObject(String.valueOf(event.getObject()));
                    Messages.showMessage(QUpMainActivity.this, jsonObject.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
        }
    }

    /**
     * Maps the stored booking's status to the current-job screen: booked or confirmed gives
     * pick-up, engaged gives drop-off, dropped-off or stopped gives the receipt. Any other status
     * gives home, unless a cancelled trip that had started returns to pick-up. No booking gives
     * home. The method returns null only for a dropped-off booking with no stored receipt, after
     * sending a ticketDetail request.
     */
    private Fragment fragmentForBook(Book currentBook) {

        Fragment f;

        if (currentBook != null) {

            switch (currentBook.getStatus()) {
                case Book.BOOKED:
                case Book.CONFIRM:
                    f = new PickUpFragment();
                    break;
                case Book.ENGAGED:
                    f = new DropOffFragment();
                    break;
                case Book.DROPPED_OFF:
                    Receipt receipt = ReceiptDB.getInstance(QUpMainActivity.this).getReceipt();
                    if (receipt == null) {
                        // no stored receipt yet: request it, the response shows it
                        callSocket(new RequestEvent("ticketDetail", QUpMainActivity.this));
                        return null;
                    }
                    else {
                        return fragmentForReceipt(receipt);
                    }
                case Book.STOPPED:
                    receipt = ReceiptDB.getInstance(QUpMainActivity.this).getReceipt();
                    // No request is sent here, so a missing receipt reaches fragmentForReceipt as
                    // null.
                    return fragmentForReceipt(receipt);
                default:
                    if (currentBook.getCanceled() == 1 && currentBook.isStartTrip()) {
                        f = new PickUpFragment();
                    }
                    else {
                        f = new HomeFragment();
                    }
                    break;
            }
        }
        else {
            f = new HomeFragment();
        }
        return f;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // While the up arrow is shown, the toggle is skipped and the item goes to the superclass
        // handler.
        return (mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Builds a new PendingReceiptFragment with the receipt as its "receipt" argument. A null
     * receipt is stored as is.
     */
    private Fragment fragmentForReceipt(Receipt receipt) {
        PendingReceiptFragment receiptFragment = new PendingReceiptFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("receipt", receipt);
        receiptFragment.setArguments(bundle);

        return receiptFragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSocketResponse(final String event, Object data) {

        switch (event) {

            case "logout":
                // Clears the stored user data, opens sign-in and finishes this activity, so
                // pressing back does not return to the driver screen.
                com.mivitra.taxidriver.client.core.service.QUPService.clearAllUserInfo(this);
                startActivityClass(SignInActivity.class);
                finish();
                break;
            case "ticketDetail":
                // The response data is read as a JSONObject that carries returnCode.
                handleReceiptResponse((JSONObject) data);
                break;

            default:
        }
    }

    @Subscribe
    public void updateNumberInBox(InboxEvent event) {
        // Redraws the drawer rows when an InboxEvent arrives. Before setUpDrawer has set an
        // adapter, there is nothing to refresh.
        MenuAdapter menuAdapter = (MenuAdapter) mDrawerList.getAdapter();
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mDrawerToggle.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    private void handleReceiptResponse(JSONObject data) {
        try {

            // Only returnCode "200" stores and shows the receipt. Other codes and JSON errors
            // leave the current screen unchanged.
            String returnCode = data.getString("returnCode");
            switch (returnCode) {
                case "200":
                    JSONObject response = data.getJSONObject("response");
                    Receipt receipt = new Gson().fromJson(response.toString(), Receipt.class);
                    // Storing the receipt first means a later my-job visit finds it in ReceiptDB
                    // and skips the request.
                    ReceiptDB.getInstance(QUpMainActivity.this).addReceipt(receipt);

                    final Fragment fragment = fragmentForReceipt(receipt);
                    if (fragment != null) {
                        // runOnUiThread runs this at once on the UI thread and otherwise posts it
                        // there. The row checked is the one fixed when the request was sent.
                        runOnUiThread(() -> {
                            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                            mDrawerList.setSelection(currentMenuPosition);
                            mDrawerList.setItemChecked(currentMenuPosition, true);
                            mDrawerToggle.setDrawerIndicatorEnabled(true);
                        });
                    }

                    break;

                default:
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and restores the drawer icon. Otherwise, any screen
        // other than my job goes back to my job, and only from my job does back leave the
        // activity.
        if (mDrawerLayout.isDrawerOpen(mDrawerLeft)) {
            mDrawerLayout.closeDrawers();
            bus.post(new ToolBarNavigationEvent(1));
        }
        else {
            //Try to check startscreen id = my job
            MenuItem item = (MenuItem) mDrawerList.getAdapter().getItem(currentMenuPosition);
            if (item.getId() != MenuItem.C_JOB) {
                onItemMenuClick(((MenuAdapter) mDrawerList.getAdapter()).getPositionById(MenuItem.C_JOB));
            }
            else {
                super.onBackPressed();
            }
        }
    }

}
