/*
 * Shows the driver's trips as a sectioned list loaded in pages of 20. Each page is read from
 * BookDB first; when the database has none, "getMyTrips" is requested over the socket, and the
 * reply is parsed, saved and appended. Scrolling to the bottom advances offset and loads the next
 * page. Pushed UpdateBookEvents add or update single bookings, and all list changes run on the
 * activity thread under lock.
 */
package com.mivitra.taxidriver.client.feature.trips;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import butterknife.InjectView;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.selection.SectionListView;
import com.mivitra.taxidriver.client.core.selection.SelectionAdapter;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.pickup.event.UpdateBookEvent;
import com.mivitra.taxidriver.library.util.Log;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyTripsFragment extends DriverFragment implements AbsListView.OnScrollListener {

	@InjectView(R.id.lvMyBook)
	SectionListView mListViewBook;
	@InjectView(R.id.tvEmpty)
	View tvEmpty;

	/**
	 * Mirrors the loaded bookings; it stays null until the first page arrives, so onScroll does
	 * not page before then.
	 */
	private List<Book> books;
	private MyTripsAdapter adapter;
	private SelectionAdapter sectionAdapter;
	private boolean isLoading;
	final int pageSize = 20;
	/**
	 * Serialises list changes made by page loads and by push events.
	 */
	private final Object lock = new Object();
	private int offset = 0;
	/**
	 * Bookings added by push events; subtracting them keeps the page arithmetic on server pages
	 * only.
	 */
	private int pushedCount = 0;


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setTitleRes(R.string.menu_my_trip);
		setHasOptionsMenu(true);

		setupListView();

		loadBooks();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.my_trips_fragment;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private void setupListView() {
		Activity activity = getActivity();
		adapter = new MyTripsAdapter(activity);
		sectionAdapter = new SelectionAdapter(activity.getLayoutInflater(), adapter);
		sectionAdapter.setOnItemClickListener((parent, view, position, id) -> onBookClicked(position));
		mListViewBook.setOnScrollListener(this);
		mListViewBook.setOnItemClickListener(sectionAdapter);
		mListViewBook.setAdapter(sectionAdapter);
		sectionAdapter.notifyDataSetChanged();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.actionMyJob:
				postEvent(new FragmentEvent(1));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void onBookClicked(int position) {
		Book booking = adapter.getItem(position);
		if (booking != null) {
			if(booking.getStatus() != Book.NONE) {
				NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				// Clears the notification tagged "direct_tag" whose id is the booking id parsed as
				// an int; a non-numeric id throws NumberFormatException. Bookings with status NONE
				// do nothing when clicked.
				nm.cancel("direct_tag", Integer.parseInt(booking.getBookId()));
				postEvent(new FragmentEvent(3, booking));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.action_my_job, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onRequestNetworkError() {
		super.onRequestNetworkError();
		// Takes back the advanced offset and clears the flag, so scrolling asks for that page again.
		if (isLoading) {
			// For example, a failed load of offset 40 returns offset to 20, so the next scroll to
			// the bottom asks for 40 again.
			offset = offset - pageSize;
		}
		isLoading = false;
	}

	//LISTEN EVENTS
	@Subscribe
	public void onUpdateBook(final UpdateBookEvent event) {
		runOnActivityThread(()->{
			synchronized (lock) {
				Book book = event.getBook();
				if (book.getUpdateStatus() == Book.ADD){
                    //add new
                    addBook(event.getBook());
                } else {
                    // Update to booking
					adapter.updateBook(book);
				}
				sectionAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onSocketResponse(final String action, Object response)
	{
		switch (action){
			case "getMyTrips": {
				parseTrips(response);
				break;
			}
		}
	}

	private void loadBooks()
	{
		// For example, offset 20 reads rows 20 to 39 from the database; an empty result triggers
		// the socket request with limit 20 and offset 20.
		List<Book> dbBooks = BookDB.getInstance(getActivity()).getListBooking(offset, pageSize);
		if (dbBooks == null || dbBooks.isEmpty())
			requestTrips(pageSize, offset);
		else
			updateView(dbBooks);
	}

	private void requestTrips(int limit, int offset) {
		try {
			JSONObject jSGetListTrips = ServiceUtils.getJSONGetListTrip(limit, offset);
			callSocket(new RequestEvent(jSGetListTrips, "getMyTrips", this));
		} catch (NullPointerException e) {
			Log.e("getListBook", "NullPointerException : " + e.getMessage());
		}
	}

	private void parseTrips(Object response){
		Gson gsonParse = new GsonBuilder().registerTypeAdapter(Book.class,new Book.BookTypeAdapter()).create();
		Type listType = new TypeToken<List<Book>>(){}.getType();
		// The response text is parsed as a JSON array of Book using Book's own type adapter.
		List<Book> books = gsonParse.fromJson(response.toString(), listType);
		// Saved so a later load at this offset is served from the database.
		BookDB.getInstance(getActivity()).addListBooking(books);
		updateView(books);
	}
	public synchronized void updateView(List<Book> mListBook)
	{
		runOnActivityThread(()->{
			synchronized (lock) {
				appendBooks(mListBook);
			}
		});
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						 int totalItemCount) {
		//We load more data if it isn't loading yet and the bottom of the list is displayed
		if (null != books){
			if(visibleItemCount + firstVisibleItem == totalItemCount && !isLoading){
				// For example, 20 books loaded, none pushed and offset 0 gives 20 == 20, so offset
				// becomes 20 and the next page loads. A short page of 15 fails the check, and
				// paging stops.
				if(books.size() - pushedCount == (offset + pageSize)){
					//We just call once to load data, not call many overload times
					offset = offset + pageSize;// increase offset
					isLoading = true;
					loadBooks();
				}
			}
		}
		if(sectionAdapter != null){
			sectionAdapter.makeSectionInvisibleIfFirstInList(firstVisibleItem);
		}
	}
	private void appendBooks(List<Book> list) {
		if (books == null) {
			//just empty view
			books = new ArrayList<>(list);
			adapter.addAll(list);
			// The first page installs a fresh SelectionAdapter on the list view, so sections are
			// built from the filled adapter.
			sectionAdapter = new SelectionAdapter(getActivity().getLayoutInflater(), adapter);
			mListViewBook.setAdapter(sectionAdapter);
		} else {
			books.addAll(list);
			adapter.addAll(list);
		}
		sectionAdapter.notifyDataSetChanged();
		tvEmpty.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
		// Clearing the flag here lets the next scroll to the bottom request another page.
		isLoading = false;
	}
	private void addBook(Book book){
		// Counted before adding. For example, 20 paged books plus 1 pushed gives 21 − 1 = 20, so
		// paging still matches offset 0 + 20.
		pushedCount++;
        if (books == null) {
            //just empty view
			books = new ArrayList<>();
            books.add(book);
			adapter.add(book);
			sectionAdapter = new SelectionAdapter(getActivity().getLayoutInflater(), adapter);
			mListViewBook.setAdapter(sectionAdapter);
        } else {
            books.add(book);
			adapter.add(book);
        }
		sectionAdapter.notifyDataSetChanged();
        tvEmpty.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
        isLoading = false;
    }
}
