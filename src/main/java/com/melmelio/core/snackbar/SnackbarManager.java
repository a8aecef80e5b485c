/*
 * Builds an indefinite snackbar that asks for the fine location permission or for the GPS
 * provider, and registers a receiver that reports GPS changes to a listener. setParent must come
 * first, because the context, the snackbar's anchor and the receiver's registration all come from
 * that view. show and hide act only on the snackbar from the latest init call. The receiver is
 * registered on the application context and handed to the listener, which must unregister it.
 */
package com.melmelio.core.snackbar;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.melmelio.core.R;

/**
 * Shows, under a parent view, the request for what the activity misses: the location permission
 * or the location service.
 */
public class SnackbarManager {

    private View mParent;
    /**
     * Null before any init, and after an init that found both the permission and GPS present; show
     * and hide check for that.
     */
    private Snackbar mSnackbar;

    public void setParent(View parent) {
        mParent = parent;
    }

    /**
     * Prepares a snackbar with that message when the fine location permission or the GPS
     * provider is missing, in place of the one prepared before, and tells the listener of every
     * change of the location providers.
     */
    public void initOptionalPermissionAndServiceLocation(int message, final LocationServiceListener listener) {
        final Context context = mParent.getContext();
        final LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        final boolean permissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Dismisses the previous snackbar before replacing it, so a second init never leaves an
        // old one on screen that show and hide can no longer reach.
        hide();
        mSnackbar = null;
        if (!permissionGranted || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mSnackbar = Snackbar.make(mParent, message, Snackbar.LENGTH_INDEFINITE).setAction(R.string.enable, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // permissionGranted is captured at init time. With the permission already
                    // granted, only GPS is missing, so the tap opens location settings. Otherwise
                    // the tap asks for the permission, and that needs the parent's context to be
                    // an Activity.
                    if (permissionGranted) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } else {
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                    }
                }
            });
        }
        BroadcastReceiver locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onLocationServiceStateUpdated(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            }
        };
        context.getApplicationContext().registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        listener.setLocationReceiver(locationReceiver);
    }

    public void show() {
        if (mSnackbar != null) mSnackbar.show();
    }

    public void hide() {
        if (mSnackbar != null) mSnackbar.dismiss();
    }
}
