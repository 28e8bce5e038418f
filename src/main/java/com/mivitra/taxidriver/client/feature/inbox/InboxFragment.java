/*
 * Shows the driver's inbox either as a paged list or as one message's HTML in a WebView. On view
 * creation it does one of three things: opens the message passed in the arguments, rebuilds the
 * list from JSON saved in instance state, or requests the first page over the socket. Page
 * responses come back through onSocketResponse and are added both to the adapter and to inboxJson.
 * Scrolling to the bottom requests the next page, with offset, pageSize and loadingMore tracking
 * paging. Reads and multi-choice deletes update the adapter, the unread counter, an InboxEvent and
 * inboxJson together, so saved state matches the screen.
 */
package com.mivitra.taxidriver.client.feature.inbox;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.app.event.ToolBarNavigationEvent;
import com.mivitra.taxidriver.client.core.database.RVSSettingDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.model.Inbox;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.inbox.event.InboxEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONObject;

public class InboxFragment extends DriverFragment implements
        SearchView.OnCloseListener, SearchView.OnQueryTextListener,
        AbsListView.MultiChoiceModeListener, AbsListView.OnScrollListener {

    /**
     * Argument key for a serialized Inbox; when present the fragment opens straight into that
     * message's detail view.
     */
    public static final String NEW_INBOX = "NewInbox";
    /**
     * Instance-state keys: INBOX_DATA holds the JSON of the loaded items and INBOX_START the
     * paging offset to resume from.
     */
    public static final String INBOX_DATA = "data";
    public static final String INBOX_START = "start";

    /**
     * Start index of the most recently requested page. It grows by pageSize for each extra page
     * and shrinks by the number of deleted items.
     */
    private int offset = 0;
    private int pageSize = 20;
    /**
     * True from a next-page request until its response or a network error. It decides whether a
     * response replaces the adapter or is appended to it.
     */
    private boolean loadingMore;
    /**
     * JSON array text of the loaded items, kept in step with reads and deletes. It is the only
     * list data saved in instance state.
     */
    private String inboxJson;

    @Inject
    ActionBar actionBar;

    @InjectView(R.id.lvInbox)
    ListView mListViewInbox;
    @InjectView(R.id.tvContent)
    WebView mWebView;

    private InboxAdapter inboxAdapter;
    private Inbox inbox;
    private MenuItem searchItem;
    private SearchView searchView;
    /**
     * Checked rows keyed by list position. It is null before any selection and after a delete.
     */
    private HashMap<Integer, Inbox> selectedInboxes;

    @Override
    protected int getLayoutId() {
        return R.layout.inbox_activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.menu_inbox);
        // Modal multiple choice lets a long press start action mode, which drives the ActionMode
        // callbacks below.
        mListViewInbox.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListViewInbox.setMultiChoiceModeListener(this);
        mListViewInbox.setOnScrollListener(this);
        // The arguments bundle is used without a null check, so the fragment must always be
        // created with arguments.
        Bundle bundle = getArguments();
        inbox = (Inbox)bundle.getSerializable(InboxFragment.NEW_INBOX);

        try {
            if(inbox != null) {
                setTitleRes(R.string.inbox_details);
                mListViewInbox.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                // set encoding type
                mWebView.getSettings().setDefaultTextEncodingName("utf-8");
                mWebView.loadData(inbox.getContent(), "text/html; charset=utf-8", null);
                markInboxRead(inbox);
                inbox.setRead(true);
                // Putting the now-read message back into the arguments means a recreated fragment
                // sees it as read, so markInboxRead does not lower the unread count a second time.
                bundle.putSerializable(InboxFragment.NEW_INBOX, inbox);
                bus.post(new ToolBarNavigationEvent(0));
                JSONObject obj = ServiceUtils.getJSONReadInbox(inbox.get_id(), UserInfoDB.getInstance(getActivity()).getUserId());
                // The reply to readInbox is not handled in onSocketResponse.
                callSocket(new RequestEvent(obj, "readInbox", this));
            } else if(savedInstanceState != null && savedInstanceState.getString(INBOX_DATA) != null){
                inboxJson = savedInstanceState.getString(INBOX_DATA);
                offset = savedInstanceState.getInt(INBOX_START);
                List<Inbox> inboxList = new Gson().fromJson(inboxJson, new TypeToken<List<Inbox>>() {
                }.getType());
                inboxAdapter = new InboxAdapter(getActivity(), R.layout.inbox_item, inboxList);
                mListViewInbox.setAdapter(inboxAdapter);
                inboxAdapter.notifyDataSetChanged();
            } else {
                // Nothing loaded yet: requests the first page, items 0 to 19.
                fetchInboxList(offset, pageSize);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // While a page is in flight, offset has already been advanced but inboxJson lacks that
        // page's items. Saving offset minus pageSize keeps the two consistent; for example, offset
        // 20 with loadingMore saves 0.
        outState.putInt(INBOX_START, loadingMore ? offset - pageSize : offset);
        outState.putString(INBOX_DATA, inboxJson);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sends the start index and page size with the fleet and user ids read from the local user
     * store; the reply arrives as getListInbox.
     */
    private void fetchInboxList(int start, int limit) {
        HashMap<String, String> userAndFleetIds = UserInfoDB.getInstance(getActivity()).getUserIdAndFleetId();
        JSONObject obj = ServiceUtils.getJSONGetListInbox(userAndFleetIds.get("fleetId"), userAndFleetIds.get("userId"), start, limit);
        callSocket(new RequestEvent(obj, "getListInbox", this));
    }

    @OnItemClick(R.id.lvInbox)
    public void onItemClick(int position) {
        // Search is hidden while a message is shown and made visible again on return to the list.
        searchView.clearFocus();
        searchItem.setVisible(false);
        mListViewInbox.setVisibility(View.GONE);
        Inbox inbox = inboxAdapter.getItem(position);
        mWebView.setVisibility(View.VISIBLE);
        setTitleRes(R.string.inbox_details);
        // set encoding type
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        assert inbox != null;
        // Blanks the WebView first so the previous message does not stay on screen while the new
        // content loads.
        mWebView.loadUrl("about:blank");
        mWebView.loadData(inbox.getContent(), "text/html; charset=utf-8", null);
        markInboxRead(inbox);
        bus.post(new ToolBarNavigationEvent(0));
        String userId = UserInfoDB.getInstance(getActivity()).getUserId();
        JSONObject obj = ServiceUtils.getJSONReadInbox(inbox.get_id(), userId);
        callSocket(new RequestEvent(obj, "readInbox", this));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.action_search, menu);
        searchItem = menu.findItem(R.id.actionSearch);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        Activity activity = getActivity();
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        searchView.setIconified(true);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        // Search is offered only in list mode, not when the fragment opened on a passed-in
        // message.
        if (inbox==null) {
            searchItem.setVisible(true);
        } else {
            searchItem.setVisible(false);
        }
    }

    /**
     * For each checked item: removes it from the adapter, lowers the unread counter if it was
     * unread, and collects its id. Offset then moves back by the deleted count so the next page
     * starts at the right server index; for example, offset 20 with 3 deleted gives 17. Finally it
     * prunes inboxJson, clears the selection and asks the server to delete the ids.
     */
    private void deleteSelectedInbox() {
        if(selectedInboxes == null) return;
        ArrayList<String> ids = new ArrayList<>();
        for (Map.Entry<Integer, Inbox> entry : selectedInboxes.entrySet()) {
            inboxAdapter.remove(entry.getValue());
            inboxAdapter.notifyDataSetChanged();
            if(!entry.getValue().isRead()) {
                RVSSettingDB.getInstance(getActivity()).updateInboxNumber(false);
                bus.post(new InboxEvent());
            }
            ids.add(entry.getValue().get_id());
        }
        offset = offset - ids.size();
        updateSavedInbox(ids, null);
        selectedInboxes = null;
        JSONObject obj = ServiceUtils.getJSONDeleteInbox(ids);
        callSocket(new RequestEvent(obj, "deleteListInbox", this));
    }

    /**
     * Acts only on unread items. The given object may come from the arguments rather than the
     * adapter, so the adapter's copy is looked up by position (-1 when absent) and marked. The
     * unread counter and saved JSON are updated either way.
     */
    private void markInboxRead(Inbox inbox) {
        if(!inbox.isRead()) {
            if(inboxAdapter!=null) {
                int posi = inboxAdapter.getPosition(inbox);
                if(posi > -1) {
                    inboxAdapter.getItem(posi).setRead(true);
                    inboxAdapter.notifyDataSetChanged();
                }
            }
            RVSSettingDB.getInstance(getActivity()).updateInboxNumber(false);
            bus.post(new InboxEvent());
            updateSavedInbox(new ArrayList<String>(), inbox.get_id());
        }
    }

    /**
     * Parses the saved JSON, drops nulls and any item whose id is in deletedIds, marks readId as
     * read, then rewrites inboxJson. It does nothing when no list has been loaded.
     */
    private void updateSavedInbox(List<String> deletedIds, String readId) {
        if (inboxJson == null) return;
        List<Inbox> saved = new Gson().fromJson(inboxJson, new TypeToken<List<Inbox>>() {
        }.getType());
        List<Inbox> kept = new ArrayList<>();
        for (Inbox item : saved) {
            if (item == null || deletedIds.contains(item.get_id())) continue;
            if (readId != null && readId.equals(item.get_id())) item.setRead(true);
            kept.add(item);
        }
        inboxJson = new Gson().toJson(kept);
    }

    @Override
    public void onSocketResponse(String eventName, Object args) {
        // Only page responses are processed; readInbox and deleteListInbox replies are ignored.
        switch (eventName) {
            case "getListInbox":
                onInboxListResponse(args);
                break;
        }
    }

    @Override
    public void onRequestNetworkError() {
        super.onRequestNetworkError();
        // Undoes the offset advance made in onScroll, so reaching the bottom again re-requests the
        // same page; for example, 40 goes back to 20.
        if (loadingMore) {
            offset = offset - pageSize;
        }
        loadingMore = false;
    }

    private void onInboxListResponse(Object args) {
        runOnActivityThread(() -> {
            try {
                JSONObject obj = (JSONObject) args;
                if (obj.getInt("returnCode") == 200) {
                    String data = obj.getJSONArray("response").toString();
                    List<Inbox> inboxList = new Gson().fromJson(data, new TypeToken<List<Inbox>>() {
                    }.getType());
                    // A first or refreshed load replaces the adapter; a next-page load appends to
                    // it.
                    if (!loadingMore) {
                        inboxAdapter = new InboxAdapter(getActivity(), R.layout.inbox_item, inboxList);
                        mListViewInbox.setAdapter(inboxAdapter);
                    } else {
                        inboxAdapter.addAll(inboxList);
                    }
                    inboxAdapter.notifyDataSetChanged();
                    loadingMore = false;
                    // Joins two JSON arrays as text by dropping the old closing bracket and the
                    // new opening one. For example, [a] and [b] become [a,b]. A length of 2 or
                    // less means an empty array: a new empty page leaves inboxJson unchanged, and
                    // an empty or missing old value is replaced.
                    if (inboxJson != null && inboxJson.length() > 2 && data.length() > 2) {
                        inboxJson = inboxJson.substring(0, inboxJson.length() - 1)
                                + "," + data.substring(1, data.length());
                    } else if (inboxJson == null || inboxJson.length() <= 2) {
                        inboxJson = data;
                    }
                } else {
                    // error
                    Messages.showToast(getActivity(), R.string.error_connection, false);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    @Subscribe
    public void onToolBarNavigationEvent(ToolBarNavigationEvent event) {
        // Action 1 while a message is shown returns to the list; clearCache(true) also removes
        // cached files on disk.
        if(event.getAction() == 1 && mWebView.isShown()) {
            mListViewInbox.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            mWebView.clearCache(true);
            setTitleText(getString(R.string.menu_inbox));
            searchItem.setVisible(true);

            // refresh inbox list
            if (inbox!=null) {
                fetchInboxList(offset, pageSize);
                inbox = null;
                getArguments().remove(NEW_INBOX);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a message is shown, any options item acts as back to the list and is consumed.
        if(mWebView.isShown()) {
            mListViewInbox.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            mWebView.clearCache(true);
            searchItem.setVisible(true);

            // refresh inbox list
            if (inbox!=null) {
                fetchInboxList(offset, pageSize);
                inbox = null;
                getArguments().remove(NEW_INBOX);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (inboxAdapter != null) {
            // Filtering is left to the adapter's Filter. Returning false lets the SearchView keep
            // its default handling.
            inboxAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The action bar is hidden for the whole action mode and shown again in
        // onDestroyActionMode.
        actionBar.hide();
        mode.getMenuInflater().inflate(R.menu.action_delete, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionDelete:
                deleteSelectedInbox();
                // Finishing the mode triggers onDestroyActionMode, which restores the action bar.
                mode.finish();
                return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionBar.show();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        if(selectedInboxes == null) {
            selectedInboxes = new HashMap<>();
        }
        if(checked) {
            selectedInboxes.put(position, inboxAdapter.getItem(position));
        } else {
            selectedInboxes.remove(position);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A next page is requested only when the adapter holds exactly offset plus pageSize items,
        // meaning the last page came back full. For example, 20 items at offset 0 loads from 20,
        // while a short page of 15 stops paging.
        if (inboxAdapter!=null && inboxAdapter.getCount() == offset + pageSize) {
            // detect listView is at bottom
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                // Guards against the repeated onScroll calls at the bottom sending the same
                // request several times.
                if(!loadingMore) {
                    offset = offset + pageSize;
                    loadingMore = true;
                    fetchInboxList(offset, pageSize);
                }
            }
        }
    }
}
