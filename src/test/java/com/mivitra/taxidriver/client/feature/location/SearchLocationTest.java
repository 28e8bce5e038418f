/*
 * Tests how a driver with a passenger on board picks a new destination. onBoard, shared with the
 * drop-off tests, puts the driver at given coordinates with the ride under way, and search() opens
 * the location screen and types a query. Coordinates in China send the query to the fleet's own
 * map server; its first result is sent as updateBDestination and then shown on the ride screen.
 * Coordinates elsewhere get no results and a toast, and the fleet's map server is never asked.
 */
package com.mivitra.taxidriver.client.feature.location;

import static com.mivitra.taxidriver.client.feature.drop.DropOffTest.onBoard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The new destination of a trip under way: Drew Park (2025550106) has Taylor Reed (booking 1006)
 * on board and looks the place up. Google Places answers nothing here.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchLocationTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        server.reset();
        host = new AppHost();
        // Points the device's stored server entries at the test server under the fleet name
        // taxigroup, which the map token checked below also carries.
        DeviceDB.getInstance(host.app).addTestingInfo(server.url, "taxigroup", 0, true, server.url);
    }

    @Test
    public void inChinaTheFleetsMapServerFindsTheNewDestination() throws Exception {
        // Returns the activity showing the ride, which the test later expects to get back to.
        Activity main = onBoard(host, server, 39.9042, 116.4074);
        search("Wangfujing");
        ListView places = host.current().findViewById(R.id.lvLocation);
        host.waitFor("the fleet's places", () -> places.getCount() > 0);
        // The autocomplete request carries the fleet's map token.
        assertEquals("map-taxigroup-1", ((JSONObject) host.sent(server, "/api/mapProvider/place/autocomplete")).getString("token"));
        // Picking the first place closes the search screen and returns to the same activity that
        // onBoard returned.
        places.performItemClick(null, 0, 0);
        host.waitFor("back on board", () -> host.current() == main);

        JSONObject destination = (JSONObject) host.sent(server, "updateBDestination");
        assertEquals("138 Wangfujing St, Beijing, Beijing 100006", destination.getString("address"));
        // The geo pair is longitude first, then latitude.
        assertEquals("[116.4103,39.9149]", destination.getJSONArray("geo").toString());
        host.waitFor("new destination shown", () -> host.visibleTexts().contains("[138 Wangfujing St, Beijing, Beijing 100006]"));
    }

    @Test
    public void elsewhereNothingFromGoogleIsSaidAndTheSearchStays() throws Exception {
        onBoard(host, server, 38.8990, -77.0100);
        search("Union Station");
        host.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Cannot find this location.", ShadowToast.getTextOfLatestToast());
        // Outside China the fleet's autocomplete endpoint is never called.
        assertNull(server.lastReceived("/api/mapProvider/place/autocomplete"));
    }

    /** Taps Edit by the destination, then the search icon, types, and waits out the typing pause. */
    private void search(String text) {
        host.current().findViewById(R.id.tvEditToDrop).performClick();
        Activity search = host.waitForScreen(SearchLocationActivity.class);
        search.findViewById(R.id.actionSearch).performClick();
        searchView(search.getWindow().getDecorView()).setQuery(text, false);
        // setQuery with submit false only types the text. Advancing the main looper by a second
        // lets the delayed search run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Depth-first lookup of the first SearchView under view, or null when there is none.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
