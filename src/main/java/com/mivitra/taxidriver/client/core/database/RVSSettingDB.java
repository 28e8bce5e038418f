/*
 * Keeps a revision setting record in a local SQLite file with two tables: a user table holding
 * counters and a version string, and a fleet table whose rows are matched by fleet id plus vehicle
 * type. getInstance hands out one shared helper, since the constructor stores itself as the
 * instance. getRVSSetting reads the first user row and attaches every fleet row through
 * loadFleetRevisions, while addRVSSetting upserts both tables. The inbox counter is read and
 * stepped in place with SQL arithmetic, and clear empties both tables. Any schema version change
 * drops both tables and rebuilds them empty.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivitra.taxidriver.client.core.model.fleet.FleetRevision;
import com.mivitra.taxidriver.client.core.model.setting.RVSSetting;

import java.util.ArrayList;
import java.util.List;

public class RVSSettingDB extends QUpDB {
    // Database Version
    private static final int DATABASE_VERSION = 4;
    // Database Name
    private static final String DATABASE_NAME = "revision_setting.db";
    private static RVSSettingDB instance;

    /**
     * Synchronized so that concurrent first calls can't each build a helper; the constructor
     * assigns instance, so the object made on the first call is the one every later call returns,
     * and later Context arguments are ignored.
     */
    public synchronized static RVSSettingDB getInstance(Context context) {
        if (instance == null) {
            return new RVSSettingDB(context);
        }
        else
            return instance;
    }

    private static String fleetTable = "fleet_setting";
    private static String userTable = "user_setting";
    private String fleetIdColumn = "fleetId";
    private String vehicleTypeColumn = "vehicleType";
    private String fareFlatColumn = "fareFlat";
    private String fleetFareColumn = "fleetFare";
    private String fleetInfoColumn = "fleetInfo";
    private String fareLocationColumn = "fareLocation";
    private String fareNormalColumn = "fareNormal";
    /**
     * fleetId is TEXT and every other fleet column is INTEGER; the table declares no key, so a
     * fleetId plus vehicleType pair stays unique only through the update-then-insert path in
     * addRVSSetting.
     */
    private String createFleetTableString = "CREATE TABLE " + fleetTable +
            "(" + fleetIdColumn + " TEXT," +
            vehicleTypeColumn + " INTEGER," +
            fareFlatColumn + " INTEGER," +
            fleetFareColumn + " INTEGER," +
            fleetInfoColumn + " INTEGER," +
            fareLocationColumn + " INTEGER," +
            fareNormalColumn + " INTEGER)";
    private String userInfoColumn = "userInfo";
    private String operationColumn = "operation";
    private String versionColumn = "version";
    private String maskedPhoneNumberColumn = "maskedPhoneNumber";
    private String inboxColumn = "inbox";
    /**
     * Meant to hold a single row: there is no key, addRVSSetting updates all rows before
     * inserting, and the readers take only the first row.
     */
    private String createUserTableString = "CREATE TABLE " + userTable +
            "(" +
            userInfoColumn + " INTEGER," +
            operationColumn + " INTEGER," +
            maskedPhoneNumberColumn + " INTEGER," +
            versionColumn + " TEXT," +
            inboxColumn + " INTEGER)";

    private RVSSettingDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        instance = this;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createFleetTableString);
        db.execSQL(createUserTableString);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: both tables are dropped and recreated, so any version bump erases the
        // stored settings.
        db.execSQL("DROP TABLE IF EXISTS " + fleetTable);
        db.execSQL("DROP TABLE IF EXISTS " + userTable);
        onCreate(db);
    }

    /**
     * Returns null when the user table is empty, so callers must handle a missing setting; the
     * fleet list comes from a second query and is an empty list, not null, when there are no fleet
     * rows.
     */
    public RVSSetting getRVSSetting() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + userTable;
        Cursor cursor = db.rawQuery(selectQuery, null);
        RVSSetting rvsSetting = null;
        if (cursor.moveToFirst()) {
            rvsSetting = new RVSSetting();
            rvsSetting.setVersion(cursor.getString(cursor.getColumnIndex(versionColumn)));
            rvsSetting.setUserInfo(cursor.getInt(cursor.getColumnIndex(userInfoColumn)));
            rvsSetting.setInbox(cursor.getInt(cursor.getColumnIndex(inboxColumn)));
            rvsSetting.setOperation(cursor.getInt(cursor.getColumnIndex(operationColumn)));
            rvsSetting.setMaskedPhoneNumber(cursor.getInt(cursor.getColumnIndex(maskedPhoneNumberColumn)));
            rvsSetting.setFleetInfo(loadFleetRevisions());
        }
        cursor.close();
        return rvsSetting;
    }

    /**
     * Reads only the inbox column of the first user row and falls back to 0 when the table is
     * empty.
     */
    public int getInboxNumber() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + inboxColumn + " FROM " + userTable;
        Cursor cursor = db.rawQuery(selectQuery, null);
        int inbox = 0;
        if (cursor.moveToFirst()) {
            inbox = cursor.getInt(cursor.getColumnIndex(inboxColumn));
        }
        cursor.close();
        return inbox;
    }

    /**
     * Both branches change every user row in one SQL statement, so the count is adjusted inside
     * the database rather than read, changed and written back; with no user row nothing changes
     * and getInboxNumber keeps returning 0.
     */
    public void updateInboxNumber(boolean increase) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (increase)
            db.execSQL("UPDATE " + userTable + " SET " + inboxColumn + " = " + inboxColumn + "+1");
        else
            db.execSQL("UPDATE " + userTable + " SET " + inboxColumn + " = " + inboxColumn + "-1 WHERE " + inboxColumn + ">>0");
    }

    /**
     * Update with no where clause rewrites every user row, and an insert happens only when none
     * existed, which keeps the table at one row from an empty start. The version column gets the
     * fixed literal below, not a value from rvsSetting. getFleetInfo must not return null, or the
     * loop throws a NullPointerException after the user row is already written.
     */
    public void addRVSSetting(RVSSetting rvsSetting) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(userInfoColumn, rvsSetting.getUserInfo());
        values.put(inboxColumn, rvsSetting.getInbox());
        values.put(operationColumn, rvsSetting.getOperation());
        values.put(versionColumn, "4.6.1007");
        values.put(maskedPhoneNumberColumn, rvsSetting.getMaskedPhoneNumber());
        int updated = db.update(userTable, values, null, null);
        if (updated == 0) {
            db.insert(userTable, null, values);
        }

        List<FleetRevision> fleetRevisions = rvsSetting.getFleetInfo();
        for (FleetRevision fleetRevision : fleetRevisions) {
            values = new ContentValues();
            values.put(fleetIdColumn, fleetRevision.getFleetId());
            values.put(fleetFareColumn, fleetRevision.getFleetFare());
            values.put(fleetInfoColumn, fleetRevision.getFleetInfo());
            values.put(fareNormalColumn, fleetRevision.getFareNormal());
            values.put(vehicleTypeColumn, fleetRevision.getVehicleType());
            values.put(fareFlatColumn, fleetRevision.getFareFlat());
            values.put(fareLocationColumn, fleetRevision.getFareLocation());
            // Each fleet is matched by fleetId and vehicleType. Existing rows are updated and
            // unknown pairs are inserted. Rows for fleets missing from the list stay in place.
            updated = db.update(fleetTable, values, fleetIdColumn + "=? AND " + vehicleTypeColumn + "=?",
                    new String[]{String.valueOf(fleetRevision.getFleetId()),
                            String.valueOf(fleetRevision.getVehicleType())});
            if (updated == 0) {
                db.insert(fleetTable, null, values);
            }
        }

        // Closes the connection; the next getReadableDatabase or getWritableDatabase call on the
        // helper reopens it.
        db.close();
    }

    // Get fleet revision info from database.
    private List<FleetRevision> loadFleetRevisions() {
        List<FleetRevision> fleetRevisions;
        fleetRevisions = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + fleetTable;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                FleetRevision fleetRevision = new FleetRevision();
                fleetRevision.setFleetId(cursor.getString(cursor.getColumnIndex(fleetIdColumn)));
                fleetRevision.setFareFlat(cursor.getInt(cursor.getColumnIndex(fareFlatColumn)));
                fleetRevision.setFareLocation(cursor.getInt(cursor.getColumnIndex(fareLocationColumn)));
                fleetRevision.setFareNormal(cursor.getInt(cursor.getColumnIndex(fareNormalColumn)));
                fleetRevision.setFleetFare(cursor.getInt(cursor.getColumnIndex(fleetFareColumn)));
                fleetRevision.setFleetInfo(cursor.getInt(cursor.getColumnIndex(fleetInfoColumn)));
                fleetRevision.setVehicleType(cursor.getInt(cursor.getColumnIndex(vehicleTypeColumn)));
                fleetRevisions.add(fleetRevision);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return fleetRevisions;
    }

    // Save fleet revision info.
    public void addFleetRevision(List<FleetRevision> fleetRevisions) {
        SQLiteDatabase db = this.getWritableDatabase();
        for(FleetRevision fleetRevision:fleetRevisions) {
            ContentValues values = new ContentValues();
            values.put(fleetIdColumn, fleetRevision.getFleetId());
            values.put(fareFlatColumn, fleetRevision.getFareFlat());
            values.put(fareLocationColumn, fleetRevision.getFareLocation());
            values.put(fareNormalColumn, fleetRevision.getFareNormal());
            values.put(fleetInfoColumn, fleetRevision.getFleetInfo());
            values.put(fleetFareColumn, fleetRevision.getFleetFare());
            values.put(vehicleTypeColumn, fleetRevision.getVehicleType());
            db.insert(fleetTable, null, values);
        }
        db.close();
    }

    /**
     * A where clause of "1" matches every row, so both tables are emptied but kept; the connection
     * is left open here.
     */
    public void clear() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(fleetTable, "1", null);
        db.delete(userTable, "1", null);
    }
}
