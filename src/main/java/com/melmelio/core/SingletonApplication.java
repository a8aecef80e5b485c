/*
 * Android application class that publishes itself in INSTANCE when the process starts and sets up
 * Parse from three string resources. Other classes keep their single instances on its public
 * fields.
 */
package com.melmelio.core;

import android.app.Application;

import com.melmelio.core.db.DatabaseHelper;
import com.parse.Parse;

/**
 * The application, which holds the app-wide instances (the device manager, the database) and
 * connects Parse to the server of settings.xml.
 */
public class SingletonApplication extends Application {

    public static SingletonApplication INSTANCE;

    public DeviceManager deviceManager;
    public DatabaseHelper databaseHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else here runs, because DeviceManager.getInstance and ESPTouchFinder
        // read INSTANCE and would otherwise find it null.
        INSTANCE = this;
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
