/*
 * The three Wi-Fi outcomes WifiBroadcastListener reports, SSIDs already unquoted.
 */
package com.melmelio.core.snackbar;

public interface WifiEventListener {

    void onConnectionToAwoxAccessPoint(String SSID);

    void onConnectionToWifi(String SSID);

    void onWifiDisconnected();
}
