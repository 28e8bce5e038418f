/*
 * Lets Dagger's object graph use ActivityModule without reflection: it hands over the module's
 * metadata, meaning the injected classes and the flags, and registers one binding that calls
 * provideActionBar. The strings here are Dagger keys and must match the module's annotation and
 * method exactly, or the graph cannot link them.
 */
package com.mivitra.taxidriver.client.core.app;

import android.support.v7.app.ActionBar;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class ActivityModule$$ModuleAdapter extends ModuleAdapter<ActivityModule> {
    /**
     * Each entry is a members-injection key, "members/" plus the class's full name, one for every
     * class in the module's injects list.
     */
    private static final String[] INJECTS = {
        "members/com.mivitra.taxidriver.client.core.app.QUpMainActivity",
        "members/com.mivitra.taxidriver.client.feature.splash.SplashActivity",
        "members/com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity",
        "members/com.mivitra.taxidriver.client.feature.signin.SignInActivity",
        "members/com.mivitra.taxidriver.client.feature.home.SelectCarActivity",
        "members/com.mivitra.taxidriver.client.feature.request.RequestActivity",
        "members/com.mivitra.taxidriver.client.feature.drop.NavigationActivity",
        "members/com.mivitra.taxidriver.client.feature.location.SearchLocationActivity",
        "members/com.mivitra.taxidriver.client.feature.agreement.AgreementActivity",
        "members/com.mivitra.taxidriver.client.feature.update.UpdateActivity",
        "members/com.mivitra.taxidriver.client.feature.about.TermOfUseActivity",
        "members/com.mivitra.taxidriver.client.feature.profile.ChangePasswordActivity",
        "members/com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity",
        "members/com.mivitra.taxidriver.client.feature.profile.ShiftActivity",
        "members/com.mivitra.taxidriver.client.feature.receipt.ReceiptDetailActivity",
        "members/com.mivitra.taxidriver.client.feature.receipt.SignatureActivity",
        "members/com.mivitra.taxidriver.client.feature.report.ReportActivity",
        "members/com.mivitra.taxidriver.client.feature.report.ReportDetailActivity",
        "members/com.mivitra.taxidriver.client.feature.report.SettlementActivity",
        "members/com.mivitra.taxidriver.client.feature.pickup.MessagesActivity",
        "members/com.mivitra.taxidriver.client.feature.pickup.MeetGreatActivity",
        "members/com.mivitra.taxidriver.client.feature.receipt.InputCCActivity",
        "members/com.mivitra.taxidriver.client.feature.receipt.PaymentCompletedActivity",
        "members/com.mivitra.taxidriver.client.feature.receipt.ReceiptActivity"
    };
    private static final Class<?>[] STATIC_INJECTIONS = {};
    private static final Class<?>[] INCLUDES = {};

    /**
     * With complete false, the graph accepts bindings this module needs but does not provide. With
     * library true, the graph does not report the module's binding as unused.
     */
    public ActivityModule$$ModuleAdapter() {
        // Not overriding, not complete (the app graph gives the rest), library.
        super(ActivityModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
    }

    @Override public void getBindings(BindingsGroup bindings, ActivityModule module) {
        // The key is ActionBar's full class name, the same key under which an injected ActionBar
        // field is looked up.
        bindings.contributeProvidesBinding("android.support.v7.app.ActionBar", new ProvideActionBarProvidesAdapter(module));
    }

    public static final class ProvideActionBarProvidesAdapter extends ProvidesBinding<ActionBar> implements Provider<ActionBar> {
        private final ActivityModule module;

        public ProvideActionBarProvidesAdapter(ActivityModule module) {
            // NOT_SINGLETON makes each injection call provideActionBar again, so a screen gets its
            // own activity's action bar as it stands at that moment rather than a cached one.
            super("android.support.v7.app.ActionBar", NOT_SINGLETON, "com.mivitra.taxidriver.client.core.app.ActivityModule", "provideActionBar");
            this.module = module;
            // Marked as library so the graph accepts this binding even where no injected class
            // uses it.
            setLibrary(true);
        }

        @Override public ActionBar get() {
            // No attach or getDependencies override is needed because provideActionBar takes no
            // arguments.
            return module.provideActionBar();
        }
    }
}
