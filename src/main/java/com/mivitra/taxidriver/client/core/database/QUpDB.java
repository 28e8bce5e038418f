/*
 * Open-helper base for these databases. Its read and write getters return the helper's database,
 * but if that handle is already closed they open a fresh handle on the same file path.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract class QUpDB extends SQLiteOpenHelper {
    QUpDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db =  super.getReadableDatabase();
        if (!db.isOpen())
            return SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        return db;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db =  super.getWritableDatabase();
        if (!db.isOpen())
            return SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        return db;
    }
}
