/*
 * Gives each screen a module built around its own activity, so the action bar the screen injects
 * belongs to that activity. With complete = false the module can rely on bindings, such as the
 * Bus, that only the app graph supplies. With library = true the graph does not reject the
 * ActionBar binding when a listed screen does not inject it. A screen missing from injects cannot
 * be injected through this graph, so a new screen must be added both here and to the adapter.
 */
package com.mivitra.taxidriver.client.core.app;

import android.support.v7.app.ActionBar;

import com.mivitra.taxidriver.client.feature.about.TermOfUseActivity;
import com.mivitra.taxidriver.client.feature.agreement.AgreementActivity;
import com.mivitra.taxidriver.client.feature.drop.NavigationActivity;
import com.mivitra.taxidriver.client.feature.pickup.MeetGreatActivity;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.location.SearchLocationActivity;
import com.mivitra.taxidriver.client.feature.profile.ChangePasswordActivity;
import com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity;
import com.mivitra.taxidriver.client.feature.profile.ShiftActivity;
import com.mivitra.taxidriver.client.feature.receipt.InputCCActivity;
import com.mivitra.taxidriver.client.feature.receipt.PaymentCompletedActivity;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptActivity;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptDetailActivity;
import com.mivitra.taxidriver.client.feature.receipt.SignatureActivity;
import com.mivitra.taxidriver.client.feature.report.ReportActivity;
import com.mivitra.taxidriver.client.feature.report.ReportDetailActivity;
import com.mivitra.taxidriver.client.feature.report.SettlementActivity;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;

import dagger.Module;
import dagger.Provides;

/**
 * The graph of one screen, added onto the app graph by DriverActivity.inject. It gives the
 * screen's action bar and lists every screen that injects itself; the adapter's INJECTS must
 * follow the same list.
 */
@Module(
    library = true,
    complete = false,
    injects = {
        QUpMainActivity.class,
        SplashActivity.class,
        FleetCodeActivity.class,
        SignInActivity.class,
        SelectCarActivity.class,
        RequestActivity.class,
        NavigationActivity.class,
        SearchLocationActivity.class,
        AgreementActivity.class,
        UpdateActivity.class,
        TermOfUseActivity.class,
        ChangePasswordActivity.class,
        PlateNumberActivity.class,
        ShiftActivity.class,
        ReceiptDetailActivity.class,
        SignatureActivity.class,
        ReportActivity.class,
        ReportDetailActivity.class,
        SettlementActivity.class,
        MessagesActivity.class,
        MeetGreatActivity.class,
        InputCCActivity.class,
        PaymentCompletedActivity.class,
        ReceiptActivity.class
    }
)
public class ActivityModule {
    // The module holds a reference to the activity, so a graph built from it should live no longer
    // than that activity.
    private final DriverActivity activity;

    // One instance per activity; a module reused across activities would hand screens another
    // activity's action bar.
    public ActivityModule(DriverActivity activity) {
        this.activity = activity;
    }

    /**
     * The toolbar is set as the action bar before the screen injects itself.
     */
    @Provides
    ActionBar provideActionBar() {
        // getSupportActionBar returns null when the activity has no support action bar set.
        return activity.getSupportActionBar();
    }
}
