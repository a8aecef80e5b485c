/*
 * Stateless Wi-Fi helpers, each fetching its system service from the given context. They test for
 * a connected Wi-Fi, read the SSID and the IPv4 address, recognise a light's access point by its
 * name prefix, join a network by SSID and password, and bind or unbind the app's traffic to Wi-Fi.
 */
package com.melmelio.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

public class InternetUtils {

    /**
     * Every light opens its own access point under a name that starts with this prefix.
     */
    public static final String DEVICE_ACCESS_POINT_PREFIX = "SmartLight-";

    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives false rather than an exception, and a connected mobile or
        // Ethernet network also gives false.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The system gives an SSID between double quotes: "home" gives home; and, when it can't tell
     * the name, <unknown ssid>, which gives unknown ssid.
     */
    public static String removeQuote(String SSID) {
        // The length test keeps a single quote character from matching both startsWith and
        // endsWith, which would make substring(1, 0) throw. Null and every other name come back
        // unchanged.
        if (SSID != null && SSID.length() > 1 && (SSID.startsWith("\"") && SSID.endsWith("\"") || "<unknown ssid>".equals(SSID))) {
            return SSID.substring(1, SSID.length() - 1);
        }
        return SSID;
    }

    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return intToIp(wifiManager.getConnectionInfo().getIpAddress());
    }

    /**
     * The system keeps an IPv4 address in an int, lowest byte first.
     */
    public static String intToIp(int address) {
        // Each shift brings the next byte down and the mask keeps only that byte, so the int's
        // sign does not matter. For example, 0x0100A8C0 gives 192.168.0.1.
        return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + ((address >> 16) & 0xFF) + "." + ((address >> 24) & 0xFF);
    }

    public static boolean isAwoxDeviceAccessPoint(String SSID) {
        // A null SSID, as when no name is known, is never an access point.
        return SSID != null && SSID.startsWith(DEVICE_ACCESS_POINT_PREFIX);
    }

    /**
     * Adds the network to the system's configurations and asks the system to join it.
     */
    public static void connectOperatingSystemToWifiAccessPoint(String SSID, String password, WifiManager wifiManager) {
        WifiConfiguration configuration = new WifiConfiguration();
        // The system expects the SSID and a WPA key inside double quotes; a null or empty password
        // configures an open network instead.
        configuration.SSID = "\"" + SSID + "\"";
        if (password == null || password.isEmpty()) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            configuration.preSharedKey = "\"" + password + "\"";
        }
        int networkId = wifiManager.addNetwork(configuration);
        // The id from addNetwork is passed straight in; true asks the system to connect to this
        // network and disable the other configured ones.
        wifiManager.enableNetwork(networkId, true);
    }

    /**
     * Binds the app's traffic to the Wi-Fi network, even when that network has no internet (a
     * light's access point).
     */
    public static void stickToWifiConnexion(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Binds to the first network that has a Wi-Fi transport and stops; when there is none, the
        // binding is left unchanged.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                connectivityManager.bindProcessToNetwork(network);
                return;
            }
        }
    }

    public static void resetStickyWifiPreference(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null clears the binding that stickToWifiConnexion set, so traffic follows the system's
        // default network again.
        connectivityManager.bindProcessToNetwork(null);
    }
}
