/*
 * Keeps the last ads list in banner.db as plain url, action and text rows. addBanners empties the
 * table and writes the new list, getBanners rebuilds Banner objects in insertion order, and clear
 * empties the table. getInstance returns the one shared instance.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivitra.taxidriver.client.core.model.AdsBanner;
import com.mivitra.taxidriver.client.core.model.Banner;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen ads last received, in the server's order.
 */
public class BannerDB extends QUpDB {
    private static final String databaseName = "banner.db";
    private static final int databaseVersion = 1;
    private static BannerDB instance;

    private static final String tableName = "banner";
    private final String urlColumn = "url";
    private final String actionColumn = "action";
    private final String txtActionColumn = "txtAction";

    private BannerDB(Context context) {
        super(context, databaseName, null, databaseVersion);
        instance = this;
    }

    /**
     * Synchronized so only one instance is ever built; the application context avoids holding on
     * to an Activity.
     */
    public synchronized static BannerDB getInstance(Context context) {
        if (null == instance) {
            instance = new BannerDB(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + tableName + "(" + urlColumn + " TEXT, " + actionColumn + " TEXT, "
                + txtActionColumn + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards the stored banners along with the table.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    /**
     * Replaces the stored banners.
     */
    public void addBanners(AdsBanner adsBanner) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The where clause "1" is true for every row, so the old list is removed before the new
        // one is written. A null list from getBanners() throws here, after this delete has already
        // run.
        db.delete(tableName, "1", null);
        for (Banner banner : adsBanner.getBanners()) {
            ContentValues values = new ContentValues();
            values.put(urlColumn, banner.getUrl());
            values.put(actionColumn, banner.getAction());
            values.put(txtActionColumn, banner.getTxtAction());
            db.insert(tableName, null, values);
        }
    }

    public List<Banner> getBanners() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + urlColumn + ", " + actionColumn + ", " + txtActionColumn
                + " FROM " + tableName + " ORDER BY rowid", null);
        List<Banner> banners = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Columns are read by position and follow the SELECT order: url, action, txtAction.
            banners.add(new Banner(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        return banners;
    }

    public void clear() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, "1", null);
    }
}
