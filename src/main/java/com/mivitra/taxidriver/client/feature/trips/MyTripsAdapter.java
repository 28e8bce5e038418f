/*
 * Shows bookings as list rows with booking id, a star when rank is 1, pickup time in the pickup's
 * timezone or "now", pickup address and status text. updateBook removes a booking and puts it back
 * at its old index, except when its update status is REMOVE.
 */
package com.mivitra.taxidriver.client.feature.trips;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.utils.DateUtils;

public class MyTripsAdapter extends ArrayAdapter<Book> {

	/**
	 * The context must be an Activity, because getView casts it to get the layout inflater.
	 */
	private Context context;

	public MyTripsAdapter(Context context) {
		super(context, 0);
		this.context = context;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		View rowView;
		ViewHolder holder;
		// New rows cache their four TextViews in a ViewHolder tag; recycled rows reuse it instead
		// of calling findViewById again.
		if (convertView == null) {
			rowView = ((Activity) context).getLayoutInflater().inflate(R.layout.my_trips_item, parent, false);
			holder = new ViewHolder();
			holder.timeText = (TextView) rowView.findViewById(R.id.tvTimeBook);
			holder.pickUpText = (TextView) rowView.findViewById(R.id.tvPickUp);
			holder.bookIdText = (TextView) rowView.findViewById(R.id.bookId);
			holder.statusText = (TextView) rowView.findViewById(R.id.tvStatusBook);

			rowView.setTag(holder);
		} else {
			rowView = convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		Book booking = getItem(position);
		assert booking != null;

		holder.bookIdText.setText(booking.getBookId());
		// The drawable is cleared explicitly, because a recycled row would otherwise keep the star
		// of the booking it last showed.
		if(booking.getRank() == 1)
			holder.bookIdText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star, 0);
		else
			holder.bookIdText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		if (!TextUtils.isEmpty(booking.getPickUpTime())) {
			// getPickup() is dereferenced here and for the address, so each booking needs a
			// pickup.
			holder.timeText.setText(DateUtils.formatDate(booking.getPickUpTime(), booking.getPickup().getTimezone(), context));
		} else
			holder.timeText.setText(R.string.now);
		holder.pickUpText.setText(booking.getPickup().getAddress());
		holder.statusText.setText(booking.getStatusString());
		return rowView;
	}

	public void updateBook(Book book) {
		// The index is taken before removal so the booking can return to the same slot. If it is
		// not in the list, index is -1, remove does nothing and nothing is inserted.
		int index = getPosition(book);
		remove(book);
		switch (book.getUpdateStatus()) {
			case Book.REMOVE_ADD:
				if (index != -1)
					insert(book, index);
				break;
			case Book.REMOVE:
				// the booking stays removed
				break;
			default:
				if (index > -1) {
					insert(book, index);
				}
				break;
		}
	}

	private class ViewHolder {
		private TextView timeText;
		private TextView pickUpText;
		private TextView bookIdText;
		private TextView statusText;
	}
}
