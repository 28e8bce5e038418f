/*
 * Persists bookings, trip tracking points, chat messages and drop-off timers in four key-less
 * tables of book.db. Every booking write goes through addBook, which updates the row with the same
 * id or inserts one. So each change method reads a Book, mutates it through change and stores it
 * again. readBook picks the highest rowid among matching rows, so "current" means the started
 * booking that was first stored most recently. The other tables are appended to or upserted by
 * booking id and are emptied separately from the bookings.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.gson.Gson;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.BookingLocation;
import com.mivitra.taxidriver.client.core.model.book.Message;
import com.mivitra.taxidriver.client.core.payment.TripTrackingLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The driver's bookings, one row each: the whole Book as JSON plus the columns queried by. The
 * current booking is the latest one whose trip has started. Trip tracking points, chat messages
 * and the drop-off timer are kept per booking id in their own tables.
 */
public class BookDB extends QUpDB {
    private static final String databaseName = "book.db";
    private static final int databaseVersion = 1;
    private static BookDB instance;

    private static final String bookTable = "book";
    private static final String trackingTable = "tracking";
    private static final String messageTable = "message";
    private static final String durationTable = "duration";

    /**
     * bookId and status appear in several tables, so the same constant names the column in book,
     * tracking, message and duration alike.
     */
    private final String bookIdColumn = "bookId";
    private final String statusColumn = "status";
    private final String startTripColumn = "isStartTrip";
    private final String dataColumn = "data";
    private final String latColumn = "lat";
    private final String lngColumn = "lng";
    private final String messageIdColumn = "id";
    private final String mineColumn = "isMine";
    private final String bodyColumn = "body";
    private final String timeColumn = "time";
    private final String durationColumn = "duration";
    private final String savedAtColumn = "savedAt";

    private final Gson gson = new Gson();

    private BookDB(Context context) {
        super(context, databaseName, null, databaseVersion);
        instance = this;
    }

    /**
     * Synchronized lazy singleton; the application context avoids holding on to an Activity.
     */
    public synchronized static BookDB getInstance(Context context) {
        if (null == instance) {
            instance = new BookDB(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table has a primary key or unique index. One row per booking id holds only because
        // the writers update before inserting. isStartTrip is stored as 1 or 0, and the whole Book
        // goes into data as JSON.
        db.execSQL("CREATE TABLE " + bookTable + "(" + bookIdColumn + " TEXT, " + statusColumn + " INTEGER, "
                + startTripColumn + " INTEGER, " + dataColumn + " TEXT)");
        db.execSQL("CREATE TABLE " + trackingTable + "(" + bookIdColumn + " TEXT, " + latColumn + " DOUBLE, "
                + lngColumn + " DOUBLE)");
        db.execSQL("CREATE TABLE " + messageTable + "(" + messageIdColumn + " TEXT, " + bookIdColumn + " TEXT, "
                + mineColumn + " INTEGER, " + bodyColumn + " TEXT, " + timeColumn + " TEXT, " + statusColumn + " INTEGER)");
        db.execSQL("CREATE TABLE " + durationTable + "(" + bookIdColumn + " TEXT, " + durationColumn + " LONG, "
                + savedAtColumn + " LONG)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops all four tables, losing every booking, point, message and timer.
        db.execSQL("DROP TABLE IF EXISTS " + bookTable);
        db.execSQL("DROP TABLE IF EXISTS " + trackingTable);
        db.execSQL("DROP TABLE IF EXISTS " + messageTable);
        db.execSQL("DROP TABLE IF EXISTS " + durationTable);
        onCreate(db);
    }

    /**
     * Stores the booking, replacing the stored one with the same id in place.
     */
    public void addBook(Book book) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(bookIdColumn, book.getBookId());
        // status and isStartTrip are copied out of the JSON into columns so getBooking and
        // getBookingForPayment can filter in SQL. They stay in step because every booking write
        // passes through here.
        values.put(statusColumn, book.getStatus());
        values.put(startTripColumn, book.isStartTrip() ? 1 : 0);
        values.put(dataColumn, gson.toJson(book));
        // An update keeps the row's original rowid, so storing a booking again does not move it in
        // rowid order. Only a booking seen for the first time is inserted at the end.
        if (db.update(bookTable, values, bookIdColumn + " = ?", new String[]{book.getBookId()}) == 0) {
            db.insert(bookTable, null, values);
        }
    }

    /**
     * Same as addBook, so an unknown id is inserted rather than ignored.
     */
    public void updateBook(Book book) {
        addBook(book);
    }

    /**
     * Stores the bookings one by one, so a list holding the same id twice keeps the later copy in
     * the first copy's row.
     */
    public void addListBooking(List<Book> books) {
        for (Book book : books) {
            addBook(book);
        }
    }

    /**
     * Callers pass the WHERE text directly, and args fill its ? marks. Among the matches, the
     * highest rowid wins; null comes back when nothing matches.
     */
    private Book readBook(String where, String[] args) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + dataColumn + " FROM " + bookTable + " WHERE " + where
                + " ORDER BY rowid DESC LIMIT 1", args);
        Book book = null;
        if (cursor.moveToFirst()) {
            book = gson.fromJson(cursor.getString(0), Book.class);
        }
        cursor.close();
        return book;
    }

