/*
 * Shows the driver's receipts in a paged list: pages of pageSize tickets are requested over the
 * socket, each returned page is appended to the adapter, and the raw JSON of everything loaded is
 * kept so a restored fragment can rebuild the list without a request. Scrolling to the end of a
 * full page advances startIndex and asks for the next page. isLoadingMore is read by the scroll,
 * save, response, error and retry paths and decides whether the first-page or the load-more views
 * are updated. Responses and errors update views on the activity thread, and tapping a row opens
 * ReceiptDetailActivity with that receipt.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.service.HandleServerAction;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * display receipt lists
 * 
 */
public class ReceiptFragment extends DriverFragment implements AbsListView.OnScrollListener{

	/**
	 * Intent extra key under which the tapped Receipt is passed to the detail screen.
	 */
	public static final String RECEIPT = "receipt";

	/**
	 * Bundle keys for the saved receipts JSON and page offset.
	 */
	public final static String RECEIPT_DATA = "data";
	public final static String RECEIPT_START = "start";

    @InjectView(R.id.lvReceipts)
    ListView lvReceipts;
    @InjectView(R.id.llProgress)
    LinearLayout llProgress;
    @InjectView(R.id.pbReceipt)
    View pbReceipt;
    @InjectView(R.id.pbReceiptLM)
    View pbReceiptLM;
    @InjectView(R.id.tvNoResult)
    TextView tvNoResult; // display no result text
    @InjectView(R.id.tvNoResultLM)
    TextView tvNoResultLM;
	private ReceiptAdapter adapter;
	/**
	 * JSON array text of every receipt loaded so far; it stays null until a non-empty page arrives
	 * and grows as each later page is spliced in.
	 */
	private String receiptsJson;
	/**
	 * Offset sent with the page request; each load-more advances it by pageSize.
	 */
	private int startIndex = 0;
	private int pageSize = 20;
	/**
	 * Set when a load-more starts and cleared when its page is appended; an error leaves it set,
	 * so a retry reloads the next page.
	 */
	private boolean isLoadingMore;

