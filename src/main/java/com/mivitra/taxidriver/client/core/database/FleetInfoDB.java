/*
 * Caches one fleet's configuration in a local SQLite database with two tables: a fleet table with
 * one row of settings and a table of payment methods. addFleetInfo writes both tables from a
 * FleetInfo, and addPaymentMethods replaces only the payment rows. Each getter runs its own query,
 * reads only the first fleet row and falls back to a fixed default when the table is empty.
 * Boolean settings are stored as the text "true" or "false" and read back by string comparison, so
 * readers and writers must keep that form. Callers get the single instance through getInstance,
 * and a rise in the schema version rebuilds both tables through onUpgrade.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mivitra.taxidriver.client.core.model.fleet.FleetInfo;
import com.mivitra.taxidriver.client.core.model.user.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * SQLite store for fleet settings and payment methods; the table layout comes from the two schema
 * strings below, which onCreate and onUpgrade both use.
 */
public class FleetInfoDB extends QUpDB {

    private static final String databaseName = "fleet_info.db";
    /**
     * Raising this number makes onUpgrade run on the next open, which rebuilds both tables from
     * the current schema strings.
     */
    private static final int databaseVersion = 25;

    /**
     * Set by the constructor itself, so getInstance finds it on later calls without assigning it.
     */
    private static FleetInfoDB instance;

    private static String fleetTableName = "fleet_info";
    private static String paymentTableName = "payment_methods";

    private String fleetIdColumn = "fleetId";
    private String nameColumn = "name";
    private String unitDistanceColumn = "unitDistance";
    private String currencySymbolColumn = "C_symbol";
    private String currencyIsoColumn = "C_iso";

    private String phoneColumn = "phone";
    private String maskedPhoneColumn = "maskedPhoneNumber";

    private String arriveValueColumn = "A_value";
    private String arriveLimitedColumn = "A_isLimited";

    private String format24HourColumn = "format24Hour";
    private String licensePlateColumn = "licensePlate";
    private String driverAppAlertColumn = "driverAppAlert";
    private String carHailingColumn = "carHailing";
    private String editAvatarColumn = "editAvatar";
    private String standInQueueColumn = "standInQueue";
    private String googleAddressColumn = "googleAddress";
    private String hardwareMeterColumn = "hardwareMeter";
    private String showEnterCardColumn = "showEnterCard";
    private String driverSettlementColumn = "driverSettlement";
    private String multipleOptionsColumn = "multipleOptions";
    private String transactionFeeColumn = "enableTransactionFee";

    private String switchMapColumn = "switchMap";
    private String publicKeyColumn = "publicKey";
    private String publicKeyQUpColumn = "publicKeyQUp";

    private String paymentTypeColumn = "P_type";
    private String paymentGatewayColumn = "P_gateway";
    private String paymentActiveColumn = "P_isActive";

    /**
     * Built from the column-name fields during instance initialization; it works only because
     * those fields are declared above it, since Java initializes instance fields in textual order.
     */
    private String paymentTableSchema = paymentTypeColumn + " TEXT," +
            paymentGatewayColumn + " TEXT," +
            paymentActiveColumn + " INTEGER";

    /**
     * Column types here only set SQLite type affinity. Several INTEGER columns, such as switchMap,
     * are written as "true"/"false" text, which SQLite keeps as text and the getters compare as
     * strings.
     */
    private String fleetTableSchema = fleetIdColumn + " TEXT," +
            nameColumn + " TEXT," +
            unitDistanceColumn + " TEXT," +
            driverAppAlertColumn + " DOUBLE," +
            publicKeyQUpColumn + " TEXT," +

            phoneColumn + " TEXT," +

            currencySymbolColumn + " TEXT," +
            maskedPhoneColumn + " TEXT," +
            currencyIsoColumn + " TEXT," +

            licensePlateColumn + " TEXT," +
            format24HourColumn + " TEXT," +
            publicKeyColumn + " TEXT," +
            carHailingColumn + " TEXT," +
            hardwareMeterColumn + " TEXT," +
            standInQueueColumn + " TEXT," +
            editAvatarColumn + " TEXT," +
            multipleOptionsColumn + " INTEGER," +

            arriveValueColumn + " INTEGER," +
            arriveLimitedColumn + " TEXT," +
            googleAddressColumn + " INTEGER," +
            switchMapColumn + " INTEGER," +
            showEnterCardColumn + " TEXT," +
            driverSettlementColumn + " TEXT," +
            transactionFeeColumn + " TEXT";

