/*
 * Sorts each broadcast it receives into one of three Wi-Fi events for a single listener: joined a
 * light's access point, joined another Wi-Fi, or no Wi-Fi. getInstance returns one shared object,
 * so the code that registers it and the code that sets the listener act on the same receiver, and
 * the last setListener wins.
 */
package com.melmelio.core.snackbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.melmelio.core.util.InternetUtils;

/**
 * Tells its listener, on each connectivity change, whether the phone joined a light's own access
 * point, another Wi-Fi, or lost Wi-Fi.
 */
public class WifiBroadcastListener extends BroadcastReceiver {

    private static WifiBroadcastListener sInstance;
    private WifiEventListener mListener;

    public static WifiBroadcastListener getInstance() {
        if (sInstance == null) sInstance = new WifiBroadcastListener();
        return sInstance;
    }

    public void setListener(WifiEventListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a listener the broadcast is dropped, not queued.
        if (mListener == null) return;
        if (InternetUtils.isWifiAvailable(context)) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The quotes are stripped before the prefix test, because the raw name starts with a
            // quote.
            String SSID = InternetUtils.removeQuote(wifiManager.getConnectionInfo().getSSID());
            if (InternetUtils.isAwoxDeviceAccessPoint(SSID)) {
                mListener.onConnectionToAwoxAccessPoint(SSID);
            } else {
                mListener.onConnectionToWifi(SSID);
            }
        } else {
            mListener.onWifiDisconnected();
        }
    }
}
