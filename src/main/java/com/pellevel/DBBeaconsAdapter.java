/*
 * Wraps a SQLite database that holds one beacons table, one row per beacon, keyed by the caller's
 * own id. open must be called before any other method, because all of them use the db field it
 * sets. close releases the helper's connection. addBeacon and updateBeacon share the column
 * mapping in values; insert also adds the explicit _id. disableAllBeacons clears the enabled flag
 * on every row at once.
 */
package com.pellevel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local table of the app's beacons.
 */
public class DBBeaconsAdapter {

    private static final String DATABASE_NAME = "beacons.db";
    /**
     * Raising this makes onUpgrade drop and recreate the table, which loses every stored beacon.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "beacons";

    private final DatabaseHelper helper;
    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // enabled is an INTEGER column, and the boolean put into ContentValues is stored as 1
            // or 0; distance is kept as text.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER,"
                    + " uuid TEXT, major INTEGER, minor INTEGER, longitude REAL, latitude REAL,"
                    + " message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    public DBBeaconsAdapter(Context context) {
        helper = new DatabaseHelper(context);
    }

    public DBBeaconsAdapter open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public void disableAllBeacons() {
        ContentValues values = new ContentValues();
        // There is no where clause, so every row gets enabled 0; the rows themselves stay.
        values.put("enabled", false);
        db.update(TABLE, values, null, null);
    }

    public Cursor getAllBeacons() {
        return db.query(TABLE, null, null, null, null, null, null);
    }

    public long addBeacon(int id, boolean enabled, String uuid, int major, int minor,
                          double longitude, double latitude, String message,
                          String redirect_url, String distance, int timeout) {
        ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message,
                redirect_url, distance, timeout);
        values.put("_id", id);
        // insert returns the new row id, which is id here, or -1 when the insert fails, for
        // instance on an id that is already present.
        return db.insert(TABLE, null, values);
    }

    public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor,
                            double longitude, double latitude, String message,
                            String redirect_url, String distance, int timeout) {
        // Returns the number of rows changed: 0 when no beacon has this id, since update does not
        // insert.
        return db.update(TABLE, values(enabled, uuid, major, minor, longitude, latitude, message,
                redirect_url, distance, timeout), "_id = ?", new String[]{String.valueOf(id)});
    }

    private static ContentValues values(boolean enabled, String uuid, int major, int minor,
                                        double longitude, double latitude, String message,
                                        String redirect_url, String distance, int timeout) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        values.put("uuid", uuid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("message", message);
        values.put("redirect_url", redirect_url);
        values.put("distance", distance);
        values.put("timeout", timeout);
        return values;
    }
}
