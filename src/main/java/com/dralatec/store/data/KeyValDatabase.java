/*
 * Owns one SQLite table of text keys and text values in the store.kv.db file, opened for writing
 * as soon as an instance is built. Every read and write is synchronized on the instance, so calls
 * arriving from many threads run one at a time. KeyValueStorage wraps it, and StorageManager
 * builds a single instance.
 */
package com.dralatec.store.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * The store's SQLite key/value table.
 */
public class KeyValDatabase {

    public KeyValDatabase(Context context) {
        // Schema version 1: onCreate runs only when the file doesn't exist yet, so editing the
        // CREATE statement doesn't alter a table that is already there.
        mDatabase = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_KEY + " TEXT PRIMARY KEY, "
                        + COLUMN_VAL + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public synchronized void setKeyVal(String key, String val) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_VAL, val);
        // CONFLICT_REPLACE turns the insert into an upsert: a second call with the same key
        // replaces the row instead of failing on the primary key.
        mDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized String getKeyVal(String key) {
        Cursor cursor = mDatabase.query(TABLE, new String[]{COLUMN_VAL}, COLUMN_KEY + " = ?",
                new String[]{key}, null, null, null);
        try {
            // An absent key gives null, and so does a row whose val is NULL, so callers can't tell
            // the two apart.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @param pattern a key in which "*" matches any run of characters.
     * @return every key that matches, mapped to its value.
     */
    public synchronized HashMap<String, String> getQueryVals(String pattern) {
        HashMap<String, String> result = new HashMap<String, String>();
        Cursor cursor = mDatabase.query(TABLE, new String[]{COLUMN_KEY, COLUMN_VAL},
                COLUMN_KEY + " GLOB ?", new String[]{pattern}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public synchronized void deleteKeyVal(String key) {
        mDatabase.delete(TABLE, COLUMN_KEY + " = ?", new String[]{key});
    }

    /**
     * @return the key of the stored economy (the store's metadata) JSON.
     */
    public static String keyMetaStoreInfo() {
        // StoreInfo.initializeFromDB reads the economy from this key.
        return "meta.storeinfo";
    }

    private static final String DATABASE_NAME = "store.kv.db";
    private static final String TABLE = "kv_store";
    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_VAL = "val";

    private final SQLiteDatabase mDatabase;
}
