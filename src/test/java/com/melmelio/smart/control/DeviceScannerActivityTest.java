/*
 * Checks that the launcher lists the lights that Wi-Fi setup kept and that tapping a light opens
 * its schedules. Each test first provisions lights with WifiProvisioningTest.setUp in discovery
 * mode and waits for success. It then builds a fresh DeviceScannerActivity and reads its screen or
 * taps its lists.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.melmelio.smart.control.lights.ScheduleDialogFragment;
import com.melmelio.smart.control.lights.SchedulesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The app's start. Its first test prints the launcher's screen (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class DeviceScannerActivityTest extends StandIns {

    @Test
    public void listsTheLightsThatWifiSetupKeptAndAddsOne() throws Exception {
        String[] names = {"Desk", "Lamp"};
        for (int i = 0; i < names.length; i++) {
            // Each light gets its own control port, 28721 and 28722, and is closed once kept, so
            // the list below comes from the kept devices and not from lights that are running.
            AutoCloseable light = startLight("uuid-" + i, names[i], 28721 + i);
            final WifiDiscoveryActivity setup = WifiProvisioningTest.setUp(new Intent(), R.id.discovery_mode, "wifi-pass");
            waitFor(() -> setup.successOccured);
            light.close();
        }
        DeviceScannerActivity activity = Robolectric.buildActivity(DeviceScannerActivity.class).setup().get();
        String screen = screen(activity.getWindow().getDecorView());
        System.out.println("== the launcher shows:\n" + screen);
        // The screen text is read depth first: the title, then the add-device item, then Desk and
        // Lamp.
        assertEquals(activity.getString(R.string.app_name) + "\n" + activity.getString(R.string.add_device) + "\nDesk\nLamp\n", screen);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_device));
        // The add item launches Wi-Fi setup; Robolectric records the start instead of running it.
        assertEquals(WifiDiscoveryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLightOpensItsSchedulesAndARowItsDialog() throws Exception {
        // Left running; StandIns closes it after the test.
        startLight("uuid-1", "Desk", 28731);
        final WifiDiscoveryActivity setup = WifiProvisioningTest.setUp(new Intent(), R.id.discovery_mode, "wifi-pass");
        waitFor(() -> setup.successOccured);
        DeviceScannerActivity activity = Robolectric.buildActivity(DeviceScannerActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.device_list)).performItemClick(null, 0, 0);
        // Runs the work the tap posted before the fragment is looked up.
        idle();
        SchedulesFragment schedules = (SchedulesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("uuid-1", schedules.getControllers().get(0).getDevice().uuid);
        ListView rows = schedules.getView().findViewById(R.id.schedule_list);
        // Row 1 is the dawn simulator, because rows follow SCHEDULE_TYPE order, and it reads off.
        assertEquals(activity.getString(R.string.schedule_row, activity.getString(R.string.dawn_simulator), activity.getString(R.string.off)), rows.getItemAtPosition(1));

        rows.performItemClick(null, 1, 0);
        idle();
        // The dialog is shown through the schedules fragment's child manager, so it is found there
        // and not in the activity's manager.
        ScheduleDialogFragment dialog = (ScheduleDialogFragment) schedules.getChildFragmentManager().getFragments().get(0);
        assertEquals(ScheduleDialogFragment.SCHEDULE_TYPE.DAWN_SIMULATOR, dialog.mType);
        assertEquals(schedules.getControllers().get(0), dialog.mDeviceController);
    }
}
