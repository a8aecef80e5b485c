/*
 * Stores kept devices in one SQLite table keyed by uuid, writing each device as a row and reading
 * them all back as Device objects sorted by name. The properties list is joined into a
 * comma-separated string on save and split again with Device.parseProperties on load. One helper
 * is kept per application, on SingletonApplication.
 */
package com.melmelio.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;

import java.util.ArrayList;

/**
 * The local database: one table of the devices that Wi-Fi setup kept.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_DEVICES = "devices";

    private DatabaseHelper(Context context) {
        // Version 1: onCreate builds the table the first time smart_control.db is opened.
        super(context, "smart_control.db", null, 1);
    }

    public static DatabaseHelper getInstance(Context context) {
        // The cast assumes the app's Application class is SingletonApplication; any other type
        // throws ClassCastException here.
        SingletonApplication application = (SingletonApplication) context.getApplicationContext();
        if (application.databaseHelper == null) application.databaseHelper = new DatabaseHelper(application);
        return application.databaseHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uuid is the primary key, which lets saveDevice replace the row with the same uuid
        // instead of adding a second row.
        db.execSQL("CREATE TABLE " + TABLE_DEVICES + " (uuid TEXT PRIMARY KEY, name TEXT, address TEXT, properties TEXT, fixed_white_temperature INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts the device, or replaces the record of the same uuid.
     */
    public void saveDevice(Device device) {
        ContentValues values = new ContentValues();
        values.put("uuid", device.uuid);
        values.put("name", device.name);
        values.put("address", device.address);
        // Joined with commas, so a property that itself contains a comma comes back split in two.
        // An empty list is stored as an empty string, which parseProperties turns back into an
        // empty list.
        values.put("properties", TextUtils.join(",", device.properties));
        // -1, meaning no fixed temperature, is stored as is.
        values.put("fixed_white_temperature", device.fixedWhiteTemperature);
        getWritableDatabase().insertWithOnConflict(TABLE_DEVICES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<Device> getDevices() {
        ArrayList<Device> devices = new ArrayList<>();
        // Reads every column of every row, ordered by name.
        Cursor cursor = getReadableDatabase().query(TABLE_DEVICES, null, null, null, null, null, "name");
        try {
            while (cursor.moveToNext()) {
                String properties = cursor.getString(cursor.getColumnIndexOrThrow("properties"));
                devices.add(new Device(cursor.getString(cursor.getColumnIndexOrThrow("uuid")),
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("address")),
                        Device.parseProperties(properties),
                        cursor.getInt(cursor.getColumnIndexOrThrow("fixed_white_temperature"))));
            }
        } finally {
            // Closed in finally so the cursor is released even when a column lookup throws.
            cursor.close();
        }
        return devices;
    }
}
