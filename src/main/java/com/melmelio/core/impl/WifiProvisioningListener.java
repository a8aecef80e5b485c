/*
 * Callbacks that ESPTouchFinder calls from its worker thread as a setup progresses, so an
 * implementation that touches views has to move the work to the main thread itself.
 */
package com.melmelio.core.impl;

/**
 * What ESPTouchFinder reports of a Wi-Fi setup. The calls come from its background thread.
 */
public interface WifiProvisioningListener {

    void discoveryStarted();

    /**
     * ESPTouchFinder passes a null errorMsg with DISCOVERY_SUCCESS and the failure text with
     * DISCOVERY_FAILURE.
     */
    void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS status, String errorMsg);

    /**
     * currentStep is a key of ESPTouchFinder.getProvisioningStepLabelMap().
     */
    void onCurrentStepUpdate(int currentStep);

    void initRescueMode(String deviceName, String deviceId);

    void onDeviceReachable();

    void onStopScanningWifiAPS();

    void onWifiProvisioningError(String errorMessage);

    /**
     * The light joined the Wi-Fi of that SSID; message is what it said of itself.
     */
    void onConnectionToWifiNetwork(String SSID, String message);

    /**
     * The light asks for the IP address and netmask of the target Wi-Fi: answer with
     * ESPTouchFinder.sendWifiNetworkInfos.
     */
    void onWifiNetworkInfosRequested();

    void onWifiListUpdated();
}
