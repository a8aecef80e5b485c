/*
 * Holds one lazily created DeviceScanner whose GatewayScanner records whether the cloud link is
 * up.
 */
package com.melmelio.core;

/**
 * Keeps the state of the links the app watches, among them the gateway's link to the cloud.
 */
public class DeviceScanner {

    private static DeviceScanner sInstance;
    private final GatewayScanner mGatewayScanner = new GatewayScanner();

    public static DeviceScanner getInstance() {
        if (sInstance == null) sInstance = new DeviceScanner();
        return sInstance;
    }

    public GatewayScanner getGatewareScanner() {
        return mGatewayScanner;
    }

    public static class GatewayScanner {

        /**
         * Starts true. Nothing in this class sets it back to true once setL4HCloudDisconnected
         * clears it.
         */
        public boolean l4hCloudConnected = true;

        /**
         * Records that the cloud link is down (the phone lost its Wi-Fi).
         */
        public void setL4HCloudDisconnected() {
            l4hCloudConnected = false;
        }
    }
}