    /**
     * The current booking, or null when no trip has started.
     */
    public Book getBooking() {
        // Several started bookings may be stored. The one inserted last is returned, even if an
        // older one was updated more recently.
        return readBook(startTripColumn + " = 1", null);
    }

    public Book getBooking(String bookId) {
        return readBook(bookIdColumn + " = ?", new String[]{bookId});
    }

    /**
     * The booking waiting for payment: dropped off (4) or stopped by the meter (6).
     */
    public Book getBookingForPayment() {
        // As with getBooking, the newest inserted row wins when several bookings match.
        return readBook(statusColumn + " IN (4, 6)", null);
    }

    public String getBookId() {
        Book book = getBooking();
        return book == null ? null : book.getBookId();
    }

    public boolean hasBook(String bookId) {
        return getBooking(bookId) != null;
    }

    /**
     * Selects a constant per row and only checks whether any row exists, without parsing any JSON.
     */
    public boolean isNotEmpty() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT 1 FROM " + bookTable, null);
        boolean notEmpty = cursor.moveToFirst();
        cursor.close();
        return notEmpty;
    }

    /**
     * True when the current booking was cancelled while the driver was on the way.
     */
    public boolean isCancelTripOnWay() {
        Book book = getBooking();
        // Only the exact value 1 counts; with no current booking the result is false.
        return book != null && book.getCanceled() == 1;
    }

    /**
     * A page of the stored bookings in the order they were first stored.
     */
    public List<Book> getListBooking(int offset, int pageSize) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Example: offset 20 and pageSize 10 return stored bookings 21 to 30 in rowid order, and
        // fewer or none past the end.
        Cursor cursor = db.rawQuery("SELECT " + dataColumn + " FROM " + bookTable + " ORDER BY rowid LIMIT ? OFFSET ?",
                new String[]{String.valueOf(pageSize), String.valueOf(offset)});
        List<Book> books = new ArrayList<>();
        while (cursor.moveToNext()) {
            books.add(gson.fromJson(cursor.getString(0), Book.class));
        }
        cursor.close();
        return books;
    }

    public void deleteBook(String bookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The booking's timer is dropped with it, but its tracking points and chat messages stay
        // until cleanTrackingAndMessage or clear runs.
        db.delete(bookTable, bookIdColumn + " = ?", new String[]{bookId});
        db.delete(durationTable, bookIdColumn + " = ?", new String[]{bookId});
    }

    /**
     * Changes a stored booking and stores it again; nothing happens when there is none.
     */
    private void change(Book book, Change change) {
        // A read that found nothing is skipped silently, so updating an unknown id never creates a
        // booking.
        if (book != null) {
            change.apply(book);
            addBook(book);
        }
    }

    /**
     * The edit applied to a Book between reading it and storing it again.
     */
    private interface Change {
        void apply(Book book);
    }

    public void updateStatus(String bookId, int status) {
        // Edits only the booking with this id, whether or not its trip has started.
        change(getBooking(bookId), book -> book.setStatus(status));
    }

    /**
     * Sets the status of the current booking.
     */
    public void updateStatus(int status) {
        change(getBooking(), book -> book.setStatus(status));
    }

    /**
     * Sets only the arrived flag; the stored status is left unchanged.
     */
    public void updateStatus(String bookId, boolean arrived) {
        change(getBooking(bookId), book -> book.setIsArrived(arrived));
    }

    public void updateStatusAndCancel(String bookId, int status, int canceled) {
        // Both fields change in one read and one write, so a half-updated booking is never stored.
        change(getBooking(bookId), book -> {
            book.setStatus(status);
            book.setCanceled(canceled);
        });
    }

    /**
     * Sets the status and marks the trip started, which makes this the current booking.
     */
    public void updateStatusAndStartTrip(String bookId, int status) {
        change(getBooking(bookId), book -> {
            book.setStatus(status);
            // Once isStartTrip is 1, this booking is a candidate for getBooking(). It becomes
            // current unless another started booking has a higher rowid.
            book.setIsStartTrip(true);
        });
    }

    public void updateDestination(String bookId, BookingLocation destination) {
        change(getBooking(bookId), book -> book.setDestination(destination));
    }

    /**
     * Stores the destination of the current booking, with the distance the meter measured in it.
     */
    public void updateDestinationAndDistanceHardware(BookingLocation destination) {
        change(getBooking(), book -> book.setDestination(destination));
    }

    public void updateNote(String bookId, String note) {
        change(getBooking(bookId), book -> book.setNote(note));
    }

    /**
     * Moves the pick-up of the current booking to where the passenger actually got in.
     */
    public void updatePickUpLocation(double lat, double lng) {
        // The geo array holds longitude first and latitude second, so the arguments are swapped
        // when it is built.
        change(getBooking(), book -> book.getPickup().setGeo(new double[]{lng, lat}));
    }

    public double getTip(String bookId) {
        Book book = getBooking(bookId);
        return book == null ? 0 : book.getTip();
    }

    public void addTrackingLocation(double lat, double lng, String bookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(bookIdColumn, bookId);
        values.put(latColumn, lat);
        values.put(lngColumn, lng);
        // Points are appended without any check, so the same position sent twice is stored twice
        // and adds 0 to the distance.
        db.insert(trackingTable, null, values);
    }

    /**
     * The booking's tracked points in the order recorded, and the length in metres of the line
     * through them.
     */
    public TripTrackingLocation getListWayPoints1(String bookId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + latColumn + ", " + lngColumn + " FROM " + trackingTable
                + " WHERE " + bookIdColumn + " = ? ORDER BY rowid", new String[]{bookId});
        List<com.google.maps.model.LatLng> points = new ArrayList<>();
        double distance = 0;
        // distanceBetween writes the distance in metres into result[0], and this one array is
        // reused for every pair.
        float[] result = new float[1];
        while (cursor.moveToNext()) {
            com.google.maps.model.LatLng point = new com.google.maps.model.LatLng(cursor.getDouble(0), cursor.getDouble(1));
            // Each point after the first adds its distance from the previous point. Example:
            // points A, B, C that are 100 m and 50 m apart give 150; a single point or none gives
            // 0.
            if (!points.isEmpty()) {
                com.google.maps.model.LatLng last = points.get(points.size() - 1);
                Location.distanceBetween(last.lat, last.lng, point.lat, point.lng, result);
                distance += result[0];
            }
            points.add(point);
        }
        cursor.close();
        return new TripTrackingLocation(points, distance);
    }

    /**
     * Stores a chat line of the booking, received or sent.
     */
    public void addMessageReceiver(Message message, String bookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(messageIdColumn, message.getId());
        values.put(bookIdColumn, bookId);
        values.put(mineColumn, message.isMine() ? 1 : 0);
        values.put(bodyColumn, message.getBody());
        values.put(timeColumn, message.getTime());
        values.put(statusColumn, message.getStatus());
        // The message id is not checked, so storing the same message twice gives two rows, and
        // getListMessage returns both.
        db.insert(messageTable, null, values);
    }

    public void updateMessageStatus(String id, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(statusColumn, status);
        // Matches by message id alone, across all bookings; an unknown id changes nothing.
        db.update(messageTable, values, messageIdColumn + " = ?", new String[]{id});
    }

    public List<Message> getListMessage(String bookId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + messageIdColumn + ", " + mineColumn + ", " + bodyColumn + ", "
                + timeColumn + ", " + statusColumn + " FROM " + messageTable + " WHERE " + bookIdColumn
                + " = ? ORDER BY rowid", new String[]{bookId});
        List<Message> messages = new ArrayList<>();
        while (cursor.moveToNext()) {
            // isMine comes back true only for a stored 1. The constructor takes id, isMine, body,
            // time and status, in the SELECT's order.
            messages.add(new Message(cursor.getString(0), cursor.getInt(1) == 1, cursor.getString(2),
                    cursor.getString(3), cursor.getInt(4)));
        }
        cursor.close();
        return messages;
    }

    /**
     * Drops every tracked point and chat line; called when a new trip begins.
     */
    public void cleanTrackingAndMessage() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Applies to every booking, not only the one being started.
        db.delete(trackingTable, "1", null);
        db.delete(messageTable, "1", null);
    }

    /**
     * Saves the drop-off timer of a booking: the time run so far and the elapsedRealtime it was
     * saved at.
     */
    public void updateDuration(long duration, long savedAt, String bookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(bookIdColumn, bookId);
        values.put(durationColumn, duration);
        values.put(savedAtColumn, savedAt);
        // Upsert keyed by booking id, so each booking keeps one timer row that is overwritten on
        // each save.
        if (db.update(durationTable, values, bookIdColumn + " = ?", new String[]{bookId}) == 0) {
            db.insert(durationTable, null, values);
        }
    }

    /**
     * The elapsedRealtime the booking's timer started at as last saved (saved time minus the
     * time run), or 0 when none was saved. Example: 120000 run, saved at 500000, gives 380000.
     */
    public long getLastTimeDuration(String bookId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + durationColumn + ", " + savedAtColumn + " FROM " + durationTable
                + " WHERE " + bookIdColumn + " = ?", new String[]{bookId});
        long start = 0;
        if (cursor.moveToFirst()) {
            // Only the first row is read; updateDuration keeps one row per booking.
            start = cursor.getLong(1) - cursor.getLong(0);
        }
        cursor.close();
        return start;
    }

    /**
     * Drops the stored bookings only; tracking, chat and timers stay.
     */
    public void clearBook() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(bookTable, "1", null);
    }

    public void clear() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties all four tables but keeps the schema.
        db.delete(bookTable, "1", null);
        db.delete(trackingTable, "1", null);
        db.delete(messageTable, "1", null);
        db.delete(durationTable, "1", null);
    }
}
