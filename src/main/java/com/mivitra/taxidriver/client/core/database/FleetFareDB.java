/*
 * Stores the fleet's fare settings (surcharges, tips, rush-hour values and a cancellation policy)
 * in one row of fleet_fare.db. addFleetFare writes that row by updating it, or inserting it when
 * the table is empty. getFleetFare rebuilds a FleetFare and its CancellationPolicy from the row,
 * and clear empties the table. A change of databaseVersion drops and recreates the table, so
 * stored fares are lost and getFleetFare returns null until the next addFleetFare.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivitra.taxidriver.client.core.model.fleet.FleetFare;
import com.mivitra.taxidriver.client.core.model.setting.CancellationPolicy;

public class FleetFareDB extends QUpDB {
    private static FleetFareDB instance;

    private static String tableName = "fleet_fare";

    private static final String databaseName = "fleet_fare.db";
    private static final int databaseVersion = 2;

    private String airportSurchargeColumn = "airportSurcharge";
    private String heavyTrafficSurchargeColumn = "heavyTrafficSurcharge";
    private String tipsColumn = "tips";
    private String rushHourColumn = "rushHour";
    private String rushHourSurchargeColumn = "rushHourSurcharge";
    private String cpValueColumn = "cp_value";
    private String cpTimeColumn = "cp_time";
    private String cpDurationColumn = "cp_duration";

    /**
     * Unlike DeviceDB this is a complete statement, built from the column fields so the names stay
     * in step with the readers and writers.
     */
    private String createTableSql = "CREATE TABLE "+ tableName +"("+ airportSurchargeColumn +" INTEGER,"+ heavyTrafficSurchargeColumn +" INTEGER,"+ tipsColumn +" FLOAT,"+ rushHourColumn +" INTEGER,"+ rushHourSurchargeColumn +" INTEGER,"+ cpValueColumn +" DOUBLE,"+ cpTimeColumn +" INTEGER,"+ cpDurationColumn +" INTEGER)";

    /**
     * Creates the helper on first use; the private constructor stores itself in instance so later
     * calls reuse it.
     */
    public static synchronized FleetFareDB getInstance(Context context) {
        if (instance == null){
            return new FleetFareDB(context);
        }
        return instance;
    }

    private FleetFareDB(Context context) {
        super(context, databaseName, null, databaseVersion);
        instance = this;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data is carried over; the fare row is rebuilt when addFleetFare is next called.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    public FleetFare getFleetFare(){
        SQLiteDatabase database = this.getReadableDatabase();

        FleetFare fleetFare = null;
        Cursor cursor = database.rawQuery("SELECT * FROM " + tableName,null);

        // Returns null when the table is empty. Otherwise each value is looked up by column name,
        // so the column order in createTableSql does not matter.
        if (cursor.moveToFirst()){
            fleetFare = new FleetFare();

            fleetFare.setRushHour(cursor.getInt(cursor.getColumnIndex(rushHourColumn)));
            fleetFare.setAirportSurcharge(cursor.getInt(cursor.getColumnIndex(airportSurchargeColumn)));
            fleetFare.setTips(cursor.getFloat(cursor.getColumnIndex(tipsColumn)));
            fleetFare.setHeavyTrafficSurcharge(cursor.getInt(cursor.getColumnIndex(heavyTrafficSurchargeColumn)));
            fleetFare.setRushHourSurcharge(cursor.getInt(cursor.getColumnIndex(rushHourSurchargeColumn)));

            // The policy is always created, even when all three stored values are zero.
            CancellationPolicy cancellationPolicy = new CancellationPolicy(cursor.getDouble(
                    cursor.getColumnIndex(cpValueColumn)),
                    cursor.getInt(cursor.getColumnIndex(cpTimeColumn)),
                    cursor.getInt(cursor.getColumnIndex(cpDurationColumn))
            );
            fleetFare.setCancellationPolicy(cancellationPolicy);

        }

        cursor.close();
        return fleetFare;
    }

    public void addFleetFare(FleetFare fleetFare){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put(rushHourColumn, fleetFare.getRushHour());
        value.put(airportSurchargeColumn, fleetFare.getAirportSurcharge());
        value.put(tipsColumn, fleetFare.getTips());
        value.put(heavyTrafficSurchargeColumn, fleetFare.getHeavyTrafficSurcharge());
        value.put(rushHourSurchargeColumn, fleetFare.getRushHourSurcharge());
        if (fleetFare.getCancellationPolicy() != null){
            value.put(cpValueColumn, fleetFare.getCancellationPolicy().getValue());
            value.put(cpTimeColumn, fleetFare.getCancellationPolicy().getTimes());
            value.put(cpDurationColumn, fleetFare.getCancellationPolicy().getDuration());
        }else{
            value.put(cpValueColumn, 0.0);
            value.put(cpTimeColumn, 0);
            value.put(cpDurationColumn, 0);
        }

        // With no where clause the update rewrites every row; the insert runs only on an empty
        // table, which keeps the table to one row.
        int result = db.update(tableName, value, null, null);

        if (result == 0) {
            db.insert(tableName, null, value);
        }

        db.close();
    }

    public void clear(){
        SQLiteDatabase db = this.getWritableDatabase();
        // The where clause "1" is always true, so every row is deleted.
        db.delete(tableName,"1",null);
    }
}