	@Override
	protected int getLayoutId() {
		return R.layout.receipt_fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleRes(R.string.menuReceipts);
		setupListView();
		// On restore with saved JSON the list is rebuilt from it and no request is sent.
		if (savedInstanceState != null && savedInstanceState.getString(RECEIPT_DATA) != null) {
            pbReceipt.setVisibility(View.GONE);
            llProgress.setVisibility(View.GONE);
            receiptsJson = savedInstanceState.getString(RECEIPT_DATA);
			// If the saved list is empty, tvNoResult keeps the visibility the layout gives it.
			startIndex = savedInstanceState.getInt(RECEIPT_START);
			List<Receipt> receipts = new Gson().fromJson(receiptsJson, new TypeToken<List<Receipt>>(){}.getType());
			if (receipts != null && !receipts.isEmpty()) {
                tvNoResult.setVisibility(View.GONE);
				appendReceipts(receipts);
			}
		} else {
			loadFirstPage();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to the screen clears the pending cancel action and cancels all of this app's
		// notifications.
		HandleServerAction.clear(HandleServerAction.CANCEL_ID);
		Activity activity = getActivity();
		if (activity != null)
		{
			NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(RECEIPT_DATA, receiptsJson);
		// During a load-more, startIndex already points at the page still in flight, so one page
		// is subtracted: with startIndex 40 and pageSize 20, 20 is saved, the offset of the last
		// page held in receiptsJson.
		outState.putInt(RECEIPT_START, isLoadingMore ? startIndex - pageSize : startIndex);
		super.onSaveInstanceState(outState);
	}
	
	/***
	 * setup list view
	 */
	private void setupListView() {
		adapter = new ReceiptAdapter(getActivity());
        lvReceipts.setOnScrollListener(this);
        // The row position is passed on to OnItemClick.
        lvReceipts.setOnItemClickListener((parent, v, position, id) -> OnItemClick(position));
		lvReceipts.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/***
	 * get list receipt 
	 */
	public void getListReceipt(int start, int pageSize) {
		HashMap<String, String> userMap = UserInfoDB.getInstance(getActivity()).getUserIdAndFleetId();
		// userId and fleetId come from the stored user record.
		JSONObject jsonObj = ServiceUtils.getJSONGetListReceipt(start, userMap.get("userId"), userMap.get("fleetId"), 1, pageSize);
		// The event name is the same string onSocketResponse switches on.
		callSocket(new RequestEvent(jsonObj, "listTicketsByUserAndStatus", ReceiptFragment.this));
	}

	private void loadFirstPage() {
        // The retry listener is removed so taps on the hidden text do nothing while the request
        // runs.
        tvNoResult.setOnClickListener(null);
        tvNoResult.setVisibility(View.GONE);
        pbReceipt.setVisibility(View.VISIBLE);
		getListReceipt(startIndex, pageSize);
	}

	private void loadNextPage() {
		// llProgress holds the load-more spinner and the load-more error text.
		llProgress.setVisibility(View.VISIBLE);
        tvNoResultLM.setOnClickListener(null);
        tvNoResultLM.setVisibility(View.GONE);
		pbReceiptLM.setVisibility(View.VISIBLE);
		getListReceipt(startIndex, pageSize);
	}

	@Override
	public void onRequestNetworkError() {
		// The flag decides which set of views shows the connection error.
		if (!isLoadingMore) {
			showFirstPageError();
		} else {
			showNextPageError();
		}
	}

	private void showFirstPageError() {
		// Views are only touched on the activity thread.
		runOnActivityThread(() -> {
			pbReceipt.setVisibility(View.GONE);
			tvNoResult.setVisibility(View.VISIBLE);
			tvNoResult.setText(R.string.no_connection_try_again);
			// Tapping the error text retries the first page.
			tvNoResult.setOnClickListener(retryListener);
		});
	}

	private void showNextPageError() {
		runOnActivityThread(() -> {
			tvNoResultLM.setVisibility(View.VISIBLE);
			tvNoResultLM.setOnClickListener(retryListener);
			pbReceiptLM.setVisibility(View.GONE);
		});
	}

	View.OnClickListener retryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Retries the same page that failed, as chosen by isLoadingMore.
			if (!isLoadingMore) {
				loadFirstPage();
			} else {
				loadNextPage();
			}
		}
	};
	
	/**
	 * check message receiving
	 */
	@Override
    public void onSocketResponse(String eventName, Object result) {
		// Other event names are ignored.
		switch (eventName) {
		case "listTicketsByUserAndStatus"://get list receipt
			handleReceiptsResponse(result);
			break;
		}
	}

	private void handleReceiptsResponse(Object result) {
		runOnActivityThread(() -> {
            JSONObject returnObj = (JSONObject) result;
            try {
                // The code is compared as a string; any other returnCode goes to the first-page
                // error view.
                if ("200".equals(returnObj.getString("returnCode"))) {
                    JSONArray receiptsArray = returnObj.getJSONArray("response");

                    pbReceipt.setVisibility(View.GONE);
                    llProgress.setVisibility(View.GONE);
                    if (receiptsArray != null && receiptsArray.length() > 0) {
                        // parse JSON String to Object
                        String receiptList = receiptsArray.toString();
                        List<Receipt> receipts = new Gson().fromJson(receiptList, new TypeToken<List<Receipt>>() {
                        }.getType());
                        appendReceipts(receipts);
                        if (receiptsJson != null) {
                            // Joins two JSON arrays as text by dropping the closing bracket of the
                            // stored one and the opening bracket of the new one, so [a] and [b]
                            // give [a,b].
                            receiptsJson = receiptsJson.substring(0, receiptsJson.length() - 1) + "," + receiptList.substring(1, receiptList.length());
                        } else {
                            receiptsJson = receiptList;
                        }
                    } else {
                        // The empty message shows only when no receipts are loaded at all.
                        if (adapter == null || adapter.isEmpty()) {
                            tvNoResult.setVisibility(View.VISIBLE);
                            tvNoResult.setText(R.string.list_empty);
                        }
                    }
                } else {
                    showFirstPageError();
                }
            } catch (JSONException e) {
                // A missing returnCode or response is only logged.
                ThrowableExtension.printStackTrace(e);
            }
        });
	}

    private void appendReceipts(List<Receipt> receipts) {
        runOnActivityThread(() -> {
            try {
                adapter.addAll(receipts);
                if (!isLoadingMore) {
                    // Setting the adapter again resets the list's scroll position, so this happens
                    // only for the first page.
                    lvReceipts.setAdapter(adapter);
                }
                // Clearing the flag lets onScroll trigger the following page.
                isLoadingMore = false;
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        });
    }

    /**
	 * ListView OnItemClickListener
	 * 
	 * @param position
	 */
	public void OnItemClick(int position) {
		// The adapter position maps straight to a receipt, since the list has no header rows.
		Receipt storedClicked = adapter.getItem(position);
		Intent intent = new Intent(getActivity(), ReceiptDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(RECEIPT, storedClicked);
		startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when the last row is visible and the adapter holds exactly startIndex + pageSize
		// rows, which means the last page came back full. For example, 20 rows at startIndex 0
		// request offset 20, while 15 rows mean there is nothing more to load.
		if (adapter != null && firstVisibleItem + visibleItemCount == totalItemCount
				&& adapter.getCount() == startIndex + pageSize && !isLoadingMore) {
			// The offset advances before the request; saved state keeps the offset of the last
			// loaded page.
			startIndex += pageSize;
			// Setting the flag blocks further triggers while this page loads.
			isLoadingMore = true;
			loadNextPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// nothing to do                                
	}

}
