/*
 * Saves one finished trip receipt to a local SQLite table and loads it back. addReceipt deletes
 * all rows and then writeReceipt inserts the new one, so the table holds at most the latest
 * receipt; getReceipt reads the first row through readReceipt. Amounts go into DOUBLE columns,
 * text into TEXT columns, and boolean flags into INTEGER columns as 1 or 0. The column name fields
 * are shared by createTableSql, readReceipt and writeReceipt and must agree across all three. A
 * schema version change drops the table, so a stored receipt does not survive an upgrade.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivitra.taxidriver.client.core.model.Receipt;

public class  ReceiptDB extends QUpDB {
    // Database Version
    private static final int DATABASE_VERSION = 23;
    // Database Name
    private static final String DATABASE_NAME = "receipt.db";
    private static final String TABLE_NAME = "receipt";
    /**
     * Set by the constructor, so the first object built through getInstance becomes the shared
     * one.
     */
    private static ReceiptDB instance;
    private String bookIdColumn = "bookId";
    private String bookFromColumn = "bookFrom";
    private String completedTimeColumn = "completedTime";
    private String couponTypeColumn = "couponType";
    private String couponValueColumn = "couponValue";
    /**
     * This column carries the pickup time: writeReceipt fills it from getPickupTime and
     * readReceipt passes it to setPickupTime.
     */
    private String createdTimeColumn = "createdTime";
    private String currencyIsoColumn = "currencyISO";
    private String customerNameColumn = "customerName";
    private String destinationColumn = "destination";
    private String distanceTourColumn = "distanceTour";
    private String editBasicFareColumn = "editBasicFare";
    private String editTaxColumn = "editTax";
    private String editTipColumn = "editTip";
    private String fareColumn = "fare";
    private String heavyTrafficActiveColumn = "heavyTrafficActive";
    private String heavyTrafficColumn = "heavyTraffic";
    private String meetDriverActiveColumn = "meetDriverActive";
    private String meetDriverFeeColumn = "meetDriverFee";
    private String minimumColumn = "minimum";
    private String otherFeeActiveColumn = "otherFeeActive";
    private String otherFeeColumn = "otherFee";
    private String editOtherFeesColumn = "editOtherFees";
    private String paidByColumn = "paidBy";
    /**
     * The stored column names carry a partner prefix that the Java field names omit; the type is
     * stored as text and the value as a double.
     */
    private String commissionTypeColumn = "partnerCommissionType";
    private String commissionValueColumn = "partnerCommissionValue";
    private String airportActiveColumn = "airportActive";
    private String airportSurchargeColumn = "airportSurcharge";
    private String pickupColumn = "pickup";
    private String promoAmountColumn = "promoAmount";
    private String promoCodeColumn = "promoCode";
    private String psgEmailColumn = "psgEmail";
    private String receiptCommentColumn = "receiptComment";
    private String rushHourActiveColumn = "rushHourActive";
    private String rushHourColumn = "rushHour";
    private String taxValueColumn = "taxValue";
    private String taxActiveColumn = "taxActive";
    private String tipActiveColumn = "tipActive";
    private String techFeeActiveColumn = "techFeeActive";
    private String techFeeTypeColumn = "techFeeType";
    private String techFeeValueColumn = "techFeeValue";
    private String tipColumn = "tip";
    private String tokenColumn = "token";
    private String totalColumn = "total";
    private String approvalCodeColumn = "approvalCode";
    private String paymentTypeColumn = "paymentType";
    private String actualFareColumn = "actualFare";
    private String bookingFeeColumn = "bookingFee";
    private String taxFeeColumn = "taxFee";
    private String tipFeeColumn = "tipFee";
    private String pricingTypeColumn = "pricingType";
    private String bookingFeeActiveColumn = "bookingFeeActive";
    private String addNoteColumn = "addNote";
    private String tollFeeColumn = "tollFee";
    private String tollFeeActiveColumn = "tollFeeActive";
    private String travellerSignatureColumn = "travellerSignature";
    private String ratingColumn = "rating";
    private String trackingLogColumn = "trackingLog";
    /**
     * Adding a field means a name field, an entry here, a put in writeReceipt, a read in
     * readReceipt and a higher DATABASE_VERSION, because onCreate runs only when the file is first
     * created and existing installs get new columns only through the drop-and-recreate in
     * onUpgrade. Without the bump, getColumnIndex returns -1 for the new column on those installs.
     */
    private String createTableSql = "CREATE TABLE " + TABLE_NAME +
            "(" +
            bookIdColumn + " TEXT," +
            completedTimeColumn + " TEXT," +
            totalColumn + " DOUBLE," +
            distanceTourColumn + " DOUBLE," +
            fareColumn + " DOUBLE," +
            tipColumn + " DOUBLE," +
            taxValueColumn + " DOUBLE," +
            techFeeTypeColumn + " TEXT," +
            techFeeValueColumn + " DOUBLE," +
            airportSurchargeColumn + " DOUBLE," +
            rushHourColumn + " DOUBLE," +
            heavyTrafficColumn + " DOUBLE," +
            commissionTypeColumn + " TEXT," +
            commissionValueColumn + " DOUBLE," +
            promoCodeColumn + " TEXT," +
            couponTypeColumn + " TEXT," +
            promoAmountColumn + " DOUBLE," +
            couponValueColumn + " DOUBLE," +
            paidByColumn + " TEXT," +
            bookFromColumn + " TEXT, TEXT," +
            createdTimeColumn + " TEXT," +
            customerNameColumn + " TEXT," +
            receiptCommentColumn + " TEXT," +
            tokenColumn + " TEXT," +
            pickupColumn + " TEXT," +
            destinationColumn + " TEXT," +
            currencyIsoColumn + " TEXT," +
            paymentTypeColumn + " INTEGER," +
            airportActiveColumn + " INTEGER," +
            taxActiveColumn + " INTEGER," +
            bookingFeeActiveColumn + " INTEGER," +
            heavyTrafficActiveColumn + " INTEGER," +
            travellerSignatureColumn + " INTEGER," +
            ratingColumn + " INTEGER," +
            trackingLogColumn + " INTEGER," +
            editBasicFareColumn + " INTEGER," +
            editTipColumn + " INTEGER," +
            editOtherFeesColumn + " INTEGER," +
            pricingTypeColumn + " INTEGER," +
            otherFeeActiveColumn + " INTEGER," +
            otherFeeColumn + " DOUBLE," +
            rushHourActiveColumn + " INTEGER," +
            minimumColumn + " DOUBLE," +
            psgEmailColumn + " TEXT," +
            approvalCodeColumn + " TEXT," +
            techFeeActiveColumn + " INTEGER," +
            meetDriverActiveColumn + " INTEGER," +
            meetDriverFeeColumn + " DOUBLE," +
            tipActiveColumn + " INTEGER," +
            bookingFeeColumn + " DOUBLE," +
            taxFeeColumn + " DOUBLE," +
            tipFeeColumn + " DOUBLE," +
            actualFareColumn + " INTEGER," +
            editTaxColumn + " INTEGER," +
            addNoteColumn + " INTEGER," +
            tollFeeActiveColumn + " INTEGER," +
            tollFeeColumn + " DOUBLE)";
    /**
     * Private so callers go through getInstance; assigning instance here is what makes the
     * singleton stick.
     */
    private ReceiptDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        instance = this;
    }

    /**
     * Synchronized so concurrent first calls build a single helper; the Context is used only on
     * that first call.
     */
    public synchronized static ReceiptDB getInstance(Context context) {
        if (instance == null) {
            return new ReceiptDB(context);
        }
        else
            return instance;
    }

    /**
     * Runs only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
       db.execSQL(createTableSql);
    }

    /**
     * oldVersion and newVersion are not consulted: the table is dropped and rebuilt empty from
     * createTableSql.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Returns null when no receipt is stored, since moveToFirst is false on an empty result;
     * otherwise the first row, which after addReceipt's delete-then-insert is the receipt saved
     * last.
     */
    public Receipt getReceipt() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from " + TABLE_NAME;
        Cursor cursor = db.rawQuery(selectQuery, null);
        Receipt receipt = null;
        if (cursor.moveToFirst()) {
            receipt = readReceipt(cursor);
        }
        cursor.close();
        return receipt;
    }

    /**
     * Deleting every row first keeps the table at one receipt. The connection is closed
     * afterwards; the next getReadableDatabase or getWritableDatabase call reopens it.
     */
    public void addReceipt(Receipt receipt) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, "1", null);
        writeReceipt(db, receipt);
        db.close();
    }

    /**
     * Maps the row under the cursor onto a new Receipt without moving the cursor, so the caller
     * must position it first, as getReceipt does with moveToFirst. Each column is found by name,
     * so the column order in createTableSql does not matter.
     */
    private Receipt readReceipt(Cursor cursor) {
        Receipt receipt = new Receipt();
        receipt.setTechFeeValue(cursor.getDouble(cursor.getColumnIndex(techFeeValueColumn)));
        receipt.setCommissionValue(cursor.getDouble(cursor.getColumnIndex(commissionValueColumn)));
        receipt.setTotal(cursor.getDouble(cursor.getColumnIndex(totalColumn)));
        receipt.setDistanceTour(cursor.getDouble(cursor.getColumnIndex(distanceTourColumn)));
        receipt.setFare(cursor.getDouble(cursor.getColumnIndex(fareColumn)));
        receipt.setTip(cursor.getDouble(cursor.getColumnIndex(tipColumn)));
        receipt.setTaxValue(cursor.getDouble(cursor.getColumnIndex(taxValueColumn)));
        // Stored under the otherFee column and restored through setOtherFees.
        receipt.setOtherFees(cursor.getDouble(cursor.getColumnIndex(otherFeeColumn)));
        receipt.setAirportSurcharge(cursor.getDouble(cursor.getColumnIndex(airportSurchargeColumn)));
        receipt.setRushHour(cursor.getDouble(cursor.getColumnIndex(rushHourColumn)));
        receipt.setHeavyTraffic(cursor.getDouble(cursor.getColumnIndex(heavyTrafficColumn)));
        receipt.setPromoCode(cursor.getString(cursor.getColumnIndex(promoCodeColumn)));
        receipt.setPromoAmount(cursor.getDouble(cursor.getColumnIndex(promoAmountColumn)));
        receipt.setCouponType(cursor.getString(cursor.getColumnIndex(couponTypeColumn)));
        receipt.setCouponValue(cursor.getDouble(cursor.getColumnIndex(couponValueColumn)));
        receipt.setMinimum(cursor.getDouble(cursor.getColumnIndex(minimumColumn)));
        receipt.setMeetDriverFee(cursor.getDouble(cursor.getColumnIndex(meetDriverFeeColumn)));
        receipt.setTaxFee(cursor.getDouble(cursor.getColumnIndex(taxFeeColumn)));
        receipt.setTipFee(cursor.getDouble(cursor.getColumnIndex(tipFeeColumn)));
        receipt.setBookingFee(cursor.getDouble(cursor.getColumnIndex(bookingFeeColumn)));
        receipt.setTollFee(cursor.getDouble(cursor.getColumnIndex(tollFeeColumn)));
        receipt.setTechFeeType(cursor.getString(cursor.getColumnIndex(techFeeTypeColumn)));
        receipt.setCommissionType(cursor.getString(cursor.getColumnIndex(commissionTypeColumn)));
        receipt.setBookId(cursor.getString(cursor.getColumnIndex(bookIdColumn)));
        receipt.setCompletedTime(cursor.getString(cursor.getColumnIndex(completedTimeColumn)));
        receipt.setPaidBy(cursor.getString(cursor.getColumnIndex(paidByColumn)));
        receipt.setBookFrom(cursor.getString(cursor.getColumnIndex(bookFromColumn)));
        receipt.setPickupTime(cursor.getString(cursor.getColumnIndex(createdTimeColumn)));
        receipt.setApprovalCode(cursor.getString(cursor.getColumnIndex(approvalCodeColumn)));
        receipt.setCustomerName(cursor.getString(cursor.getColumnIndex(customerNameColumn)));
        receipt.setReceiptComment(cursor.getString(cursor.getColumnIndex(receiptCommentColumn)));
        receipt.setPickup(cursor.getString(cursor.getColumnIndex(pickupColumn)));
        receipt.setDestination(cursor.getString(cursor.getColumnIndex(destinationColumn)));
        receipt.setToken(cursor.getString(cursor.getColumnIndex(tokenColumn)));
        receipt.setPsgEmail(cursor.getString(cursor.getColumnIndex(psgEmailColumn)));
        receipt.setCurrencyISO(cursor.getString(cursor.getColumnIndex(currencyIsoColumn)));

        // Flags come back as booleans by testing for a positive value: a receipt saved with
        // isTaxActive true stores taxActive as 1, and 1 > 0 restores true, while a stored 0
        // restores false.
        receipt.setAirportActive(cursor.getInt(cursor.getColumnIndex(airportActiveColumn)) > 0);
        receipt.setRushHourActive(cursor.getInt(cursor.getColumnIndex(rushHourActiveColumn)) > 0);
        receipt.setHeavyTrafficActive(cursor.getInt(cursor.getColumnIndex(heavyTrafficActiveColumn)) > 0);
        receipt.setEditBasicFare(cursor.getInt(cursor.getColumnIndex(editBasicFareColumn)) > 0);
        receipt.setEditOtherFees(cursor.getInt(cursor.getColumnIndex(editOtherFeesColumn)) > 0);
        receipt.setEditTip(cursor.getInt(cursor.getColumnIndex(editTipColumn)) > 0);
        receipt.setTaxActive(cursor.getInt(cursor.getColumnIndex(taxActiveColumn)) > 0);
        receipt.setTipActive(cursor.getInt(cursor.getColumnIndex(tipActiveColumn)) > 0);
        receipt.setOtherFeeActive(cursor.getInt(cursor.getColumnIndex(otherFeeActiveColumn)) > 0);
        receipt.setAddNote(cursor.getInt(cursor.getColumnIndex(addNoteColumn)) > 0);
        receipt.setTollFeeActive(cursor.getInt(cursor.getColumnIndex(tollFeeActiveColumn)) > 0);
        receipt.setActualFare(cursor.getInt(cursor.getColumnIndex(actualFareColumn)) > 0);
        receipt.setTechFeeActive(cursor.getInt(cursor.getColumnIndex(techFeeActiveColumn)) > 0);
        receipt.setMeetDriverActive(cursor.getInt(cursor.getColumnIndex(meetDriverActiveColumn)) > 0);
        receipt.setEditTax(cursor.getInt(cursor.getColumnIndex(editTaxColumn)) > 0);
        receipt.setTrackingLog(cursor.getInt(cursor.getColumnIndex(trackingLogColumn)) > 0);
        receipt.setTravellerSignature(cursor.getInt(cursor.getColumnIndex(travellerSignatureColumn)) > 0);
        receipt.setRating(cursor.getInt(cursor.getColumnIndex(ratingColumn)) > 0);
        // These three stay integers; bookingFeeActive was written from isBookingFeeActive as 1 or
        // 0, so its setter receives 0 or 1 rather than a boolean.
        receipt.setPaymentType(cursor.getInt(cursor.getColumnIndex(paymentTypeColumn)));
        receipt.setPricingType(cursor.getInt(cursor.getColumnIndex(pricingTypeColumn)));
        receipt.setBookingFeeActive(cursor.getInt(cursor.getColumnIndex(bookingFeeActiveColumn)));
        return receipt;
    }

    /**
     * Builds one row from the receipt and inserts it; it does not remove earlier rows itself, so
     * it relies on addReceipt having cleared the table first.
     */
    private void writeReceipt(SQLiteDatabase db, Receipt receipt) {
        ContentValues values = new ContentValues();
        values.put(techFeeTypeColumn, receipt.getTechFeeType());
        // Written from getTechFeeDefaultValue, while readReceipt restores this column through
        // setTechFeeValue, so after a round trip the tech fee value equals what the default-value
        // getter returned.
        values.put(techFeeValueColumn, receipt.getTechFeeDefaultValue());
        values.put(bookIdColumn, receipt.getBookId());
        values.put(completedTimeColumn, receipt.getCompletedTime());
        values.put(totalColumn, receipt.getTotal());
        values.put(distanceTourColumn, receipt.getDistanceTour());
        values.put(fareColumn, receipt.getFare());
        values.put(tipColumn, receipt.getTip());
        values.put(taxValueColumn, receipt.getTaxValue());

        // Each boolean becomes 1 or 0 for its INTEGER column; readReceipt turns them back with its
        // greater-than-zero test.
        values.put(taxActiveColumn, receipt.isTaxActive() ? 1 : 0);
        values.put(tipActiveColumn, receipt.isTipActive() ? 1 : 0);
        values.put(airportActiveColumn, receipt.isAirportActive() ? 1 : 0);
        values.put(rushHourActiveColumn, receipt.isRushHourActive() ? 1 : 0);
        values.put(heavyTrafficActiveColumn, receipt.isHeavyTrafficActive() ? 1 : 0);
        values.put(editBasicFareColumn, receipt.isEditBasicFare() ? 1 : 0);
        values.put(editOtherFeesColumn, receipt.isEditOtherFees() ? 1 : 0);
        values.put(editTipColumn, receipt.isEditTip() ? 1 : 0);
        values.put(otherFeeActiveColumn, receipt.isOtherFeeActive() ? 1 : 0);
        values.put(techFeeActiveColumn, receipt.isTechFeeActive() ? 1 : 0);
        values.put(meetDriverActiveColumn, receipt.isMeetDriverActive() ? 1 : 0);
        values.put(addNoteColumn, receipt.isAddNote() ? 1 : 0);
        values.put(tollFeeActiveColumn, receipt.isTollFeeActive() ? 1 : 0);
        values.put(editTaxColumn, receipt.isEditTax() ? 1 : 0);
        values.put(actualFareColumn, receipt.isActualFare() ? 1 : 0);
        values.put(bookingFeeActiveColumn, receipt.isBookingFeeActive() ? 1 : 0);
        values.put(trackingLogColumn, receipt.isTrackingLog() ? 1 : 0);
        values.put(travellerSignatureColumn, receipt.isTravellerSignature() ? 1 : 0);
        values.put(ratingColumn, receipt.isRating() ? 1 : 0);

        values.put(otherFeeColumn, receipt.getOtherFees());
        values.put(airportSurchargeColumn, receipt.getAirportSurcharge());
        values.put(rushHourColumn, receipt.getRushHour());
        values.put(heavyTrafficColumn, receipt.getHeavyTraffic());
        values.put(commissionTypeColumn, receipt.getCommissionType());
        // Written from getCommissionDefaultValue and read back through setCommissionValue, in the
        // same way as the tech fee value.
        values.put(commissionValueColumn, receipt.getCommissionDefaultValue());
        values.put(promoCodeColumn, receipt.getPromoCode());
        values.put(promoAmountColumn, receipt.getPromoAmount());
        values.put(couponTypeColumn, receipt.getCouponType());
        values.put(couponValueColumn, receipt.getCouponValue());
        values.put(paidByColumn, receipt.getPaidBy());
        values.put(bookFromColumn, receipt.getBookFrom());
        // Pickup time goes into the createdTime column, matching setPickupTime in readReceipt.
        values.put(createdTimeColumn, receipt.getPickupTime());
        values.put(approvalCodeColumn, receipt.getApprovalCode());
        values.put(customerNameColumn, receipt.getCustomerName());
        values.put(receiptCommentColumn, receipt.getReceiptComment());
        values.put(pickupColumn, receipt.getPickup());
        values.put(destinationColumn, receipt.getDestination());
        // Stored as the integer the getter returns; readReceipt reads it back with getInt
        // unchanged.
        values.put(paymentTypeColumn, receipt.getPaymentType());
        values.put(minimumColumn, receipt.getMinimum());
        values.put(tokenColumn, receipt.getToken());
        values.put(psgEmailColumn, receipt.getPsgEmail());
        values.put(currencyIsoColumn, receipt.getCurrencyISO());

        values.put(meetDriverFeeColumn, receipt.getMeetDriverFee());
        values.put(bookingFeeColumn, receipt.getBookingFee());
        values.put(taxFeeColumn, receipt.getTaxFee());
        values.put(tipFeeColumn, receipt.getTipFee());
        values.put(pricingTypeColumn, receipt.getPricingType());
        values.put(tollFeeColumn, receipt.getTollFee());
        // One insert per call; together with the delete in addReceipt it leaves exactly the new
        // row in the table.
        db.insert(TABLE_NAME, null, values);
    }

    /**
     * A where clause of "1" matches every row, so the table is emptied but kept; unlike
     * addReceipt, the connection is left open.
     */
    public void clear() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, "1", null);
    }
}
