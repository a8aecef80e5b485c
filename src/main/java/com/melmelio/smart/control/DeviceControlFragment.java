/*
 * Base for device screens. arguments packs device uuids into the bundle given to setArguments.
 * getControllers reads them back, in the same order, and looks up one controller per uuid from the
 * DeviceManager singleton.
 */
package com.melmelio.smart.control;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;

import java.util.ArrayList;

/**
 * A fragment that controls the devices whose uuids its arguments hold.
 */
public class DeviceControlFragment extends Fragment {

    public static final String ARGUMENT_DEVICE_UUIDS = "device_uuids";

    public static Bundle arguments(String... deviceUUIDs) {
        Bundle arguments = new Bundle();
        ArrayList<String> uuids = new ArrayList<>();
        for (String uuid : deviceUUIDs) uuids.add(uuid);
        arguments.putStringArrayList(ARGUMENT_DEVICE_UUIDS, uuids);
        return arguments;
    }

    public ArrayList<DeviceController> getControllers() {
        ArrayList<DeviceController> controllers = new ArrayList<>();
        // The arguments must hold the list that arguments built, or the loop meets a null list.
        // Duplicate uuids give one entry each.
        for (String uuid : getArguments().getStringArrayList(ARGUMENT_DEVICE_UUIDS)) {
            controllers.add(DeviceManager.getInstance().getController(uuid));
        }
        return controllers;
    }
}
