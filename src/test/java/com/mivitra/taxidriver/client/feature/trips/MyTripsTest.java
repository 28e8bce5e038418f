/*
 * Checks the My trips list. Confirmed reservations for the first driver are added to the seed, the
 * driver signs in, and the list is opened from the drawer. The tests then follow paging against
 * the server and a cancel pushed by the server. signInWithTrips waits in order: for sign-in to
 * store the first page, for the banners, and then for the list to show its first stop. Only after
 * that is the list inspected.
 */
package com.mivitra.taxidriver.client.feature.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyTripsTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // No reset here: signInWithTrips resets the server with its own seed.
        server = DispatchServer.start();
        host = new AppHost();
    }

    /**
     * Reservations of d1001 confirmed on the server: two on Jan 14 2030, the rest on Jan 15. Their
     * ids are numbers, as the app reads them (Book.hashCode, notification ids).
     */
    private FragmentActivity signInWithTrips(int count) throws Exception {
        JSONObject seed = DispatchServer.seed();
        JSONArray bookings = seed.getJSONArray("bookings");
        // Trip i gets bookId 3000+i and pickup "Stop i". For example, a count of 3 gives 3001 and
        // 3002 on the first day and 3003 on the next.
        for (int i = 1; i <= count; i++) {
            bookings.put(new JSONObject("{bookId:'" + (3000 + i) + "', fleetId:'taxigroup', status:'confirmed', bookFrom:'Web booking',"
                    + " reservation:true, request:{note:'', tip:0, type:0, vehicleType:['Sedan'],"
                    + " pickUpTime:'2030-01-" + (i <= 2 ? 14 : 15) + "T15:00:00.000Z', pickup:{address:'Stop " + i + "',"
                    + " geo:[-77.0063, 38.8973], timezone:'America/New_York'}, destination:{address:'1 Dupont Cir NW', geo:[-77.0434, 38.9097],"
                    + " timezone:'America/New_York'}}, psgInfo:{firstName:'Jamie', lastName:'Fox', phone:'+12025550900', userId:'p9001', rank:0},"
                    + " server:{driverId:'d1001', paymentType:0}}"));
        }
        server.reset(seed);
        FragmentActivity main = (FragmentActivity) host.signIn(server, "2025550101", "secret1");
        // Sign-in stores the first page of trips.
        host.waitFor("trips stored", () -> BookDB.getInstance(host.app).getListBooking(0, 20).size() == Math.min(count, 20));
        // Must come before opening the drawer, so the home screen is not left before its banner
        // reply arrives.
        host.waitForBanners();
        host.openDrawerItem(R.string.menu_my_trip);
        // "[Stop 1]" showing means the list screen has loaded its rows.
        host.waitFor("my trips", () -> host.visibleTexts().contains("[Stop 1]"));
        return main;
    }

    @Test
    public void tripsBySectionThenNextPageFromServerUntilShort() throws Exception {
        // 21 trips: sign-in stores the first 20, and the 21st can only come from a second page
        // fetched from the server.
        FragmentActivity main = signInWithTrips(21);
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[Jan 15, 2030]"));
        ListView list = main.findViewById(R.id.lvMyBook);
        assertEquals(20, list.getCount());
        // Selecting the last loaded row, index 19, makes the list ask the server for more. It asks
        // with skip 20, the number of rows already held.
        list.setSelection(19);
        host.waitFor("page 2", () -> list.getCount() == 21);
        assertEquals(20, ((JSONObject) server.lastReceived("getMyTrips")).getInt("skip"));
        // The second page returned one row, fewer than 20. Reaching the end now sends no request,
        // so getMyTrips stays at two calls.
        list.setSelection(20);
        host.pump();
        assertEquals("a short page ends paging", 2, server.timesReceived("getMyTrips"));
    }

    @Test
    public void cancelledTripLeavesTheListAndATripOpens() throws Exception {
        FragmentActivity main = signInWithTrips(2);
        // The server cancels 3002. Its row, "Stop 2", must leave the list, and the remaining first
        // row must still open into pickup.
        server.push("cancel", new JSONObject("{info:{bookId:'3002', canceller:'CC'}}"));
        host.waitFor("trip removed", () -> !host.visibleTexts().contains("[Stop 2]"));
        ListView list = main.findViewById(R.id.lvMyBook);
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.waitFor("trip opened", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PickUpFragment);
    }
}
