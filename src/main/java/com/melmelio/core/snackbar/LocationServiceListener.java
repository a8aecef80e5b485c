/*
 * Callback for the receiver that SnackbarManager registers: each providers-changed broadcast
 * reports whether GPS is enabled.
 */
package com.melmelio.core.snackbar;

import android.content.BroadcastReceiver;

public interface LocationServiceListener {

    void onLocationServiceStateUpdated(boolean isLocationServiceActive);

    /**
     * Hands over the receiver of location-provider changes, for the listener to unregister it.
     */
    void setLocationReceiver(BroadcastReceiver locationReceiver);
}
