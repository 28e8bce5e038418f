/*
 * Binds each Receipt to an item_receipt row and reuses recycled rows. The list of receipts is
 * filled by whoever holds the adapter.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;

/**
 * One row per closed receipt in ReceiptFragment's list: booking id, total, completion time and how
 * it was paid.
 */
public class ReceiptAdapter extends ArrayAdapter<Receipt> {

    public ReceiptAdapter(Activity activity) {
        super(activity, R.layout.item_receipt);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in full, so no text from the receipt it showed before is left.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_receipt, parent, false);
        // The total is formatted in the receipt's own currency, and the completion time uses the
        // receipt's destination time zone rather than the device's.
        Receipt receipt = getItem(position);
        ((TextView) view.findViewById(R.id.tvReceiptBookId)).setText(receipt.getBookId());
        ((TextView) view.findViewById(R.id.tvReceiptTotal)).setText(NumberUtils.roundNumber(receipt.getCurrencyISO(), receipt.getTotal()));
        ((TextView) view.findViewById(R.id.tvReceiptDate)).setText(DateUtils.formatDate(receipt.getCompletedTime(), receipt.getTimeZoneDestination(), getContext()));
        ((TextView) view.findViewById(R.id.tvReceiptPaidBy)).setText(receipt.getPaiByString());
        return view;
    }
}
