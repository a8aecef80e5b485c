/*
 * Hands out at most one DeviceController per device uuid, creating it from the database the first
 * time that uuid is asked for. Saving and listing devices pass straight through to DatabaseHelper.
 * The single instance lives on SingletonApplication and is created on the first getInstance call.
 */
package com.melmelio.core;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the devices that Wi-Fi setup found, and hands out one controller per device.
 */
public class DeviceManager {

    private final HashMap<String, DeviceController> mControllers = new HashMap<>();
    private boolean mWifiDeviceSetupRunning;

    public static DeviceManager getInstance() {
        SingletonApplication application = SingletonApplication.INSTANCE;
        // Created on the first call and stored on the application object, so later calls return
        // the same manager for the life of the process.
        if (application.deviceManager == null) application.deviceManager = new DeviceManager();
        return application.deviceManager;
    }

    public void setWifiDeviceSetupRunning(boolean running) {
        mWifiDeviceSetupRunning = running;
    }

    public void saveDevice(Device device) {
        DatabaseHelper.getInstance(SingletonApplication.INSTANCE).saveDevice(device);
    }

    public ArrayList<Device> getDevices() {
        return DatabaseHelper.getInstance(SingletonApplication.INSTANCE).getDevices();
    }

    /**
     * The controller of the kept device of that uuid, connecting to it on first use; null when no
     * such device is kept.
     */
    public synchronized DeviceController getController(String uuid) {
        // synchronized so two callers asking for the same uuid cannot both create a controller and
        // open two connections.
        DeviceController controller = mControllers.get(uuid);
        if (controller == null) {
            // Scans every stored device, since nothing here looks one up by uuid. An unknown uuid
            // leaves controller null and caches nothing, so the next call scans again.
            for (Device device : getDevices()) {
                if (device.uuid.equals(uuid)) {
                    controller = new DeviceController(device);
                    mControllers.put(uuid, controller);
                }
            }
        }
        return controller;
    }
}
