/*
 * Stores one JSON string per phone model in the single table of auto_config.db and reads it back
 * into StructConfigParameters with Gson. getInstance hands out one shared instance built on the
 * application context. addConfigParameter updates the model's row or inserts one, and
 * geConfigParameters reads it back.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import IDTech.MSR.XMLManager.StructConfigParameters;

/**
 * The card reader's audio profile found by auto config, as JSON per phone model, so a model needs
 * auto config only once. Kept across sign-outs.
 */
public class AutoConfigDB extends QUpDB {
    private static final String databaseName = "auto_config.db";
    private static final int databaseVersion = 1;
    private static AutoConfigDB instance;

    private static final String tableName = "config";
    private final String modelColumn = "model";
    private final String parametersColumn = "parameters";

    private final Gson gson = new Gson();

    private AutoConfigDB(Context context) {
        super(context, databaseName, null, databaseVersion);
        instance = this;
    }

    /**
     * Synchronized so two threads cannot each build an instance. The application context keeps the
     * singleton from holding on to a short-lived Activity.
     */
    public synchronized static AutoConfigDB getInstance(Context context) {
        if (null == instance) {
            instance = new AutoConfigDB(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + tableName + "(" + modelColumn + " TEXT, " + parametersColumn + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table, so every stored profile is lost and each model has to
        // be configured again.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    /**
     * Returns null when no profile is stored for the model.
     */
    public StructConfigParameters geConfigParameters(String model) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + parametersColumn + " FROM " + tableName + " WHERE " + modelColumn + " = ?",
                new String[]{model});
        StructConfigParameters parameters = null;
        // Only the first matching row is read. addConfigParameter keeps at most one row per model,
        // since the table has no key of its own.
        if (cursor.moveToFirst()) {
            parameters = gson.fromJson(cursor.getString(0), StructConfigParameters.class);
        }
        cursor.close();
        return parameters;
    }

    public void addConfigParameter(String model, StructConfigParameters parameters) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(modelColumn, model);
        values.put(parametersColumn, gson.toJson(parameters));
        // update returns the number of rows it changed; 0 means the model is new, so the row is
        // inserted instead.
        if (db.update(tableName, values, modelColumn + " = ?", new String[]{model}) == 0) {
            db.insert(tableName, null, values);
        }
    }
}
