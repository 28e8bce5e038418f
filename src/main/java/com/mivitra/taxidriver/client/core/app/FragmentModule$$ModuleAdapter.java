/*
 * Dagger 1 module adapter for FragmentModule: it lists the member-injection keys of the twelve
 * fragment screens the module may inject, declares no static injections or included modules, and
 * builds a new FragmentModule on request.
 */
package com.mivitra.taxidriver.client.core.app;

import dagger.internal.ModuleAdapter;

public final class FragmentModule$$ModuleAdapter extends ModuleAdapter<FragmentModule> {
    private static final String[] INJECTS;

    static {
        // Keys take the form "members/" plus the fully qualified class name, as in the
        // DriverFragment adapter, and must match the injects list of FragmentModule.
        INJECTS = new String[] {
        "members/com.mivitra.taxidriver.client.feature.home.HomeFragment",
        "members/com.mivitra.taxidriver.client.feature.profile.ProfileFragment",
        "members/com.mivitra.taxidriver.client.feature.location.SearchLocationFragment",
        "members/com.mivitra.taxidriver.client.feature.drop.DropOffFragment",
		"members/com.mivitra.taxidriver.client.feature.receipt.ReceiptFragment",
		"members/com.mivitra.taxidriver.client.feature.inbox.InboxFragment",
        "members/com.mivitra.taxidriver.client.feature.about.AboutFragment",
        "members/com.mivitra.taxidriver.client.feature.pickup.PickUpFragment",
        "members/com.mivitra.taxidriver.client.feature.report.ReportFragment",
        "members/com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragment",
        "members/com.mivitra.taxidriver.client.feature.trips.MyTripsFragment",
        "members/com.mivitra.taxidriver.client.feature.hardwaremeter.HardwareMeterFragment"
};
    }

    private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {
    };

    private static final Class<?>[] INCLUDES = new Class<?>[] {
    };

    public FragmentModule$$ModuleAdapter() {
        // The false marks the module as not overriding bindings; the two trailing true values
        // declare it complete and a library module.
        super(FragmentModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
    }

    @Override public FragmentModule newModule() {
        return new FragmentModule();
    }
}
