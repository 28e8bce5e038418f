/*
 * Shows an incoming job offer to the driver, counts down its offer window and reports the driver's
 * answer to the server over the socket. The offer arrives as a serialized Book in the launching
 * intent; onCreate fills the screen from it, starts the countdown, plays a sound and vibration and
 * sends a "received" event. Accept sends "accept" or "acceptPre" depending on whether the job is a
 * reservation, and onSocketResponse routes the reply to a handler that updates BookDB and either
 * moves to the main screen or shows a message before closing. The accepted flag and the countdown
 * timer are shared by these paths: accepting stops the timer and sets the flag, while a reply or
 * network error clears it and some failure paths restart the timer.
 */
package com.mivitra.taxidriver.client.feature.request;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.service.HandleServerAction;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.SoundUtils;
import com.mivitra.taxidriver.client.feature.pickup.event.UpdateBookEvent;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity that is displayed when someone requests a new job
 * It has an accept/no button, along with some count-down timer
 */
public class RequestActivity extends DriverActivity {
	/**
	 * Intent extra key under which the launcher puts the serialized Book; onCreate reads it back
	 * with getSerializableExtra.
	 */
	public static final String REQUEST_JOB = "rq";
	@Inject
	ActionBar actionBar;
	@InjectView(R.id.tvCountDown)
	TextView tvCountDown;
	/**
	 * Remaining offer time in whole seconds; it seeds every new CountDownTimer, so a restart
	 * resumes from the last tick rather than from the full offer interval.
	 */
	private long secondsLeft;
	/**
	 * Matched in onRequestPermissionsResult to recognise the calendar-permission answer.
	 */
	private final int calendarRequestCode = 102;
	private Book book;
	/**
	 * True while an accept request awaits the server's reply; onNoClick does nothing while it is
	 * set.
	 */
	private boolean accepted = false;
	private CountDownTimer countDownTimer;

	public String getBookId() {
		// Null when no book was read from the intent.
		return book != null ? book.getBookId() : null;
	}

	public boolean isIsAccepted() {
		return accepted;
	}

