/*
 * Stores the driver's current operating state in a local SQLite database with three tables: an
 * operation table holding status, like counters, vehicle, shift, queue, position and time fields;
 * a plate table; and a vehicle-type table of per-type string flags. Writers to the operation table
 * update every row and insert only when none was updated, so that table holds at most one row, and
 * readers use its first row. addVehicleType clears the stored vehicle type when the new type list
 * no longer contains it. getPlateNumber checks that type list and the booking store set up in
 * getInstance before it returns the stored plate.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.PlateNumber;
import com.mivitra.taxidriver.client.core.model.setting.Shift;
import com.mivitra.taxidriver.client.core.model.setting.Vehicle;
import com.mivitra.taxidriver.client.core.model.setting.VehicleType;

import java.util.ArrayList;
import java.util.List;

public class OperationDB extends QUpDB {
    /**
     * Passed to the open helper, so raising it runs onUpgrade on existing installs; every upgrade
     * branch there expects a target of 18, so any other target takes the drop-and-recreate path.
     */
    private static final int databaseVersion = 18;
    private static final String databaseName = "operation.db";
    /**
     * Singleton holder; the constructor is private, so getInstance is the only way to get an
     * OperationDB.
     */
    private static OperationDB instance;

    /**
     * Set inside getInstance before the first OperationDB is created, so getPlateNumber can call
     * getBooking on it without a null check.
     */
    private static BookDB bookDB;
    private static String operationTable = "operation";
    private static String vehiclePlateTable = "vehicle_plate";
    private static String vehicleTable = "vehicle";

    private OperationDB(Context context) {
        super(context, databaseName, null, databaseVersion);
        instance = this;
    }

    /**
     * Synchronized so two threads calling at the same time cannot build two helpers on the same
     * file; both the booking store and this helper are created lazily on the first call.
     */
    public synchronized static OperationDB getInstance(Context context) {
        if (bookDB == null) {
            bookDB = BookDB.getInstance(context);
        }
        if (null == instance) {
            instance = new OperationDB(context);
        }
        return instance;
    }

    /**
     * Holds the SystemClock.elapsedRealtime reading taken when addTime runs, next to the time
     * value it was given.
     */
    private String timeUpdateDuration = "time_update_duration";
    private String timezoneColumn = "TIME_ZONE";
    private String statusColumn = "STATUS";
    private String likedColumn = "LIKED";
    private String disLikedColumn = "DISLIKED";
    private String positionColumn = "position";
    private String timeColumn = "time";
    private String queueIdColumn = "queueId";
    private String joinedQueueColumn = "joined_queue";

    private String vehicleTypeColumn = "V_TYPE";
    private String vehicleIdColumn = "V_VEHICLE_ID";
    private String vehicleNumberColumn = "V_VEHICLE_NUMBER";
    private String plateNumberColumn = "V_PLATE_NUMBER";
    private String hwMeterColumn = "V_HW_METER";

    private String shiftIdColumn = "s_shiftId";
    private String shiftNameColumn = "s_name";
    private String shiftFullColumn = "s_full";
    private String monColumn = "s_Mon";
    private String tueColumn = "s_Tue";
    private String wedColumn = "s_Wed";
    private String thuColumn = "s_Thu";
    private String friColumn  = "s_Fri";
    private String satColumn = "s_Sat";
    private String sunColumn = "s_Sun";
    /**
     * The operation table has no key; the single row comes from the update-then-insert pattern in
     * the add methods. The V_VEHICLE_NUMBER column is last because the upgrade from 13 appends it
     * with ALTER TABLE.
     */
    private String createOperationTableSql = "CREATE TABLE " + operationTable + "("
            + timezoneColumn + " TEXT," + statusColumn + " INTEGER," + likedColumn + " INTEGER,"
            + disLikedColumn + " INTEGER,"
            + vehicleTypeColumn + " TEXT,"
            + vehicleIdColumn + " TEXT,"
            + plateNumberColumn + " TEXT,"
            + hwMeterColumn + " TEXT, "
            + shiftIdColumn + " TEXT,"
            + shiftNameColumn + " TEXT,"
            + shiftFullColumn + " INTEGER," + monColumn + " TEXT,"
            + tueColumn + " TEXT," + wedColumn + " TEXT," + thuColumn + " TEXT,"
            + friColumn + " TEXT," + satColumn + " TEXT," + sunColumn + " TEXT,"
            + queueIdColumn + " TEXT," + joinedQueueColumn + " TEXT," + positionColumn + " TEXT,"
            + timeColumn + " LONG," + timeUpdateDuration + " LONG," + vehicleNumberColumn + " TEXT)";

    private String plateIdColumn = "vp_id";
    private String platePlateNumberColumn = "vp_plate_number";
    private String plateTypeColumn = "vp_type";
    private String plateVehicleNumberColumn = "VP_VEHICLE_NUMBER";
    /**
     * Plate list with no key; addPlateNumbers deletes and rewrites the whole table on each call.
     */
    private String createVehiclePlateTableSql =  "CREATE TABLE " + vehiclePlateTable + "("
            + plateIdColumn + " TEXT, "
            + platePlateNumberColumn + " TEXT, "
            + plateTypeColumn + " TEXT,"
            + plateVehicleNumberColumn + " TEXT)";

    private String typeColumn = "ty";
    private String  hideDesRvColumn = "hideDesRV";
    private String  hideDesOdColumn = "hideDesOD";
    private String carHailingColumn = "carHailing";
    private String etaBeforeAcceptColumn = "etaBeforeAccept";
    private String etaAfterAcceptColumn = "etaAfterAccept";

    /**
     * One row per vehicle type code. Each flag is stored as the string "true" or "false", and
     * readers compare it with "true", so NULL or any other text reads as false.
     */
    private String createVehicleTableSql = "CREATE TABLE " + vehicleTable + "("
            + typeColumn + " TEXT, "
            + hideDesRvColumn + " TEXT, "
            + carHailingColumn + " TEXT, "
            + etaBeforeAcceptColumn + " TEXT, "
            + etaAfterAcceptColumn + " TEXT, "
            +  hideDesOdColumn + " TEXT)";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All three tables are created together, and the drop-and-recreate upgrade path calls this
        // again to rebuild them.
        db.execSQL(createOperationTableSql);
        db.execSQL(createVehiclePlateTableSql);
        db.execSQL(createVehicleTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each branch adds only the columns that are missing for that starting version. For
        // example, from 16 it adds carHailing and the two eta columns to the vehicle table, and
        // from 13 it also adds the vehicle-number and HW meter columns. Any other pair, such as 15
        // to 18, drops all three tables and loses the stored state.
        if (oldVersion == 17 && newVersion == 18) {
            db.execSQL("ALTER TABLE " + vehicleTable + " ADD COLUMN " + etaBeforeAcceptColumn + " TEXT");
            db.execSQL("ALTER TABLE " + vehicleTable + " ADD COLUMN " + etaAfterAcceptColumn + " TEXT");
        } else if (oldVersion == 16 && newVersion == 18) {
            db.execSQL("ALTER TABLE " + vehicleTable + " ADD COLUMN " + carHailingColumn + " TEXT");
            db.execSQL("ALTER TABLE " + vehicleTable + " ADD COLUMN " + etaBeforeAcceptColumn + " TEXT");
            db.execSQL("ALTER TABLE " + vehicleTable + " ADD COLUMN " + etaAfterAcceptColumn + " TEXT");
        } else if (oldVersion == 14 && newVersion == 18) {
            db.execSQL("ALTER TABLE " + operationTable + " ADD COLUMN " + hwMeterColumn + " TEXT");
            db.execSQL("ALTER TABLE " + vehicleTable + " ADD COLUMN " + carHailingColumn + " TEXT");
            db.execSQL("ALTER TABLE " + vehicleTable + " ADD COLUMN " + etaBeforeAcceptColumn + " TEXT");
            db.execSQL("ALTER TABLE " + vehicleTable + " ADD COLUMN " + etaAfterAcceptColumn + " TEXT");
        } else if (oldVersion == 13 && newVersion == 18) {
            db.execSQL("ALTER TABLE " + operationTable + " ADD COLUMN " + vehicleNumberColumn + " TEXT");
            db.execSQL("ALTER TABLE " + vehiclePlateTable + " ADD COLUMN " + plateVehicleNumberColumn + " TEXT");
            db.execSQL("ALTER TABLE " + operationTable + " ADD COLUMN " + hwMeterColumn + " TEXT");
            db.execSQL("ALTER TABLE " + vehicleTable + " ADD COLUMN " + carHailingColumn + " TEXT");
            db.execSQL("ALTER TABLE " + vehicleTable + " ADD COLUMN " + etaBeforeAcceptColumn + " TEXT");
            db.execSQL("ALTER TABLE " + vehicleTable + " ADD COLUMN " + etaAfterAcceptColumn + " TEXT");
        } else {
            // Tables are dropped before onCreate runs because CREATE TABLE without IF NOT EXISTS
            // fails when a table is already there.
            db.execSQL("DROP TABLE IF EXISTS " + operationTable);
            db.execSQL("DROP TABLE IF EXISTS " + vehiclePlateTable);
            db.execSQL("DROP TABLE IF EXISTS " + vehicleTable);
            this.onCreate(db);
        }
    }

    /**
     * Reads only timezone, like, dislike and status from the first operation row. Returns null
     * when the table is empty, so callers must check.
     */
    public Operation getOperation() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT * FROM " + operationTable;
        Cursor cursor = db.rawQuery(sql, null);
        Operation operation = null;
        if (cursor.moveToFirst()) {
            operation = new Operation();
            operation.setTimezone(cursor.getString(cursor.getColumnIndex(timezoneColumn)));
            operation.setLiked(cursor.getInt(cursor.getColumnIndex(likedColumn)));
            operation.setDisLiked(cursor.getInt(cursor.getColumnIndex(disLikedColumn)));
            operation.setStatus(cursor.getInt(cursor.getColumnIndex(statusColumn)));
            operation.setStatus(cursor.getInt(cursor.getColumnIndex(statusColumn)));
        }
        cursor.close();
        return operation;
    }

    public int getStatusDriver() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT " + statusColumn + " FROM " + operationTable;
        Cursor cursor = db.rawQuery(sql, null);
        int status = Operation.BOOK_OFF; // default status when no row is stored
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndex(statusColumn));
            cursor.close();
            return status;
        }
        cursor.close();
        return status;
    }

    /**
     * Update only: with no operation row yet, nothing is written and the status stays at the
     * default of getStatusDriver.
     */
    public void updateStatusDriver(int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(statusColumn, status);
        db.update(operationTable, values, null, null);
    }

    /**
     * Returns null rather than an empty list when the plate table has no rows. Otherwise it walks
     * the rows in cursor order and builds one PlateNumber per row.
     */
    public List<PlateNumber> getPlateNumbers() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + vehiclePlateTable;
        Cursor cursor = db.rawQuery(selectQuery, null);
        List<PlateNumber> plateNumbers = null;
        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            plateNumbers = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                PlateNumber plateNumber = new PlateNumber();
                plateNumber.set_id(cursor.getString(cursor.getColumnIndex(plateIdColumn)));
                plateNumber.setPlateNumber(cursor.getString(cursor.getColumnIndex(platePlateNumberColumn)));
                plateNumber.setType(cursor.getString(cursor.getColumnIndex(plateTypeColumn)));
                plateNumber.setVhcId(cursor.getString(cursor.getColumnIndex(plateVehicleNumberColumn)));
                plateNumbers.add(plateNumber);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return plateNumbers;
    }

    /**
     * Replaces the whole plate list. The where clause "1" matches every row. The list must not be
     * null because the for-each loop dereferences it.
     */
    public void addPlateNumbers(List<PlateNumber> list) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(vehiclePlateTable, "1", null);
        for(PlateNumber plateNumber:list)
        {
            ContentValues values = new ContentValues();
            values.put(plateIdColumn, plateNumber.get_id());
            values.put(platePlateNumberColumn, plateNumber.getPlateNumber());
            // A plate with no type is stored as an empty string instead of NULL; otherwise only
            // the type's name is kept.
            if (plateNumber.getType() != null) {
                values.put(plateTypeColumn, plateNumber.getType().getName());
            } else {
                values.put(plateTypeColumn, "");
            }
            values.put(plateVehicleNumberColumn, plateNumber.getVhcId());
            db.insert(vehiclePlateTable, null, values);
        }
    }

    /**
     * Replaces the vehicle-type table with the given list; a null or empty list leaves the table
     * empty. It then checks the type stored in the operation row against the new list.
     */
    public void addVehicleType(List<VehicleType> list) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(vehicleTable, "1", null);
        if (list != null && !list.isEmpty()) {
            for (VehicleType vehicleType : list) {
                ContentValues values = new ContentValues();
                values.put(typeColumn, vehicleType.getTy());
                values.put(hideDesRvColumn, vehicleType.isHideDesRV() ? "true" : "false");
                values.put(carHailingColumn, vehicleType.isCh() ? "true" : "false");
                values.put(hideDesOdColumn, vehicleType.isHideDesOD() ? "true" : "false");
                values.put(etaBeforeAcceptColumn, vehicleType.isEb() ? "true" : "false");
                values.put(etaAfterAcceptColumn, vehicleType.isEa() ? "true" : "false");
                db.insert(vehicleTable, null, values);
            }
        }
        // Example: the operation row holds V_TYPE "X" and the new list has no "X". The lookup
        // below finds no row, so V_TYPE is set to "" and getPlateNumber then returns null.
        String sql = "SELECT " + vehicleTypeColumn + " FROM " + operationTable;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            String vType =  cursor.getString(0);
            // An empty or NULL stored type is left as it is, so only a real type that has become
            // unknown gets cleared.
            if (!TextUtils.isEmpty(vType)) {
                String query = "select * from " + vehicleTable + " where " + typeColumn + "= ?";
                Cursor typeCursor = db.rawQuery(query, new String[]{vType});
                if (!typeCursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put(vehicleTypeColumn, "");
                    db.update(operationTable, values, null, null);
                }
                typeCursor.close();
            }
        }
    }

    /**
     * Looks up the hideDesRV flag for the given type code. It is false when the type has no row or
     * the value is not exactly "true".
     */
    public boolean isHideDesRV(String vType) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select " + hideDesRvColumn + " from " + vehicleTable + " where " + typeColumn + "= ?";
        Cursor cursor = db.rawQuery(query, new String[] { vType });
        boolean hideDesRV = false;
        if (cursor.moveToFirst()) {
            if ("true".equals(cursor.getString(0))) {
                hideDesRV = true;
            }
        }
        cursor.close();
        return hideDesRV;
    }

    /**
     * Same lookup as isHideDesRV, for the etaAfterAccept flag of the given type.
     */
    public boolean isEa(String vType) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select " + etaAfterAcceptColumn + " from " + vehicleTable + " where " + typeColumn + "= ?";
        Cursor cursor = db.rawQuery(query, new String[] { vType });
        boolean etaAfterAccept = false;
        if (cursor.moveToFirst()) {
            if ("true".equals(cursor.getString(0))) {
                etaAfterAccept = true;
            }
        }
        cursor.close();
        return etaAfterAccept;
    }

    /**
     * Same lookup, for the etaBeforeAccept flag; an unknown type gives false.
     */
    public boolean isEb(String vType) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select " + etaBeforeAcceptColumn + " from " + vehicleTable + " where " + typeColumn + "= ?";
        Cursor cursor = db.rawQuery(query, new String[] { vType });
        boolean etaBeforeAccept = false;
        if (cursor.moveToFirst()) {
            if ("true".equals(cursor.getString(0))) {
                etaBeforeAccept = true;
            }
        }
        cursor.close();
        return etaBeforeAccept;
    }

    /**
     * Same lookup, for the hideDesOD flag; an unknown type gives false.
     */
    public boolean isHideDesOD(String vType) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select " + hideDesOdColumn + " from " + vehicleTable + " where " + typeColumn + "= ?";
        Cursor cursor = db.rawQuery(query, new String[] { vType });
        boolean hideDesOD = false;
        if (cursor.moveToFirst()) {
            if ("true".equals(cursor.getString(0))) {
                hideDesOD = true;
            }
        }
        cursor.close();
        return hideDesOD;
    }

	/**
	 * Update only, like updateStatusDriver: without an operation row the plate number is not
	 * saved.
	 */
	public void updatePlateNumber(String plateNumber){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(plateNumberColumn, plateNumber);
		db.update(operationTable, values, null, null);
	}

    /**
     * Increments inside SQL, so nothing is read into Java first. In SQL, NULL + 1 stays NULL, so
     * counting only works after addOperation has written a value to the column.
     */
    public void updateLike(boolean like) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (like) {
            db.execSQL("UPDATE " + operationTable + " SET " + likedColumn + " = " + likedColumn + " +1 ");
        } else {
            db.execSQL("UPDATE " + operationTable + " SET " + disLikedColumn + " = " + disLikedColumn + " +1 ");
        }
    }

	/**
	 * Rebuilds the vehicle from the operation row's vehicle columns; HW metered is true only when
	 * the stored string is exactly "true". Returns null when there is no row.
	 */
	public Vehicle getVehicle(){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "SELECT * FROM " + operationTable;
		Cursor cursor = db.rawQuery(sql, null);
        Vehicle vehicle = null;
        if (cursor.moveToFirst()) {
            vehicle = new Vehicle();
            vehicle.setVehicleId(cursor.getString(cursor.getColumnIndex(vehicleIdColumn)));
            vehicle.setType(cursor.getString(cursor.getColumnIndex(vehicleTypeColumn)));
            vehicle.setPlateNumber(cursor.getString(cursor.getColumnIndex(plateNumberColumn)));
            vehicle.setVhcId(cursor.getString(cursor.getColumnIndex(vehicleNumberColumn)));
            vehicle.setHwMetered("true".equals(cursor.getString(cursor.getColumnIndex(hwMeterColumn))));
        }
		cursor.close();
		return vehicle;
	}

	/**
	 * Two steps: read the stored vehicle type, then look up its carHailing flag in the vehicle
	 * table. With no operation row or a NULL type it returns false without the second query.
	 */
	public boolean getCarHailing(){
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT " + vehicleTypeColumn + " FROM " + operationTable;
        Cursor cursor = db.rawQuery(sql, null);
        String vType = null;
        if (cursor.moveToFirst()) {
            vType = cursor.getString(0);
        }
        if (vType == null) {
            return false;
        }
        String query = "select " + carHailingColumn + " from " + vehicleTable + " where " + typeColumn + "= ?";
        Cursor carHailingCursor = db.rawQuery(query, new String[] { vType });
        boolean carHailing = false;
        if (carHailingCursor.moveToFirst()) {
            if ("true".equals(carHailingCursor.getString(0))) {
                carHailing = true;
            }
        }
        carHailingCursor.close();
        return carHailing;
    }

	/**
	 * Returns the stored plate only when the stored vehicle type is non-empty and either still
	 * exists in the vehicle table or a booking is present in the booking store. Example: type "X"
	 * was pruned from the list, but getBooking returns a booking, so the plate is still returned.
	 * An empty type, such as after addVehicleType cleared it, always gives null.
	 */
	public String getPlateNumber() {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "SELECT " + plateNumberColumn + "," + vehicleTypeColumn + " FROM " + operationTable;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			String plateNumber = cursor.getString(0);
			String vType = cursor.getString(1);
			if (!TextUtils.isEmpty(vType)) {
                boolean keepPlate = false;
                String query = "select * from " + vehicleTable + " where " + typeColumn + "= ?";
                Cursor typeCursor = db.rawQuery(query, new String[]{vType});
                if (typeCursor.moveToFirst()) {
                    keepPlate = true;
                }
                // The booking check runs only when the type lookup failed, so the booking store is
                // not queried in the common case.
                if (!keepPlate && bookDB.getBooking() != null) {
                    keepPlate = true;
                }
                typeCursor.close();
                if (keepPlate) {
                    return plateNumber;
                } else {
                    return null;
                }
            }
		}
		cursor.close();
		return null;
	}

	/**
	 * Returns the raw stored type, which can be "" after addVehicleType has cleared an unknown
	 * type, or null when there is no row.
	 */
	public String getVehicleType(){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "SELECT " + vehicleTypeColumn + " FROM " + operationTable;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			String vhcType = cursor.getString(0);
			cursor.close();
			return vhcType;
		}
		cursor.close();
		return null;
	}

    /**
     * Reads the shift id, name, full flag and per-day strings from the first operation row;
     * returns null when the table is empty.
     */
    public Shift getShift(){
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT * FROM " + operationTable;
        Cursor cursor = db.rawQuery(sql, null);
        Shift shift = null;
        if (cursor.moveToFirst()) {
            shift = new Shift();
            shift.setShiftId(cursor.getString(cursor.getColumnIndex(shiftIdColumn)));
            shift.setName(cursor.getString(cursor.getColumnIndex(shiftNameColumn)));
            shift.setFull(cursor.getInt(cursor.getColumnIndex(shiftFullColumn)));
            shift.setMon(cursor.getString(cursor.getColumnIndex(monColumn)));
            shift.setTue(cursor.getString(cursor.getColumnIndex(tueColumn)));
            shift.setWed(cursor.getString(cursor.getColumnIndex(wedColumn)));
            shift.setThu(cursor.getString(cursor.getColumnIndex(thuColumn)));
            shift.setFri(cursor.getString(cursor.getColumnIndex(friColumn)));
            shift.setSat(cursor.getString(cursor.getColumnIndex(satColumn)));
            shift.setSun(cursor.getString(cursor.getColumnIndex(sunColumn)));
        }
        cursor.close();
        return shift;
    }

	/**
	 * Writes status, counters, vehicle and shift into the single operation row. Both getVehicle
	 * and getShift on the operation must be non-null, because their fields are read without
	 * checks.
	 */
	public void addOperation(Operation operation) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
        values.put(disLikedColumn, operation.getDisLiked());
        values.put(timezoneColumn, operation.getTimezone());
        values.put(likedColumn, operation.getLiked());
        values.put(statusColumn, operation.getStatus());
		values = putVehicleValues(operation.getVehicle(), values);
        values.put(shiftIdColumn, operation.getShift().getShiftId());
        values.put(shiftNameColumn, operation.getShift().getName());
        values.put(shiftFullColumn, operation.getShift().isFull() ? 1 : 0);
        values.put(monColumn, operation.getShift().getMon());
        values.put(tueColumn, operation.getShift().getTue());
        values.put(wedColumn, operation.getShift().getWed());
        values.put(thuColumn, operation.getShift().getThu());
        values.put(friColumn, operation.getShift().getFri());
        values.put(satColumn, operation.getShift().getSat());
        values.put(sunColumn, operation.getShift().getSun());
		// The update has no where clause, so it rewrites every row; an insert happens only when no
		// row existed, which keeps the table at one row.
		int number = db.update(operationTable, values, null, null);
		if(number == 0){
			db.insert(operationTable, null, values);
		}
	}

    /**
     * Writes only the vehicle columns. If this creates the row, every other column starts as NULL
     * until another writer fills it.
     */
    public void addVehicle(Vehicle vehicle) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = putVehicleValues(vehicle, new ContentValues());
        int number = db.update(operationTable, values, null, null);
        if(number == 0){
            db.insert(operationTable, null, values);
        }
    }

    /**
     * Adds the vehicle columns to the given values and returns that same object. The HW meter flag
     * is stored as "true" or "false" to match the readers.
     */
    @NonNull
    private ContentValues putVehicleValues(Vehicle vehicle, ContentValues values) {
        values.put(vehicleIdColumn, vehicle.getVehicleId());
        values.put(vehicleTypeColumn, vehicle.getType());
        values.put(plateNumberColumn, vehicle.getPlateNumber());
        values.put(vehicleNumberColumn, vehicle.getVhcId());
        values.put(hwMeterColumn, vehicle.isHwMetered() ? "true" : "false");
        return values;
    }

    /**
     * Upsert of the queue id alone, using the same update-then-insert rule as addOperation.
     */
    public void addQueueId(String queueId){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(queueIdColumn, queueId);
        int number = db.update(operationTable, values, null, null);
        if(number == 0){
            db.insert(operationTable, null, values);
        }
    }

    /**
     * Returns the stored queue id, or null when there is no row or the column was never written.
     */
    public String getQueueId(){
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT " + queueIdColumn + " FROM " + operationTable;
        Cursor cursor = db.rawQuery(sql, null);
        String queueId = null;
        if (cursor.moveToFirst()) {
            queueId = cursor.getString(0);
            cursor.close();
            return queueId;
        }
        cursor.close();
        return queueId;
    }

    /**
     * True only when the joined_queue column holds exactly "true". No row or NULL reads as not
     * joined.
     */
    public boolean isJoinedQueue(){
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT " + joinedQueueColumn + " FROM " + operationTable;
        Cursor cursor = db.rawQuery(sql, null);
        boolean joined = false;
        if (cursor.moveToFirst()) {
            if ("true".equals(cursor.getString(0))) {
                joined = true;
            }
        }
        cursor.close();
        return joined;
    }

    /**
     * Reads the same HW meter string that putVehicleValues writes and getVehicle parses, using the
     * same "true" comparison.
     */
    public boolean isVehicleHw(){
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT " + hwMeterColumn + " FROM " + operationTable;
        Cursor cursor = db.rawQuery(sql, null);
        boolean isVehicleHw = false;
        if (cursor.moveToFirst()) {
            if ("true".equals(cursor.getString(0))) {
                isVehicleHw = true;
            }
        }
        cursor.close();
        return isVehicleHw;
    }

    /**
     * Update only: if no operation row exists yet, the joined state is not stored and
     * isJoinedQueue keeps returning false.
     */
    public void setJoinQueue(boolean isJoin){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(joinedQueueColumn, isJoin ? "true" : "false");
        db.update(operationTable, values, null, null);
    }

    /**
     * Saves the given time together with elapsedRealtime, the milliseconds since boot, so getTime
     * can return their difference. The elapsed counter starts again after a reboot.
     */
    public void addTime(long time){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(timeColumn, time);
        values.put(timeUpdateDuration, SystemClock.elapsedRealtime());
        int number = db.update(operationTable, values, null, null);
        if(number == 0){
            db.insert(operationTable, null, values);
        }
    }

    /**
     * Returns elapsed-at-save minus the saved time, or 0 when the saved time is 0 or less, or when
     * there is no row. Example: time 1,000 saved when elapsedRealtime was 5,000 gives 4,000.
     */
    public long getTime(){
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT " + timeColumn + "," + timeUpdateDuration + " FROM " + operationTable;
        Cursor cursor = db.rawQuery(sql, null);
        long timeGet  = 0;
        if (cursor.moveToFirst()) {
            long timeSave = cursor.getLong(0);
            if (timeSave > 0) {
                long timeUpdate = cursor.getLong(1);
                timeGet = timeUpdate - cursor.getLong(0);
            }
            cursor.close();
            return timeGet;
        }
        cursor.close();
        return timeGet;
    }

    /**
     * Overwrites both values directly with no insert. getTime then returns duration minus time,
     * for example 9,000 - 2,000 = 7,000.
     */
    public void updateDuration(long time, long duration){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(timeColumn, time);
        values.put(timeUpdateDuration, duration);
        db.update(operationTable, values, null, null);
    }

    /**
     * Upsert of the position string, with the same single-row rule as the other add methods.
     */
    public void addPosition(String position){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(positionColumn, position);
        int number = db.update(operationTable, values, null, null);
        if(number == 0){
            db.insert(operationTable, null, values);
        }
    }

    /**
     * Returns the stored position text, or null when there is no row.
     */
    public String getPosition(){
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT " + positionColumn + " FROM " + operationTable;
        Cursor cursor = db.rawQuery(sql, null);
        String pos = null;
        if (cursor.moveToFirst()) {
            pos = cursor.getString(0);
            cursor.close();
            return pos;
        }
        cursor.close();
        return pos;
    }

	/**
	 * Empties the operation and plate tables but keeps the vehicle-type table. Afterwards the
	 * update-only setters do nothing until an upsert recreates the row.
	 */
	public void clear(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(operationTable, "1", null);
        db.delete(vehiclePlateTable, "1", null);
	}

    /**
     * Writes position, queue id and joined flag in one statement, so the three values change
     * together. Unlike setJoinQueue, it creates the row when none exists.
     */
    public void updateOperation(boolean isJoin, String queueId, String position) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(positionColumn, position);
        values.put(queueIdColumn, queueId);
        values.put(joinedQueueColumn, isJoin ? "true" : "false");
        int number = db.update(operationTable, values, null, null);
        if(number == 0){
            db.insert(operationTable, null, values);
        }
    }
}
