/*
 * Renders each Settlement as a list row showing its settled date, its from/to range on two lines,
 * and its paid amount formatted for the fleet currency. Recycled rows keep their three TextViews
 * in a holder stored in the view tag, so the lookups run only when a row is first inflated.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.model.Settlement;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;

import java.util.List;

public class SettlementDetailAdapter extends ArrayAdapter<Settlement>
{
    /**
     * This must be an Activity, because `getView` casts it to reach the layout inflater.
     */
    private Context context;

    private class RegardingTypeHolder
    {
        TextView dateView;
        TextView rangeView;
        TextView amountView;
    }

    public SettlementDetailAdapter(Context context, List<Settlement> detailSettlement) {
        // The resource id 0 is not used, since `getView` inflates its own row layout.
        super(context, 0, detailSettlement);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        RegardingTypeHolder holder;
        // Only a newly inflated row looks up its TextViews; a recycled row reads them back from
        // its tag.
        if (view == null) {
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.item_settlement, parent, false);
            holder = new RegardingTypeHolder();
            holder.dateView = view.findViewById(R.id.tvSettleDate);
            holder.rangeView = view.findViewById(R.id.tvDateRange);
            holder.amountView = view.findViewById(R.id.tvTotalSettleAmount);
            view.setTag(holder);
        } else {
            holder = (RegardingTypeHolder) view.getTag();
        }

        Settlement settlement = getItem(position);
        if (settlement != null) {
            // A missing date leaves an empty string in place of a formatted one.
            String settledDate = "";
            String dateRange = "";
            double amount = settlement.getPaidAmount();
            // The fleet currency is looked up again for every row that is bound.
            String currencyISO = FleetInfoDB.getInstance(context).getCurrencyISO();

            if (!TextUtils.isEmpty(settlement.getSettledDate())) {
                settledDate = DateUtils.formatDateSettlement(settlement.getSettledDate(), context);
            }
            if (!TextUtils.isEmpty(settlement.getRangeFrom())) {
                dateRange = DateUtils.formatDateSettlement(settlement.getRangeFrom(), context);
            }
            // The line break is always added, so a range with only its start reads "from\n" and
            // one with only its end reads "\nto".
            dateRange += "\n";
            if (!TextUtils.isEmpty(settlement.getRangeTo())) {
                dateRange += DateUtils.formatDateSettlement(settlement.getRangeTo(), context);
            }

            holder.dateView.setText(settledDate);
            holder.rangeView.setText(dateRange);
            holder.amountView.setText(NumberUtils.roundNumber(currencyISO, amount));
        }

        return view;
    }
}