	public void setIsAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.request_activity;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			// launched again from recent tasks: drop the stale request and go back to the main screen
			book = (Book) getIntent().getSerializableExtra(REQUEST_JOB);
			// Assigned jobs are kept in BookDB; only an unassigned offer is deleted before
			// returning to the main screen.
			if(book != null && !book.isAssignedJob()) {
				BookDB.getInstance(this).deleteBook(book.getBookId());
			}
			Intent intent = new Intent(this, QUpMainActivity.class);
			intent.putExtra("event", new FragmentEvent(1));
			// CLEAR_TOP closes any activities above an existing main activity instead of stacking
			// a new one on them.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			book = (Book) getIntent().getSerializableExtra(REQUEST_JOB);
			showBookDetails(book);
			// The offer interval is a string of milliseconds; for example "30000" parses to 30000
			// and divides to 30 seconds.
			secondsLeft = Integer.parseInt(book.getOfferInterval()) / 1000;
			//refresh background counter
			startCountDown();
			SoundUtils.soundRequest(this);
			SoundUtils.vibrate(this);
			try {
				JSONObject obj = new JSONObject()
						.put("bookId", book.getBookId())
						.put("bookFrom", book.getBookFrom());
				// The callback argument is null here, whereas accept passes this activity; mode 3
				// is also used for the deny notice.
				RequestEvent event = new RequestEvent(obj, "received", null);
				event.setMode(3);
				callSocket(event);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// An assigned job can be neither accepted nor declined here, so both buttons are
			// hidden and the up arrow is enabled instead.
			if(book.isAssignedJob()) {
				findById(R.id.btnNoThanksRequest).setVisibility(View.GONE);
				findById(R.id.btnAcceptJob).setVisibility(View.GONE);
			}
			actionBar.setDisplayHomeAsUpEnabled(book.isAssignedJob());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume so a request arriving while the screen is off still lights the
		// display and shows above the lock screen.
		wakeScreenIfOff();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void wakeScreenIfOff() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The flags are added only when the screen is off; nothing in this activity clears them
		// afterwards.
		if (!pm.isScreenOn()) {
			Window window = RequestActivity.this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}

	/**
	 * Method to display all information about the request
	 */
	private void showBookDetails(Book book) {
		((TextView) findById(R.id.tvCarType)).setText(book.getVehicleType());
		// For the literal "--- ---" name the passenger field keeps its layout text and no star is
		// shown.
		if (!"--- ---".equals(book.getPsgName())) {
			((TextView) findById(R.id.tvPassRequest)).setText(book.getPsgName());
			// Rank 1 puts a star drawable at the right end of the name with 8 px of padding.
			if (book.getRank() == 1) {
				/// show trust
				((TextView) findById(R.id.tvPassRequest)).setCompoundDrawablePadding(8);
				((TextView) findById(R.id.tvPassRequest)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star, 0);
			}
		}
		((TextView) findById(R.id.tvNote)).setText(book.getNote());
		((TextView) findById(R.id.tvAddressFromRequest)).setText(book.getPickup().getAddress());
		// Starts as one-way and is replaced for type modes 1 to 4; mode 3 uses the book's package
		// rate name rather than a string resource. The result is inserted into the screen title.
		String typeBooking = getString(R.string.one_way);
		switch (book.getTypeMode()) {
			case 1:
				typeBooking = getString(R.string.from_air);
				break;
			case 2:
				typeBooking = getString(R.string.to_air);
				break;
			case 3:
				typeBooking = book.getPackageRateName();
				break;
			case 4:
				typeBooking = getString(R.string.round_trip);
				break;
			default:
				break;
		}
		// in advance
		boolean hideDes;
		// A non-empty pickup time marks an advance booking: the ETA block is hidden, the time is
		// formatted in the pickup's timezone, and the advance-booking hide-destination setting is
		// read instead of the on-demand one.
		if (!TextUtils.isEmpty(book.getPickUpTime())) {
			hideDes = OperationDB.getInstance(this).isHideDesRV(book.getVehicleType());
			setTitle(getString(R.string.in_advance, typeBooking));
			findById(R.id.containETA).setVisibility(View.GONE);
			String time = DateUtils.formatDate(book.getPickUpTime(), book.getPickup().getTimezone(), this);
			((TextView) findById(R.id.tvTimeRequest)).setText(time);
		} else {
			hideDes = OperationDB.getInstance(this).isHideDesOD(book.getVehicleType());
			// on demand
			setTitle(getString(R.string.on_demand_type, typeBooking));
		}
		// check if estimate should be shown
		boolean eb = OperationDB.getInstance(this).isEb(book.getVehicleType());
		// The estimate row is visible only when the fleet setting allows it and the fare is
		// positive; its text is set either way.
		findById(R.id.llEstimate).setVisibility(eb && book.getFare() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findById(R.id.tvEstimate)).setText(NumberUtils.roundNumber(FleetInfoDB.getInstance(this).getCurrencyISO(), book.getFare()));
		// containDes is only made visible here, so it keeps its layout visibility when the
		// destination is hidden or empty.
		if (!hideDes && book.getDestination() != null && !TextUtils.isEmpty(book.getDestination().getAddress())) {
			findById(R.id.containDes).setVisibility(View.VISIBLE);
			((TextView) findById(R.id.tvAddressToRequest)).setText(book.getDestination().getAddress());
		}

		String estimate;
		if (book.getEstimate() > 0) {
			// The cast binds before the division, so the result is truncated to whole minutes; for
			// example 150 gives 2, shown with the minutes string.
			int estimateTime = (int) book.getEstimate() / 60;
			//round number of minutes
			estimate = String.format("%s %s", String.valueOf(estimateTime), getString(R.string.minutes));
		} else {
			estimate = "N/A";
		}
		((TextView) findById(R.id.tvTimeFromCar)).setText(estimate);

		String distance;
		if (book.getDistance() > 0) {
			// Any unit other than "mi" falls through to kilometres; for example 3218.688 gives 2
			// miles, and 2500 gives 2.5 km, before rounding.
			if ("mi".equals(FleetInfoDB.getInstance(this).getUnitDistance())) {
				double miles = book.getDistance() / 1609.344;
				distance = String.format("%s %s", NumberUtils.roundNumber(miles), getString(R.string.mile));
			} else {
				double KM = book.getDistance() / 1000.0;
				distance = String.format("%s %s", NumberUtils.roundNumber(KM), getString(R.string.km));
			}
		} else {
			distance = "N/A";
		}
		((TextView) findById(R.id.tvDisFromCar)).setText(distance);
	}

	@Subscribe
	public void updateBookEvent(UpdateBookEvent event) {
		// Only update code 4 is handled here, and it refreshes just the note text.
		if(event.isContinue() == 4) {
			((TextView) findById(R.id.tvNote)).setText(event.getBook().getNote());
		}
	}

	@Override
	protected void onDestroy() {
		// Every destroy, whether the offer was accepted, declined or expired, stops sound,
		// vibration and the timer and sends the queue notice through removeFromQueue.
		SoundUtils.stopSound();
		SoundUtils.stopVibrate();
		cancelCountDown();
		removeFromQueue();
		super.onDestroy();
	}

	private void cancelCountDown() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	/**
	 * Method to show count down timer on background
	 */
	private void startCountDown() {
		cancelCountDown();
		// CountDownTimer posts its callbacks through a Handler on the creating thread, so creating
		// it on the UI thread lets onTick and onFinish touch tvCountDown.
		runOnUiThread(() -> countDownTimer = new CountDownTimer(1000 * secondsLeft, 1000) {
			@Override
			public void onTick(final long millisUntilFinished) {
				// With 30 seconds the timer runs 30000 ms; a tick at 29500 ms shows 29, and a
				// later restart resumes from that value.
				secondsLeft = millisUntilFinished / 1000;
				tvCountDown.setText(String.valueOf(secondsLeft));
			}

			@Override
			public void onFinish() {
				// On expiry an unassigned offer is removed from BookDB and the screen closes
				// without sending deny.
				if(!book.isAssignedJob()) {
					BookDB.getInstance(RequestActivity.this).deleteBook(book.getBookId());
				}
				finish();
			}
		}.start());

	}

	private void removeFromQueue() {
		// Sends the whole Book rather than a JSON id, with mode 12 and this activity as the
		// callback.
		RequestEvent event = new RequestEvent(book, "queue", this);
		event.setMode(12);
		callSocket(event);
	}

	/**
	 * Method that is called on clicking accept button
	 */
	@OnClick(R.id.btnAcceptJob)
	void onAcceptClick() {
		try {
			RequestEvent event;
			// Reservations are accepted with acceptPre, whose reply carries a JSON code; other
			// jobs use accept, whose reply is cast straight to an int.
			if (!book.isReservation()) {
				JSONObject obj = new JSONObject().put("bookId", book.getBookId());
				event = new RequestEvent(obj, "accept", this);
			} else {
				JSONObject obj = new JSONObject().put("bookId", book.getBookId());
				event = new RequestEvent(obj, "acceptPre", this);
			}
			// Stopping the timer keeps the offer from expiring during the round trip, and accepted
			// blocks onNoClick until a reply or network error clears it.
			cancelCountDown();
			accepted = true;
			Messages.showProgress(this);
			callSocket(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Method that is called on clicking no thanks button
	 * Socket deny will be called if accepted not taken
	 */
	@OnClick(R.id.btnNoThanksRequest)
	void onNoClick() {
		// Skipped while an accept is pending, so back or no thanks cannot withdraw an offer that
		// is being accepted.
		if (!accepted) {
			BookDB.getInstance(this).deleteBook(book.getBookId());
			try {
				JSONObject obj = new JSONObject().put("bookId", book.getBookId());
				RequestEvent event = new RequestEvent(obj, "deny", null);
				event.setMode(3);
				callSocket(event);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// An unassigned offer is declined as if no thanks were tapped; an assigned job, or no
		// book, just closes.
		if (book != null && !book.isAssignedJob()) {
			onNoClick();
		} else {
			finish();
		}
	}

	@Override
	public void onSocketResponse(String ev, Object args) {
		switch (ev) {
			case "accept":
				// Each accept reply clears accepted and closes the progress shown in onAcceptClick
				// before its result is handled.
				accepted = false;
				Messages.closeMessage();
				handleAcceptResult(args);
				break;
			case "deny":
				break;
			case "acceptPre":
				accepted = false;
				Messages.closeMessage();
				handleAcceptPreResult(args);
				break;
			case "startTrip":
				handleStartTripResult(args);
				break;
		}
	}

	private void handleAcceptResult(Object args) {
		// Code 1 books the job and leaves the queue, 2 and 3 drop the offer and close, and any
		// other code leaves the screen open.
		switch ((int) args) {
			case 1:
				OperationDB.getInstance(this).setJoinQueue(false);
				BookDB.getInstance(this).updateStatusAndStartTrip(book.getBookId(), Book.BOOKED);
				showMainForMyJob();
				break;
			case 2: // Booking detail has changed
				BookDB.getInstance(this).deleteBook(book.getBookId());
				Messages.showToast(RequestActivity.this, R.string.accept_job_detail_changed, false);
				finish();
				break;
			case 3: // time out
				// The timer restarts from secondsLeft, so the screen also closes by itself if the
				// time-out message is not dismissed.
				startCountDown();
				//remove current request
				BookDB.getInstance(this).deleteBook(book.getBookId());
				Messages.showMessage(RequestActivity.this, R.string.accept_job_time_out, this::finish);
				break;
			default:
				break;
		}
	}

	private void handleStartTripResult(Object args) {
		JSONObject jObj = (JSONObject) args;
		// Stays 0 when code is missing, which reaches the default branch: the book is deleted and
		// an error message is shown.
		int status = 0;
		try {
			status = jObj.getInt("code");
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		switch (status) {
			case 1: //success
				BookDB.getInstance(this).updateStatusAndStartTrip(book.getBookId(), Book.BOOKED);
				showMainForMyJob();
				break;
			case 2: // has other job
				BookDB.getInstance(this).deleteBook(book.getBookId());
				Messages.showMessage(RequestActivity.this, R.string.has_other_job, this::finish);
				break;
			case 3: // driver is book off
				BookDB.getInstance(this).deleteBook(book.getBookId());
				Messages.showMessage(RequestActivity.this, R.string.driver_is_book_off, this::finish);
				break;
			default:
				BookDB.getInstance(this).deleteBook(book.getBookId());
				Messages.showMessage(RequestActivity.this, R.string.error_cancel_job, this::finish);
				break;
		}
	}

	private void showMainForMyJob() {
		Intent intent = new Intent(this, QUpMainActivity.class);
		intent.putExtra("event", new FragmentEvent(1));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void handleAcceptPreResult(Object args) {
		JSONObject objectReceived = (JSONObject) args;
		// Defaults to 3, so a reply without a code is handled as a time-out.
		int rs = 3;
		try {
			rs = objectReceived.getInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		switch (rs) {
			case 1: // success
				boolean start = false;
				try {
					// When start is missing, getBoolean throws and the catch below runs the same
					// not-started path: confirm, add a calendar reminder, or ask for calendar
					// permission if that fails.
					start = objectReceived.getBoolean("start");
					if (start) {
						BookDB.getInstance(this).updateStatusAndStartTrip(book.getBookId(), Book.BOOKED);
						OperationDB.getInstance(this).setJoinQueue(false);
						showMainForMyJob();
					} else {
						BookDB.getInstance(this).updateStatus(book.getBookId(), Book.CONFIRM);
						boolean remind = HandleServerAction.addRemind(this, book);
						// When the reminder cannot be added the screen stays open for the
						// permission answer, and onRequestPermissionsResult does the navigation.
						if (!remind) {
							ActivityCompat.requestPermissions(this, new String[]{
									Manifest.permission.WRITE_CALENDAR
							}, calendarRequestCode);
						} else {
							// Selects the my-job screen, event 1, over the reservation screen,
							// event 4.
							if (BookDB.getInstance(this).isCancelTripOnWay()) {
								showMainForMyJob();
							} else {
								showMainForReservation();
							}
						}
					}
				} catch (Exception e) {
					BookDB.getInstance(this).updateStatus(book.getBookId(), Book.CONFIRM);
					boolean remind = HandleServerAction.addRemind(this, book);
					if (!remind) {
						ActivityCompat.requestPermissions(this, new String[]{
								Manifest.permission.WRITE_CALENDAR
						}, calendarRequestCode);
					} else {
						if (BookDB.getInstance(this).isCancelTripOnWay()) {
							showMainForMyJob();
						} else {
							showMainForReservation();
						}
					}
				}
				break;
			case 2: // taken by other driver
				BookDB.getInstance(this).deleteBook(book.getBookId());
				//refresh background counter
				startCountDown();
				Messages.showMessage(RequestActivity.this, R.string.accept_job_by_other_driver, this::finish);
				break;
			case 3:
			case 4:
				//time out
				BookDB.getInstance(this).deleteBook(book.getBookId());
				//refresh background counter
				startCountDown();
				Messages.showMessage(RequestActivity.this, R.string.accept_job_time_out, this::finish);
				break;
			default:
				break;
		}
	}

	private void showMainForReservation() {
		Intent intent = new Intent(this, QUpMainActivity.class);
		intent.putExtra("event", new FragmentEvent(4));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A granted permission only retries the reminder; the navigation below runs for any
		// request code and any answer.
		if (requestCode == calendarRequestCode) {
			// grantResults[0] is read only after permissions is checked to be non-empty.
			if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				HandleServerAction.addRemind(this, book);
			}
		}
		if (BookDB.getInstance(this).isCancelTripOnWay()) {
			showMainForMyJob();
		} else {
			showMainForReservation();
		}
	}

	@Override
	public void onRequestNetworkError() {
		super.onRequestNetworkError();
		// A failed request reopens the offer: the timer resumes from secondsLeft and clearing
		// accepted lets no thanks work again.
		startCountDown();
		accepted = false;
	}
}
