/*
 * Turns server pushes about bookings into local changes and user notices. Each public handler
 * reads a JSON or object payload, updates the local booking, receipt, operation or setting stores,
 * and then tells the UI through QUpNotificationManager, either by one of its push methods or by
 * posting on its bus. The cancel, incident, accept and wrong-passenger handlers delete the stored
 * booking, mark the Book REMOVE and drop its calendar reminder through deleteRemind. An assigned
 * job is stored and given a reminder through addRemind. Cancel messages share the static
 * pendingMessages list, so they build up across calls until clear or reset is called.
 */
package com.mivitra.taxidriver.client.core.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.RVSSettingDB;
import com.mivitra.taxidriver.client.core.database.ReceiptDB;
import com.mivitra.taxidriver.client.core.model.Inbox;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.UpdateBookEvent;
import com.mivitra.taxidriver.client.feature.receipt.PaymentCompletedActivity;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.library.util.DeviceUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HandleServerAction {

    /**
     * Key under which cancel messages are grouped in pendingMessages; calling clear with this key
     * starts a fresh group.
     */
    public static final int CANCEL_ID = 8721;

    /**
     * Does nothing when the booking is not stored locally, so a second cancel for a booking
     * already removed sends no second notice.
     */
    public static void onCancelJob(JSONObject object, Context context, QUpNotificationManager notificationManager) {
        try {
            String bookId = object.getString("bookId");
            Book book = BookDB.getInstance(context).getBooking(bookId);
            if (book != null) {
                BookDB.getInstance(context).deleteBook(bookId);
                String canceller = object.getString("canceller");
                String address = book.getPickup().getAddress();
                // The customer wording is the default: canceller "CC", "Partner" and "mDispatcher"
                // each pick their own text, and any other value keeps the customer text.
                String message = context.getString(R.string.inform_job_cancel_as_customer, bookId, address);
                if ("CC".equals(canceller)) {
                    message = context.getString(R.string.operator_cancel_request, bookId, address);
                } else if ("Partner".equals(canceller)) {
                    message = context.getString(R.string.inform_job_cancel_as_partner, bookId, address);
                } else if ("mDispatcher".equals(canceller)) {
                    message = context.getString(R.string.inform_job_cancel_as_mDispatcher, bookId, address);
                }
                book.setUpdateStatus(Book.REMOVE);
                deleteRemind(context, bookId);

                // finish is true only while the booking is still NONE or OFFERED, and it is sent
                // in the event JSON alongside isStarted.
                boolean finish = book.getStatus() == Book.NONE || book.getStatus() == Book.OFFERED;
                // The notification text is the joined history of every pending cancel message, not
                // only this one.
                final StringBuilder builder = accumulateMessage(message);

                JSONObject jsonMessage = new JSONObject();
                jsonMessage.put("message", message);
                jsonMessage.put("finish", finish);
                jsonMessage.put("bookId", bookId);
                jsonMessage.put("isStarted", book.isStartTrip());

                TripEvent event = new TripEvent(jsonMessage.toString(), TripEvent.ACTION_CANCEL);
                UpdateBookEvent bookEvent = new UpdateBookEvent(book);
                // The trip event carries the JSON above as a string, and the book event carries
                // the removal.
                notificationManager.pushNotificationToReceipt(builder.toString(), event, bookEvent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Collects cancel messages so they are shown together in one notification.
    @NonNull
    private static StringBuilder accumulateMessage(String message) {
        // The list is read or created, then stored back, so it keeps growing across calls.
        List<String> messages = pendingMessages.get(CANCEL_ID);
        if (messages == null) {
            messages = new ArrayList<>();
        }
        messages.add(message);
        pendingMessages.put(CANCEL_ID, messages);

        // Items are joined in arrival order, and a newline follows each item whenever the list
        // holds two or more. For example, A and B give "A\nB\n", while a single A gives "A".
        final StringBuilder builder = new StringBuilder();
        int count = messages.size();
        for (String item : messages) {
            builder.append(item);
            if (count - 1 != 0) {
                builder.append("\n");
            }
        }
        return builder;
    }

    /**
     * Removes a stored booking and tells the driver that the trip was completed without payment;
     * an unknown bookId is ignored.
     */
    public static void onIncident(JSONObject object, Context context, QUpNotificationManager notificationManager) {
        try {
            String bookId = object.getString("bookId");
            Book book = BookDB.getInstance(context).getBooking(bookId);
            if (book != null) {
                BookDB.getInstance(context).deleteBook(bookId);
                String message = context.getString(R.string.receipt_complete_without_payment);
                book.setUpdateStatus(Book.REMOVE);
                deleteRemind(context, bookId);
                UpdateBookEvent updateBookEvent = new UpdateBookEvent(book);
                notificationManager.pushNotificationToHome(message, new TripEvent(message, TripEvent.ACTION_INCIDENT), updateBookEvent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces a booking. The old one is removed if stored, and a new one is added from bookInfo
     * when that object is present and non-empty. Either event may stay null, and both are passed
     * on as they are.
     */
    public static void onWrongPax(JSONObject object, Context context, QUpNotificationManager notificationManager) {
        try {
            String bookId = object.getString("bookId");
            Book oldBook = BookDB.getInstance(context).getBooking(bookId);
            UpdateBookEvent oldBookEvent = null;
            UpdateBookEvent newBookEvent = null;

            if (oldBook != null) {
                oldBook.setUpdateStatus(Book.REMOVE);
                oldBookEvent = new UpdateBookEvent(oldBook);
                BookDB.getInstance(context).deleteBook(bookId);
            }
            // has is checked first because getJSONObject throws when the key is missing; an empty
            // {} is skipped as well.
            if (object.has("bookInfo") && object.getJSONObject("bookInfo").length() > 0) {
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Book.class, new Book.BookTypeAdapter())
                        .create();
                // Parsed with Book.BookTypeAdapter, stored, and then marked ADD for the UI event.
                Book newBook = gson.fromJson(object.getString("bookInfo"), Book.class);
                BookDB.getInstance(context).addBook(newBook);
                newBook.setUpdateStatus(Book.ADD);
                newBookEvent = new UpdateBookEvent(newBook);
            }
            String message = context.getString(R.string.inform_wrong_psg);
            notificationManager.pushNotificationToHome(message, new TripEvent(message, TripEvent.ACTION_WRONG_PAX), oldBookEvent, newBookEvent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the new_inbox text with the app name, parses the payload's toString as an Inbox, and
     * bumps the stored inbox count before pushing the notice.
     */
    public static void handelPushNewInbox(Object object, Context context, QUpNotificationManager notificationManager) {
        String notifyMsg = String.format(context.getString(R.string.new_inbox),
                context.getString(R.string.app_name));
        Gson gson = new Gson();
        Inbox inbox = gson.fromJson(object.toString(), Inbox.class);
        RVSSettingDB.getInstance(context).updateInboxNumber(true);
        notificationManager.pushNotificationNewInbox(inbox, notifyMsg);
    }

    /**
     * bookId comes from the nested "ticket" object, while the whole payload is handed to
     * PaymentCompletedActivity as the "receipt_payment" string.
     */
    public static void onCompleteCC(JSONObject data, Context context, QUpNotificationManager notificationManager) {
        try {
            JSONObject jsonObject = data.getJSONObject("ticket");
            String bookId = jsonObject.getString("bookId");
            BookDB.getInstance(context).deleteBook(bookId);
            // Clears every stored receipt, not only those for this booking.
            ReceiptDB.getInstance(context).clear();
            Intent pushIntent = new Intent(context, PaymentCompletedActivity.class);
            pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not
            // an activity, such as a service.
            pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pushIntent.putExtra("completeFrom", true);
            pushIntent.putExtra("receipt_payment", data.toString());
            context.startActivity(pushIntent);
            // This step has its own try, so a failure while booking off cannot affect the receipt
            // screen, which has already been started.
            try {
                // Only an explicit onShift false books the driver off; a missing key leaves the
                // operation status as it is.
                if (data.has("onShift") && !data.getBoolean("onShift")) {
                    OperationDB.getInstance(context).updateStatusDriver(Operation.BOOK_OFF);
                    notificationManager.getBus().post(new Operation(Operation.BOOK_OFF));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets JSONException reach the caller instead of catching it, and ignores a bookId that is not
     * stored.
     */
    public static void onContinueBook(JSONObject object, Context context, QUpNotificationManager notificationManager) throws JSONException {
        String bookId = object.getString("bookId");
        Book book = BookDB.getInstance(context).getBooking(bookId);
        if (book != null) {
            book.setStatus(object.getString("status"));
            // Resets the cancel flag, persists the new status and flag, and marks the book
            // REMOVE_ADD so the UI replaces it.
            book.setCanceled(0);
            book.setUpdateStatus(Book.REMOVE_ADD);
            BookDB.getInstance(context).updateStatusAndCancel(book.getBookId(), book.getStatus(), book.getCanceled());
            UpdateBookEvent event = new UpdateBookEvent(book);
            event.setIsContinue(0);
            // The event is posted directly with isContinue 0, and the system notification is added
            // only when the app is not visible.
            notificationManager.getBus().post(event);
            if (!DeviceUtils.isAppVisible(notificationManager.getContext())) {
                onContinue(context, book);
            }
        }
    }

    /**
     * Shows a system notice that the job cannot be cancelled. Its Call action dials the fleet
     * phone, and its Continue action, like a tap on the body, opens QUpMainActivity with
     * FragmentEvent(3, booking).
     */
    public static void onContinue(Context mContext, Book booking) {
        Intent filterIntent = new Intent(mContext, QUpMainActivity.class);
        filterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        filterIntent.putExtra("event", new FragmentEvent(4));

        Intent jobIntent = new Intent(mContext, QUpMainActivity.class);
        jobIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        jobIntent.putExtra("event", new FragmentEvent(3, booking));

        PendingIntent jobIntentPending = PendingIntent.getActivity(mContext, 0, jobIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The fleet phone from FleetInfoDB is prefixed with "tel: ", and ACTION_CALL places the
        // call rather than only opening the dialer.
        String phoneNumber = "tel: " + FleetInfoDB.getInstance(mContext).getPhone();
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
        PendingIntent callPending = PendingIntent.getActivity(mContext, 0, callIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder;

        String ticker = mContext.getString(R.string.inform_job_cannot_cancel);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(mContext.getString(R.string.app_name))
                .bigText(ticker);
        // The vibration pattern starts with a 1-second wait and then alternates 1-second buzzes
        // and pauses. The light blinks red 3 s on and 3 s off, the default notification sound
        // plays, and a tap dismisses the notice.
        builder = new NotificationCompat.Builder(mContext, "channel_01")
                .setTicker(ticker)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(ticker)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setLights(Color.RED, 3000, 3000)
                .setSound(alarmSound)
                .setStyle(bigTextStyle)
                .addAction(android.R.color.transparent, mContext.getString(R.string.call), callPending)
                .addAction(android.R.color.transparent, mContext.getString(R.string.continue_ride), jobIntentPending)
                .setContentIntent(jobIntentPending);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted before the new one is shown.
        notificationManager.cancelAll();
        // The id is the bookId parsed as an int, so bookId must be a decimal number within int
        // range or parseInt throws NumberFormatException. A later notice with the same tag and
        // booking replaces this one.
        notificationManager.notify("direct_tag", Integer.parseInt(booking.getBookId()), builder.build());
    }

    /**
     * Handles a booking taken by another party: the booking is removed locally, its reminder is
     * deleted, and the driver is told why.
     */
    public static void onAccepted(JSONObject object, Context context, QUpNotificationManager notificationManager) {
        try {
            Book book = BookDB.getInstance(context).getBooking(object.getString("bookId"));
            if (book != null) {
                book.setUpdateStatus(Book.REMOVE);
                BookDB.getInstance(context).deleteBook(book.getBookId());
                deleteRemind(context, object.getString("bookId"));
                String message;
                UpdateBookEvent updateBookEvent = new UpdateBookEvent(book);
                // With status NONE, the text depends on whether the current DriverActivity is a
                // RequestActivity, and isContinue becomes 2. Otherwise the operator reassigned the
                // job: the text names the booking and pickup address, and isContinue becomes 3.
                if (book.getStatus() == Book.NONE) {
                    if (DriverActivity.getInstance() != null
                            && DriverActivity.getInstance() instanceof RequestActivity) {
                        message = context.getString(R.string.inform_job_accepted_as_other_driver);
                    } else {
                        message = context.getString(R.string.inform_job_cancel_as_other_driver_accepted);
                    }
                    updateBookEvent.setIsContinue(2);
                } else {
                    message = context.getString(R.string.inform_cc_assign_other_driver,
                            updateBookEvent.getBook().getBookId(),
                            updateBookEvent.getBook().getPickup().getAddress());
                    updateBookEvent.setIsContinue(3);
                }
                notificationManager.pushNotificationToHome(message, new TripEvent(-1), updateBookEvent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the whole payload as one Book with the custom adapter; a null result is ignored.
     */
    public static void onAssignedJob(JSONObject data, Context context, QUpNotificationManager notificationManager) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Book.class, new Book.BookTypeAdapter())
                .create();
        Type type = new TypeToken<Book>() {}.getType();
        Book assignedBook = gson.fromJson(data.toString(), type);
        if (assignedBook != null) {
            assignedBook.setAssignedJob(true);
            // The reminder is added before the book is stored, and its result is ignored, so
            // missing calendar permission still stores the booking.
            addRemind(context, assignedBook);
            BookDB.getInstance(context).addBook(assignedBook);
            String msg = context.getString(R.string.assigned_job_by_cc, assignedBook.getBookId());
            assignedBook.setUpdateStatus(Book.ADD);
            notificationManager.pushNotificationToMyTrip(msg, new UpdateBookEvent(assignedBook));
        }
    }

    /**
     * Looks up calendar events whose title equals the title_reminder text for this bookId, the
     * same title addRemind writes, and deletes only the first match. Without READ_CALENDAR it does
     * nothing.
     */
    public static void deleteRemind(Context context, String bookId) {
        String[] projection = new String[]{
                CalendarContract.Events._ID
        };
        final ContentResolver provider = context.getContentResolver();
        final Uri eventUri = CalendarContract.Events.CONTENT_URI;
        final String[] calEventTitlesArray = new String[]{context.getString(R.string.title_reminder, bookId)};

        String selection = "((" + CalendarContract.Events.TITLE + " = ?))";

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = provider.query(
                    eventUri,
                    projection,
                    selection,
                    calEventTitlesArray,
                    null
            );

            // A null cursor or an empty result leaves the calendar unchanged; the cursor is closed
            // in both branches where it exists.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long eventId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID));
                    Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                    context.getContentResolver().delete(deleteUri, null, null);
                }
                cursor.close();
            }
        }
    }

    /**
     * Creates a calendar event at the pickup time with an alert reminder, titled so that
     * deleteRemind can find it by bookId.
     */
    public static boolean addRemind(Context context, Book booking) {
        java.util.TimeZone tz = TimeZone.getDefault();
        String timeZone;
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The pickup time is parsed in the pickup's own timezone to epoch millis, while the event
        // timezone is set to the device default.
        long startMillis = DateUtils.parseDate(booking.getPickUpTime(), booking.getPickup().getTimezone()).getTime();
        values.put(CalendarContract.Events.DTSTART, startMillis);
        values.put(CalendarContract.Events.TITLE, context.getString(R.string.title_reminder, booking.getBookId()));
        values.put(CalendarContract.Events.DESCRIPTION, booking.getNote());
        values.put(CalendarContract.Events.EVENT_LOCATION, booking.getPickup().getAddress());
        timeZone = tz.getID();
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
        // The event is written to calendar id 1.
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        values.put(CalendarContract.Events.DURATION, "+P0H");
        values.put(CalendarContract.Events.HAS_ALARM, true);

        Uri uri = null;
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            // getDriverAppAlert is multiplied by 60 and truncated, so 1.5 gives 90 minutes and
            // 0.25 gives 15.
            int min = (int) (FleetInfoDB.getInstance(context).getDriverAppAlert() * 60.0);
            if (uri != null) {
                try {
                    // The event id is read from the last path segment of the inserted URI. A
                    // failure while adding the reminder is swallowed and leaves the event without
                    // an alert.
                    long eventId = Long.parseLong(uri.getLastPathSegment());
                    ContentValues reminderValues = new ContentValues();
                    reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
                    reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                    reminderValues.put(CalendarContract.Reminders.MINUTES, min);
                    cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
                } catch (Exception e) {}
            }
            // Returns true whenever WRITE_CALENDAR is granted, even if the insert returned null,
            // and false only without that permission.
            return true;
        }
        return false;
    }

    /**
     * A static map shared by every call in the process, holding a message list per key; within
     * this class only CANCEL_ID is used.
     */
    private static SparseArray<List<String>> pendingMessages = new SparseArray<>();

    /**
     * Drops one key's list, so the next accumulateMessage call for that key starts empty.
     */
    public static void clear(int key) {
        pendingMessages.remove(key);
    }

    /**
     * Drops the lists for all keys at once.
     */
    public static void reset() {
        pendingMessages.clear();
    }
}
