/*
 * Keeps the signed-in driver in a single row of user_info.db: userId and fleetId as columns for
 * direct lookups, and the whole UserInfo as Gson JSON. Every write funnels through addDriverInfo,
 * which overwrites all rows or inserts the first one, so the table holds at most one driver. The
 * update methods read the JSON, change one field and write it back. Most getters parse the whole
 * JSON and return null or false when the table is empty.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.mivitra.taxidriver.client.core.model.user.DriverInfo;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;

import java.util.HashMap;

/**
 * The signed-in driver in one row: ids as columns and the whole UserInfo as JSON, including the
 * password and device token the service signs in again with. No row means signed out.
 */
public class UserInfoDB extends QUpDB {
    private static final String databaseName = "user_info.db";
    private static final int databaseVersion = 1;
    private static UserInfoDB instance;

    private static final String tableName = "user_info";
    private final String userIdColumn = "userId";
    private final String fleetIdColumn = "fleetId";
    private final String infoColumn = "info";

    private final Gson gson = new Gson();

    private UserInfoDB(Context context) {
        super(context, databaseName, null, databaseVersion);
        instance = this;
    }

    /**
     * Synchronized lazy singleton over the application context.
     */
    public synchronized static UserInfoDB getInstance(Context context) {
        if (null == instance) {
            instance = new UserInfoDB(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + tableName + "(" + userIdColumn + " TEXT, " + fleetIdColumn + " TEXT, "
                + infoColumn + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the row, which signs the driver out.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    /**
     * Replaces the stored driver.
     */
    public void addDriverInfo(UserInfo userInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The id columns are taken from the object on every write, so they match the stored JSON.
        values.put(userIdColumn, userInfo.getUserId());
        values.put(fleetIdColumn, userInfo.getFleetId());
        values.put(infoColumn, gson.toJson(userInfo));
        // A null where clause updates every row, replacing whatever driver was stored; only an
        // empty table gets an insert.
        if (db.update(tableName, values, null, null) == 0) {
            db.insert(tableName, null, values);
        }
    }

    /**
     * Returns null when no driver is signed in.
     */
    public UserInfo getUserInfo() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + infoColumn + " FROM " + tableName, null);
        UserInfo userInfo = null;
        // Reads the first row. The JSON is parsed in full on every call, including by the helpers
        // below that need a single field.
        if (cursor.moveToFirst()) {
            userInfo = gson.fromJson(cursor.getString(0), UserInfo.class);
        }
        cursor.close();
        return userInfo;
    }

    public boolean isHaveUserData() {
        return getUserInfo() != null;
    }

    /**
     * null when signed out, because the map is then empty.
     */
    public String getUserId() {
        return getUserIdAndFleetId().get(userIdColumn);
    }

    /**
     * Keys "userId" and "fleetId"; their values are null when no driver is signed in.
     */
    public HashMap<String, String> getUserIdAndFleetId() {
        // Reads the two columns directly, without parsing the JSON.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + userIdColumn + ", " + fleetIdColumn + " FROM " + tableName, null);
        HashMap<String, String> ids = new HashMap<>();
        // With no row the map stays empty, so lookups give null rather than throwing.
        if (cursor.moveToFirst()) {
            ids.put(userIdColumn, cursor.getString(0));
            ids.put(fleetIdColumn, cursor.getString(1));
        }
        cursor.close();
        return ids;
    }

    public String getDeviceToken() {
        UserInfo userInfo = getUserInfo();
        return userInfo == null ? null : userInfo.getDeviceToken();
    }

    /**
     * The driver's phone as shown, e.g. "+1 415-555-0100".
     */
    public String getFullPhone() {
        UserInfo userInfo = getUserInfo();
        // null when signed out or when the stored info has no phone format.
        return userInfo == null || userInfo.getPhoneFormat() == null ? null : userInfo.getPhoneFormat().getFull();
    }

    public DriverInfo getDriverInfo() {
        UserInfo userInfo = getUserInfo();
        return userInfo == null ? null : userInfo.getDriverInfo();
    }

    public boolean isForceMeter() {
        UserInfo userInfo = getUserInfo();
        // false when signed out.
        return userInfo != null && userInfo.isForceMeter();
    }

    /**
     * Keeps a new push token for the next sign-in; nothing is stored while signed out.
     */
    public void updateToken(String token) {
        // Read, change and store again: the whole JSON is rewritten, and the id columns are
        // refreshed from it.
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            userInfo.setDeviceToken(token);
            addDriverInfo(userInfo);
        }
    }

    public void updateAvatar(String avatar) {
        // Same pattern as updateToken; nothing happens while signed out.
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            userInfo.setAvatar(avatar);
            addDriverInfo(userInfo);
        }
    }

    public void clear() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removing the row is the sign-out, after which isHaveUserData reports false.
        db.delete(tableName, "1", null);
    }
}
