/*
 * A test application that grants permissions and resets Parse before the application's normal
 * start-up.
 */
package com.melmelio.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.parse.ParseTestAccess;

/** Robolectric's application for the tests: Parse initialised anew for each test. */
public class TestSingletonApplication extends SingletonApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Must come before super.onCreate, so that start-up begins from a cleared Parse state.
        ParseTestAccess.destroy();
        super.onCreate();
    }
}
