package com.mivitra.taxidriver.client.core.app;

import com.mivitra.taxidriver.client.feature.about.AboutFragment;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.hardwaremeter.HardwareMeterFragment;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.inbox.InboxFragment;
import com.mivitra.taxidriver.client.feature.location.SearchLocationFragment;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.profile.ProfileFragment;
import com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragment;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptFragment;
import com.mivitra.taxidriver.client.feature.report.ReportFragment;
import com.mivitra.taxidriver.client.feature.trips.MyTripsFragment;

import dagger.Module;

/**
 * Dagger 1 module with no provider methods that is added onto the graph built from ActivityModule,
 * so injection through it can reach that graph's bindings. Its injects list names the twelve
 * fragment screens allowed to be injected, and library = true keeps unused bindings from being
 * reported. A new screen needs an entry both here and in the key list of
 * FragmentModule$$ModuleAdapter.
 */
@Module(
    library = true,
    addsTo = ActivityModule.class,
    injects = {
        HomeFragment.class,
        ProfileFragment.class,
        SearchLocationFragment.class,
        DropOffFragment.class,
        ReceiptFragment.class,
        InboxFragment.class,
        AboutFragment.class,
        PickUpFragment.class,
        ReportFragment.class,
        PendingReceiptFragment.class,
        MyTripsFragment.class,
        HardwareMeterFragment.class
    }
)
public class FragmentModule {

}
