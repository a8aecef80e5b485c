/*
 * Each callback gets the controller that raised it. Reads and writes also carry an identifier and
 * its values; all of these are ignored here.
 */
package com.melmelio.smart.control;

import com.melmelio.core.DeviceController;

/**
 * A DeviceListener that ignores every event: extend it and override the ones you need.
 */
public class SimpleDeviceListener implements DeviceController.DeviceListener {

    @Override
    public void onConnected(DeviceController controller) {
    }

    @Override
    public void onRead(DeviceController controller, String identifier, Object... values) {
    }

    @Override
    public void onWrite(DeviceController controller, String identifier, Object... values) {
    }
}
