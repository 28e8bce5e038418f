/*
 * Tests the driver's inbox against a local dispatch server. Each test resets the server's data,
 * opens the inbox from the drawer and acts on its list. It then checks three things: the drawer's
 * unread badge, the last event the server received and the server's stored state. open() must run
 * before any helper, because it sets the main and list fields that backToList, deleteChecked and
 * badge read. Paging is tested by adding rows to the seed before the reset, so the first page is
 * full and the second one is short.
 */
package com.mivitra.taxidriver.client.feature.inbox;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.RVSSettingDB;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private DispatchServer server;
    private AppHost host;
    /**
     * Set by open() and read by every helper below.
     */
    private FragmentActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, with no data loaded yet. Each test then resets it itself, so
        // the paging test can load an enlarged seed instead of the default one.
        server = DispatchServer.start();
        host = new AppHost();
    }

    /**
     * Signs in and waits out the start-up banners so the drawer can be used, then opens the inbox
     * item. It waits until the seeded subject is on screen, which shows the first page has loaded
     * and been bound. The fragment is looked up in content_frame, the container whose content the
     * drawer items swap.
     */
    private InboxFragment open() {
        main = (FragmentActivity) host.signIn(server, "2025550101", "secret1");
        host.waitForBanners();
        host.openDrawerItem(R.string.menu_inbox);
        host.waitFor("inbox", () -> host.visibleTexts().contains("[Airport rank open]"));
        list = main.findViewById(R.id.lvInbox);
        return (InboxFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void readSearchAndDeleteMessages() throws Exception {
        server.reset();
        InboxFragment inbox = open();
        // The seed holds one unread message, shown as "1" on the drawer's inbox row.
        assertEquals("1", badge());
        // Row 0 is the unread one. Opening it sends readInbox with that row's id, in2, and hides
        // the count.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.waitFor("read sent", () -> received("readInbox") != null);
        assertEquals("in2", ((JSONObject) received("readInbox")).getString("id"));
        assertEquals("", badge());
        backToList();
        // Filtering goes through the fragment's query callback directly rather than through a
        // SearchView. A partial term that the first subject doesn't match hides that row.
        inbox.onQueryTextChange("welc");
        host.waitFor("found", () -> !host.visibleTexts().contains("[Airport rank open]"));
        // An empty query restores the full list of both seeded messages.
        inbox.onQueryTextChange("");
        host.waitFor("all", () -> list.getCount() == 2);
        // Both rows go out in one deleteListInbox request. Afterwards the list is empty, and so is
        // the first driver's inbox in the server's state.
        deleteChecked(0, 1);
        assertEquals(2, ((JSONObject) received("deleteListInbox")).getJSONArray("listInbox").length());
        assertEquals(0, list.getCount());
        assertEquals(0, server.state().getJSONObject("state").getJSONArray("drivers").getJSONObject(0).getJSONArray("inbox").length());
    }

    @Test
    public void unreadCountFallsOnlyForUnreadMessages() throws Exception {
        server.reset();
        open();
        // Row 1 is already read. Opening it still sends readInbox, but the count must stay at 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.waitFor("read sent", () -> received("readInbox") != null);
        assertEquals("opening a read message", "1", badge());
        backToList();
        // Row 0 is the unread message, so deleting it hides the badge and sets the stored inbox
        // count to 0.
        deleteChecked(0);
        assertEquals("deleting an unread one", "", badge());
        assertEquals(0, RVSSettingDB.getInstance(host.app).getInboxNumber());
    }

    @Test
    public void nextPageUntilAShortOne() throws Exception {
        JSONObject seed = DispatchServer.seed();
        JSONArray messages = seed.getJSONArray("drivers").getJSONObject(0).getJSONArray("inbox");
        // Adds 19 read messages, ids m10 to m28, to the two seeded ones, making 21. The first page
        // of 20 is then full and the second holds just one.
        for (int i = 10; i < 29; i++) {
            messages.put(new JSONObject().put("_id", "m" + i).put("subject", "Notice " + i).put("content", "<p>" + i + "</p>")
                    .put("createdDate", "2024-04-" + i + "T08:00:00.000Z").put("isRead", true));
        }
        server.reset(seed);
        open();
        assertEquals(20, list.getCount());
        // Scrolling to the last row of a full page asks for the next page from start 20.
        list.setSelection(19);
        host.waitFor("page 2", () -> list.getCount() == 21);
        assertEquals(20, ((JSONObject) received("getListInbox")).getInt("start"));
        // The second page held one row, fewer than 20, so reaching its end must send no third
        // request and the count of getListInbox requests stays at 2.
        list.setSelection(20);
        host.pump();
        assertEquals("a short page ends paging", 2, server.timesReceived("getListInbox"));
    }

    /**
     * Back with the drawer open posts the toolbar's "up", which returns from a message to the
     * list. (The up arrow itself is missing: the toolbar had no navigation icon when the drawer
     * toggle took it as its up indicator.)
     */
    private void backToList() {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(main.findViewById(R.id.drawer_left), false);
        main.onBackPressed();
        // Waiting for the seeded subject confirms the list is back on screen, not merely that the
        // message closed.
        host.waitFor("list again", () -> host.visibleTexts().contains("[Airport rank open]"));
    }

    /** Long-press selection of these rows, then Delete in the action bar. */
    private void deleteChecked(int... rows) {
        for (int row : rows) {
            list.setItemChecked(row, true);
        }
        // Lets the action mode build its menu before the Delete item is looked for.
        host.pump();
        // The Delete item is found by its visible label, by walking the whole window from the
        // decor view.
        find(main.getWindow().getDecorView(), main.getString(R.string.lbl_delete)).performClick();
        host.waitFor("deleted", () -> received("deleteListInbox") != null);
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly, visiting children
     * in index order. Returns null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The inbox row of the side drawer shows the unread count, or nothing. */
    private String badge() {
        // Pumps first so that any pending count update is bound before it is read.
        host.pump();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The first row whose counter is visible gives the count. With none visible the result is
        // the empty string, which the tests read as no unread messages.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView count = drawer.getChildAt(i).findViewById(R.id.tvNumberInbox);
            if (count.getVisibility() == View.VISIBLE) {
                return count.getText().toString();
            }
        }
        return "";
    }

    /**
     * Turns the server's checked exception into an AssertionError, so this can be called inside
     * waitFor conditions and a failure still fails the test.
     */
    private Object received(String event) {
        try {
            return server.lastReceived(event);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
