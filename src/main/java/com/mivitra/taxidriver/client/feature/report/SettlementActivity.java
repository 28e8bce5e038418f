/*
 * Shows a driver's settlement history as a paged list. The first page and a total arrive as JSON
 * in the launching intent and are parsed in `onCreate`. Later pages are requested over the socket
 * whenever the list is scrolled to its last row. `offset`, `pageSize` and `loading` together
 * decide when a new request is sent. Replies are appended to the adapter on the UI thread, and a
 * network error or failure code shows a tap-to-retry text.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.model.Report;
import com.mivitra.taxidriver.client.core.model.Settlement;
import com.mivitra.taxidriver.client.core.model.SettlementTotal;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettlementActivity extends DriverActivity implements AbsListView.OnScrollListener
{
    @InjectView(R.id.tvTitleSettleAmount) TextView tvTitleSettleAmount;
    @InjectView(R.id.lvAllSettlement) ListView lvAllSettlement;
    @InjectView(R.id.tvTotalSettlePaid) TextView tvTotalSettlePaid;
    @InjectView(R.id.pbSettlement) View pbSettlement;
    @InjectView(R.id.tvNoResultSettlement) TextView tvNoResultSettlement;

    /**
     * Intent extra key for a JSON string with a "settlement" array and a "total" object.
     */
    public static final String MODEL = "model";
    /**
     * Start index of the most recently requested page; `onScroll` advances it before each request.
     */
    private int offset = 0;
    private int pageSize = 20;
    /**
     * Stops repeated `onScroll` calls from sending duplicate requests; it is set in `onScroll` and
     * cleared when a reply or network error arrives.
     */
    private boolean loading = false;
    /**
     * Stays null when the initial list is empty or the JSON fails to parse, and `onScroll` then
     * does nothing.
     */
    SettlementDetailAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Settlement> settles;
        SettlementTotal settleTotal;
        // Any parse failure is caught below, leaving the screen with no list and no total.
        try {
            JSONObject model = new JSONObject(getIntent().getStringExtra(SettlementActivity.MODEL));
            // Settlements go through their own type adapter, whereas the total below is read with
            // a default Gson.
            Gson gsonS = new GsonBuilder().registerTypeAdapter(Settlement.class, new Settlement.SettlementModelTypeAdapter()).create();
            // The anonymous subclass captures the generic `List<Settlement>` type so Gson can
            // build a typed list.
            TypeToken tokenS = new TypeToken<List<Settlement>>() {};
            settles = gsonS.fromJson(model.getJSONArray("settlement").toString(), tokenS.getType());
            settleTotal = new Gson().fromJson(model.getJSONObject("total").toString(), SettlementTotal.class);

            if (settles != null && !settles.isEmpty()) {
                String currencyISO = FleetInfoDB.getInstance(this).getCurrencyISO();
                tvTitleSettleAmount.setText(String.format(getString(R.string.total_set_amount), NumberUtils.getCurrency(currencyISO).getSymbol()));
                adapter = new SettlementDetailAdapter(this, settles);
                lvAllSettlement.setAdapter(adapter);
                // The scroll listener is attached only when there is a first page, so paging never
                // starts from an empty list.
                lvAllSettlement.setOnScrollListener(this);
                if (settleTotal != null) {
                    tvTotalSettlePaid.setText(NumberUtils.roundNumber(currencyISO, settleTotal.getTotalAmount()));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.settlement_activity;
    }

    /**
     * Sends the current `offset`, so a retry re-requests the same page that `onScroll` already
     * advanced to.
     */
    private void requestSettlementPage() {
        pbSettlement.setVisibility(View.VISIBLE);
        tvNoResultSettlement.setVisibility(View.GONE);
        JSONObject params = ServiceUtils.getJSONGetListSettlement(offset, pageSize);
        // The reply comes back through `onSocketResponse` under the same "settlementHistory"
        // command.
        callSocket(new RequestEvent(params, "settlementHistory", this));
    }

    @Override
    public void onSocketResponse(String cmd, Object object) {
        // Replies for any other command are ignored here.
        switch (cmd) {
            case "settlementHistory":
                handleSettlementResponse(object);
                break;
        }
    }

    @Override
    public void onRequestNetworkError() {
        // After an error, `offset` is already advanced, so the adapter count no longer equals
        // `offset + pageSize` and scrolling will not re-request; only the retry text resends the
        // page.
        runOnUiThread(() -> {
            loading = false;
            pbSettlement.setVisibility(View.GONE);
            tvNoResultSettlement.setVisibility(View.VISIBLE);
        });
    }

    private void handleSettlementResponse(Object object) {
        try {
            // The flag is cleared before parsing, so a malformed reply still unblocks later
            // requests.
            loading = false;
            JSONObject result = new JSONObject(object.toString());
            // A reply without "returnCode" counts as 500 and falls into the error branch.
            int code = Integer.parseInt(result.has("returnCode") ? result.getString("returnCode") : "500");
            List<Settlement> list;
            JSONObject data;
            switch (code) {
                case 200:
                    data = result.getJSONObject("response");
                    Gson gson = new GsonBuilder().registerTypeAdapter(Settlement.class, new Settlement.SettlementModelTypeAdapter()).create();
                    TypeToken tokenList = new TypeToken<List<Settlement>>() {};
                    list = gson.fromJson(data.getJSONArray("settlement").toString(), tokenList.getType());

                    // An empty or short page ends paging. For example, with 20 rows, `offset` 20
                    // and 7 new rows, the count is 27, which is not 40.
                    if (list != null && !list.isEmpty()) {
                        runOnUiThread(() -> {
                            pbSettlement.setVisibility(View.GONE);
                            adapter.addAll(list);
                            adapter.notifyDataSetChanged();
                        });
                    } else {
                        runOnUiThread(() -> pbSettlement.setVisibility(View.GONE));
                    }
                    break;
                // A 405 reply is shown as "no result" and, unlike other failures, does not reveal
                // the retry text.
                case 405:
                    Messages.showToast(SettlementActivity.this, getString(R.string.no_result_found), false);
                    runOnUiThread(() -> pbSettlement.setVisibility(View.GONE));
                    break;
                default:
                    Messages.showToast(SettlementActivity.this, getString(R.string.error_connection), false);
                    runOnUiThread(() -> {
                        pbSettlement.setVisibility(View.GONE);
                        tvNoResultSettlement.setVisibility(View.VISIBLE);
                    });
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.tvNoResultSettlement)
    void onRetryLoad() {
        requestSettlementPage();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (adapter != null) {
            int last = firstVisibleItem + visibleItemCount;
            // The last row is visible when the first visible index plus the visible count reaches
            // the total count.
            if (last == totalItemCount) {
                // The next page is fetched only when the last page came back full. For example, 20
                // rows at `offset` 0 moves `offset` to 20, and 40 rows then moves it to 40.
                if (adapter.getCount() == offset + pageSize && !loading) {
                    offset = offset + pageSize;
                    loading = true;
                    requestSettlementPage();
                }
            }
        }
    }
}