    /**
     * Private so that instances come from getInstance; records itself in the static field so that
     * the next getInstance call returns this object.
     */
    private FleetInfoDB(Context context) {
        super(context, databaseName, null, databaseVersion);
        instance = this;
    }

    /**
     * Synchronized so that two threads cannot both see a null instance and each build a helper;
     * the constructor, not this method, stores the new object.
     */
    public static synchronized FleetInfoDB getInstance(Context context) {
        return (instance != null) ? instance : new FleetInfoDB(context);
    }

    /**
     * Runs only when the database file is first created, building both tables from the current
     * schema strings.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + fleetTableName + "(" + fleetTableSchema + ")");

        db.execSQL("CREATE TABLE " + paymentTableName + "(" + paymentTableSchema + ")");
    }

    /**
     * Runs once for any rise in databaseVersion, whatever the old version was, and rebuilds each
     * table the same way: read the old column names, rename the table to a backup, create it from
     * the current schema, copy those columns across by name, then drop the backup. Columns that
     * exist only in the new schema stay NULL in copied rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // update database table schema changes
        // create backup table
        // copy data from old table to new table
        // drop backup table

        // fleet
        List<String> existingColumnNames = getTableColumns(db, fleetTableName);
        // The column list must be read before the rename, because it is used in both the INSERT
        // target and the SELECT source, so data moves between columns of the same name.
        String columnList = TextUtils.join(", ", existingColumnNames);
        db.execSQL("ALTER TABLE " + fleetTableName + " RENAME TO " + fleetTableName + "_backup");
        db.execSQL("CREATE TABLE " + fleetTableName + "(" + fleetTableSchema + ")");
        // Copies every backed-up row into the new table; with one fleet row before the upgrade
        // there is one after.
        db.execSQL("INSERT INTO " + fleetTableName + "(" + columnList + ") SELECT " + columnList + " FROM " + fleetTableName + "_backup");
        db.execSQL("DROP TABLE " + fleetTableName + "_backup");

        // payment
        existingColumnNames = getTableColumns(db, paymentTableName);
        columnList = TextUtils.join(", ", existingColumnNames);
        db.execSQL("ALTER TABLE " + paymentTableName + " RENAME TO " + paymentTableName + "_backup");
        db.execSQL("CREATE TABLE " + paymentTableName + "(" + paymentTableSchema + ")");
        db.execSQL("INSERT INTO " + paymentTableName + "(" + columnList + ") SELECT " + columnList + " FROM " + paymentTableName + "_backup");
        db.execSQL("DROP TABLE " + paymentTableName + "_backup");
    }

    private List<String> getTableColumns(SQLiteDatabase db, String tableName) {
        ArrayList<String> columns = new ArrayList<>();
        String cmd = "pragma table_info(" + tableName + ");";
        Cursor cur = db.rawQuery(cmd, null);

        while (cur.moveToNext()) {
            columns.add(cur.getString(cur.getColumnIndex("name")));
        }
        cur.close();

        return columns;
    }

    /**
     * Returns the phone of the first fleet row, or null when the table is empty; a stored NULL
     * also comes back as null.
     */
    public String getPhone() {
        String phone = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + phoneColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            phone = cursor.getString(0);
        }
        cursor.close();
        return phone;
    }

    /**
     * The masked phone column holds a JSON array in text form. This returns its first element, or
     * null when the table is empty, the array is empty or the text is not valid JSON; a parse
     * error is only printed.
     */
    public String getPhoneVoiceAndSMS() {
        String phone = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + maskedPhoneColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            String maskedPhoneString = cursor.getString(cursor.getColumnIndex(maskedPhoneColumn));
            try {
                JSONArray maskedPhoneNumber = new JSONArray(maskedPhoneString);
                if (maskedPhoneNumber.length() > 0) {
                    phone = maskedPhoneNumber.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return phone;
    }

    /**
     * Empty table gives an empty string, unlike getPhone, which gives null.
     */
    public String getUnitDistance() {
        String unit = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + unitDistanceColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            unit = cursor.getString(0);
        }
        cursor.close();
        return unit;
    }

    /**
     * Returns 0 when there is no fleet row; a stored NULL also reads as 0 through getDouble.
     */
    public double getDriverAppAlert() {
        double alert = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + driverAppAlertColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            alert = cursor.getDouble(0);
        }
        cursor.close();
        return alert;
    }

    /**
     * True only when the stored text is exactly "true"; calling equals on the literal keeps a NULL
     * column from throwing.
     */
    public boolean isSwitchMap() {
        boolean switchMap = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + switchMapColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            switchMap = "true".equals(cursor.getString(0));
        }
        cursor.close();
        return switchMap;
    }

    /**
     * Unlike the other flag readers, this calls equals on the column value itself, so the stored
     * value needs to be non-null.
     */
    public boolean getAvatarEditable() {
        boolean editAvatar = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + editAvatarColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            editAvatar = cursor.getString(0).equals("true");
        }
        cursor.close();
        return editAvatar;
    }

    /**
     * A null where-clause updates every row of the fleet table, which holds a single row when
     * written only through addFleetInfo. With no row present, nothing is written.
     */
    public void updateCarHailing(boolean check) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(carHailingColumn, check ? "true" : "false");
        db.update(fleetTableName, values, null, null);
        db.close();
    }

    /**
     * Reads the license-plate flag; as in getAvatarEditable, the string comes from the cursor
     * before comparison, so a stored NULL is not handled here.
     */
    public boolean getPlateNumberClickable() {
        boolean clickable = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + licensePlateColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            clickable = cursor.getString(cursor.getColumnIndex(licensePlateColumn)).equals("true");
        }
        cursor.close();
        return clickable;
    }

    /**
     * Same every-row update as updateCarHailing, applied to the license-plate flag.
     */
    public void updatePlateNumberClickable(boolean check) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(licensePlateColumn, check ? "true" : "false");
        db.update(fleetTableName, values, null, null);
        db.close();
    }

    /**
     * Defaults to false when there is no fleet row or the value is not the text "true".
     */
    public boolean getStandInQueue() {
        boolean isStandQueue = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + standInQueueColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            isStandQueue = "true".equals(cursor.getString(0));
        }
        cursor.close();
        return isStandQueue;
    }

    /**
     * Whole-number format code read with getInt; 0 when no row exists.
     */
    public int getGoogleAddressFormat() {
        int googleAddressFormat = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + googleAddressColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            googleAddressFormat = cursor.getInt(0);
        }
        cursor.close();
        return googleAddressFormat;
    }

    public void updateStandQueue(boolean check) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(standInQueueColumn, check ? "true" : "false");
        db.update(fleetTableName, values, null, null);
        db.close();
    }

    /**
     * Reads the same column as isRequireHardwareMeter, so both always return the same value.
     */
    public boolean getHardwareMeter() {
        boolean hardwareMeter = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + hardwareMeterColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            hardwareMeter = "true".equals(cursor.getString(0));
        }
        cursor.close();
        return hardwareMeter;
    }

    /**
     * Reads the enter-card flag stored by addFleetInfo or updateConfigDrv; false when absent.
     */
    public boolean getConfigEnterCard() {
        boolean configEnterCard = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + showEnterCardColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            configEnterCard = ("true".equals(cursor.getString(0)));
        }
        cursor.close();
        return configEnterCard;
    }

    /**
     * Reads the driver-settlement flag, which only addFleetInfo writes.
     */
    public boolean isShowSettlementHistory() {
        boolean settlement = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + driverSettlementColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            settlement = "true".equals(cursor.getString(0));
        }
        cursor.close();
        return settlement;
    }

    /**
     * Reads the transaction-fee flag, which only addFleetInfo writes.
     */
    public boolean isShowTransactionFee() {
        boolean transactionFee = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + transactionFeeColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            transactionFee = "true".equals(cursor.getString(0));
        }
        cursor.close();
        return transactionFee;
    }

    /**
     * Updates the hardware-meter flag on every fleet row, just like the other single-flag updates.
     */
    public void updateHardwareMeter(boolean check) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(hardwareMeterColumn, (check) ? "true" : "false");
        db.update(fleetTableName, values, null, null);
        db.close();
    }

    /**
     * Same query and same comparison as getHardwareMeter.
     */
    public boolean isRequireHardwareMeter() {
        boolean isRequire = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + hardwareMeterColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            isRequire = "true".equals(cursor.getString(0));
        }
        cursor.close();
        return isRequire;
    }

    /**
     * Returns the stored whole number from the multiple-options column, or 0 when no row exists.
     */
    public int checkMultiNavigation() {
        int value = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + multipleOptionsColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            value = cursor.getInt(0);
        }
        cursor.close();
        return value;
    }

    /**
     * Overwrites a subset of settings in one update call; columns not listed here, such as the
     * name, currency and keys, keep their values. Like the single-flag updates, it changes nothing
     * when the fleet table is empty.
     */
    public void updateConfigDrv (boolean carHailing,
                                boolean plateNumberClickable,
                                boolean standInQueue,
                                boolean hardwareMeter,
                                int multipleOptions,
                                int minimumArriveRangeValue,
                                boolean minimumArriveRangeLimit,
                                int googleAddressFormat,
                                boolean format24Hour,
                                boolean showEnterCard) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(carHailingColumn, (carHailing) ? "true" : "false");
        values.put(licensePlateColumn, (plateNumberClickable) ? "true" : "false");
        values.put(standInQueueColumn, (standInQueue) ? "true" : "false");
        values.put(hardwareMeterColumn, (hardwareMeter) ? "true" : "false");
        values.put(format24HourColumn, (format24Hour) ? "true" : "false");
        values.put(multipleOptionsColumn, multipleOptions);
        values.put(arriveLimitedColumn, (minimumArriveRangeLimit) ? "true" : "false");
        // The arrive value and the arrive-limited flag are written together, so getArriveValue and
        // isArriveLimit stay consistent after this call.
        values.put(arriveValueColumn, minimumArriveRangeValue);
        values.put(googleAddressColumn, googleAddressFormat);
        values.put(showEnterCardColumn, (showEnterCard) ? "true" : "false");
        db.update(fleetTableName, values, null, null);
        db.close();
    }

    /**
     * Empty string when there is no fleet row.
     */
    public String getCurrencySymbol() {
        String symbol = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + currencySymbolColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            symbol = cursor.getString(0);
        }
        cursor.close();
        return symbol;
    }

    /**
     * Empty string when there is no fleet row; otherwise the ISO code saved from the FleetInfo
     * currency.
     */
    public String getCurrencyISO() {
        String iso = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + currencyIsoColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            iso = cursor.getString(0);
        }
        cursor.close();
        return iso;
    }

    /**
     * Whole number from the arrive-value column; 0 when absent.
     */
    public int getArriveValue() {
        int value = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + arriveValueColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            value = cursor.getInt(0);
        }
        cursor.close();
        return value;
    }

    /**
     * The default here is true rather than false, so an empty table reports a limit while a stored
     * non-"true" value reports none.
     */
    public boolean isArriveLimit() {
        boolean limit = true;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + arriveLimitedColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            limit = "true".equals(cursor.getString(0));
        }
        cursor.close();
        return limit;
    }

    /**
     * True only for the stored text "true"; false when the table is empty.
     */
    public boolean is24h () {
        boolean is24h = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + format24HourColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            is24h = "true".equals(cursor.getString(0));
        }
        cursor.close();
        return is24h;
    }

    /**
     * Empty string when there is no fleet row.
     */
    public String getFleetName () {
        String fleetName = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + nameColumn + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            fleetName = cursor.getString(0);
        }
        cursor.close();
        return fleetName;
    }

    /**
     * Saves the whole FleetInfo as an upsert: the update returns the number of changed rows, and
     * only when it is 0 (empty table) does an insert follow. This keeps the fleet table at one row
     * as long as it starts empty or with one row. Then the payment table is replaced with the
     * FleetInfo's list.
     */
    public void addFleetInfo(FleetInfo info) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(fleetIdColumn, info.getFleetId());
        values.put(unitDistanceColumn, info.getUnitDistance());
        values.put(nameColumn, info.getName());

        values.put(phoneColumn, info.getPhone());
        values.put(driverAppAlertColumn, info.getDriverAppAlert());
        // getCurrency() and getArrive() are dereferenced directly, so the FleetInfo passed in
        // needs both set.
        values.put(currencySymbolColumn, info.getCurrency().getSymbol());
        values.put(maskedPhoneColumn, info.getMaskedPhoneNumber());
        values.put(publicKeyColumn, info.getPublicKey());
        values.put(publicKeyQUpColumn, info.getPublicKeyQUp());
        values.put(carHailingColumn, (info.isCarHailing()) ? "true" : "false");
        values.put(standInQueueColumn, (info.isStandInQueue()) ? "true" : "false");
        values.put(hardwareMeterColumn, (info.isHardwareMeter()) ? "true" : "false");
        values.put(currencyIsoColumn, info.getCurrency().getIso());
        values.put(licensePlateColumn, (info.isLicensePlate()) ? "true" : "false");
        values.put(editAvatarColumn, (info.isEditAvatar()) ? "true" : "false");
        values.put(multipleOptionsColumn, info.getMultipleOptions());
        values.put(arriveValueColumn, info.getArrive().getValue());
        values.put(arriveLimitedColumn, (info.getArrive().isLimited()) ? "true" : "false");
        values.put(format24HourColumn, (info.isFormat24Hour()) ? "true" : "false");
        values.put(googleAddressColumn, info.getGoogleAddress());
        values.put(showEnterCardColumn, (info.isShowEnterCard()) ? "true" : "false");
        values.put(driverSettlementColumn, (info.isDriverSettlement()) ? "true": "false");
        values.put(transactionFeeColumn, (info.isEnableTransactionFee()) ? "true": "false");
        values.put(switchMapColumn, (info.isSwitchMap()) ? "true": "false");

        // Example: first save on an empty table updates 0 rows and inserts one; the next save
        // updates that one row and skips the insert.
        if (db.update(fleetTableName, values, null, null) == 0) {
            db.insert(fleetTableName, null, values);
        }

        // add payment list
        db.delete(paymentTableName, "1", null);
        // One ContentValues is reused for all rows; each pass overwrites all three keys, so no
        // value carries over from the previous method.
        ContentValues paymentValues = new ContentValues();
        for (PaymentMethod payment : info.getPaymentClearanceHouses()) {
            paymentValues.put(paymentTypeColumn, payment.getType());
            paymentValues.put(paymentActiveColumn, (payment.isActive()) ? 1 : 0);
            paymentValues.put(paymentGatewayColumn, payment.getGateway());

            db.insert(paymentTableName, null, paymentValues);
        }
        db.close();
    }

    /**
     * Replaces the whole payment table with the given list, using the same delete-all then insert
     * loop as addFleetInfo. An empty list leaves the table empty.
     */
    public void addPaymentMethods(List<PaymentMethod> listPaymentMethods) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(paymentTableName, "1", null);
        ContentValues paymentValues = new ContentValues();
        for (PaymentMethod payment : listPaymentMethods) {
            paymentValues.put(paymentTypeColumn, payment.getType());
            paymentValues.put(paymentActiveColumn, (payment.isActive()) ? 1 : 0);
            paymentValues.put(paymentGatewayColumn, payment.getGateway());

            db.insert(paymentTableName, null, paymentValues);
        }
    }

    /**
     * Returns only active methods (stored 1). When none match, the result is null rather than an
     * empty list, so callers must check for null.
     */
    public List<PaymentMethod> getListPaymentMethod() {
        List<PaymentMethod> paymentMethods = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + paymentTableName + " WHERE " + paymentActiveColumn + " = 1";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            paymentMethods = new ArrayList<>();
            // moveToFirst already positioned the cursor, so the loop reads the current row before
            // advancing and stops once past the last row.
            while (!cursor.isAfterLast()) {
                PaymentMethod payment = new PaymentMethod();
                payment.setType(cursor.getString(cursor.getColumnIndex(paymentTypeColumn)));
                payment.setGateway(cursor.getString(cursor.getColumnIndex(paymentGatewayColumn)));
                // Set to true without reading the column, because the query keeps only rows whose
                // active value is 1.
                payment.setActive(true);
                paymentMethods.add(payment);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return paymentMethods;
    }

    /**
     * Returns the first payment row whose type matches, active or not, or null when none does. The
     * type is bound as a query argument; String.valueOf turns a null type into the text "null",
     * which is then looked up like any other type.
     */
    public PaymentMethod getPaymentMethods (String type) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + paymentTableName + " WHERE " + paymentTypeColumn + " =?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(type)});
        if (cursor.moveToFirst()) {
            PaymentMethod payment = new PaymentMethod();
            payment.setType(cursor.getString(cursor.getColumnIndex(paymentTypeColumn)));
            payment.setGateway(cursor.getString(cursor.getColumnIndex(paymentGatewayColumn)));
            // Active is rebuilt from the stored integer: any value above 0 counts as active, and 0
            // as inactive.
            payment.setActive(cursor.getInt(cursor.getColumnIndex(paymentActiveColumn)) > 0);
            cursor.close();
            return payment;
        }
        cursor.close();
        return null;
    }

    /**
     * Deletes every row of both tables but keeps their schemas; afterwards every getter returns
     * its default until addFleetInfo runs again.
     */
    public void clear() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(fleetTableName, "1", null);
        db.delete(paymentTableName, "1", null);
    }

    /**
     * Chooses which of the two public-key columns to read from the flag; null when there is no
     * fleet row.
     */
    public String getPublicKey(boolean isQUp) {
        String key = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + ((isQUp) ? publicKeyQUpColumn : publicKeyColumn) + " FROM " + fleetTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            key = cursor.getString(0);
        }
        cursor.close();
        return key;
    }
}
