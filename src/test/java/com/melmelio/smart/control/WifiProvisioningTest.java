/*
 * Runs whole Wi-Fi setups against lights started by startLight: discovery mode, access point mode,
 * a refusal, repeated setups and reprovisioning. setUp and choose drive the screens, and waitFor
 * polls the status text or the state of the threads named "wifi-setup", which tells when a setup
 * waits for the network infos. The tests then check what the light received, through its public
 * fields, and what DeviceManager kept.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WifiProvisioningTest extends StandIns {

    /** Opens Wi-Fi setup, picks the mode and sends that password; returns the activity. */
    static WifiDiscoveryActivity setUp(Intent intent, int mode, String password) {
        // setup() runs the activity up to resumed, and the idle lets its first screen settle
        // before the mode is clicked.
        WifiDiscoveryActivity activity = Robolectric.buildActivity(WifiDiscoveryActivity.class, intent).setup().get();
        idle();
        choose(activity, mode, password);
        return activity;
    }

    /** Picks the mode and sends that password. */
    private static void choose(WifiDiscoveryActivity activity, int mode, String password) {
        activity.findViewById(mode).performClick();
        // Access point mode shows its instructions first and needs the extra continue click to
        // reach the password.
        if (mode == R.id.access_point_mode) activity.findViewById(R.id.access_point_continue).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.next).performClick();
        idle();
    }

    private static Callable<Boolean> shows(final WifiDiscoveryActivity activity, final int text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView status = (TextView) activity.findViewById(R.id.status);
                // Returns false, not an error, while the status view doesn't exist yet, so waitFor
                // keeps polling.
                return status != null && status.getText().toString().equals(activity.getString(text));
            }
        };
    }

    private static String message(WifiDiscoveryActivity activity) {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    /** The threads of the setups that run. */
    private static List<Thread> setups() {
        List<Thread> setups = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by name only, so setups left over from earlier tests count too unless
            // excluded, as aBurstOfAccessPointBroadcastsRunsOneSetup does.
            if (thread.getName().equals("wifi-setup")) setups.add(thread);
        }
        return setups;
    }

    /** The light asked for the network infos, and setup waits for them. */
    private static boolean waitsForTheNetworkInfos() {
        for (Thread thread : setups()) {
            // Only WAITING counts; a thread in a timed wait or one that is running does not.
            if (thread.getState() == Thread.State.WAITING) return true;
        }
        return false;
    }

    private static List<String> keptUUIDs() {
        List<String> uuids = new ArrayList<>();
        // Each entry is "uuid name", so a list renders as [uuid-1 Desk].
        for (Device device : DeviceManager.getInstance().getDevices()) uuids.add(device.uuid + " " + device.name);
        return uuids;
    }

    @Test
    public void discoveryModeSendsTheCredentialsAndKeepsTheLight() throws Exception {
        AutoCloseable light = startLight("uuid-1", "Desk", 28701);
        WifiDiscoveryActivity activity = setUp(new Intent(), R.id.discovery_mode, "wifi-pass");
        waitFor(shows(activity, R.string.discovery_success));

        Properties request = field(light, "lastRequest");
        assertEquals("Home", request.getProperty("ssid"));
        assertEquals("wifi-pass", request.getProperty("password"));
        assertEquals("127.0.0.1", request.getProperty("phone_ip"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), request.getProperty("user_id"));
        // The light receives the signed-in user's id and session token from Parse.
        assertEquals(ParseUser.getCurrentUser().getSessionToken(), request.getProperty("token"));
        assertEquals("awox-1", request.getProperty("cloud_id"));
        assertEquals("false", request.getProperty("reprovision"));
        assertEquals("Device discovered on WIFI network = Home", ShadowToast.getTextOfLatestToast());
        assertEquals("[uuid-1 Desk]", keptUUIDs().toString());
        // The kept address joins the loopback address with the light's control port, 28701.
        assertEquals("127.0.0.1:28701", DeviceManager.getInstance().getDevices().get(0).address);
    }

    @Test
    public void discoveryModeWithNoLightFailsAndOffersRetryAndCancelStopsIt() throws Exception {
        // No light is started, so no device answers and the failure status comes up.
        WifiDiscoveryActivity activity = setUp(new Intent(), R.id.discovery_mode, "wifi-pass");
        waitFor(shows(activity, R.string.discovery_failure));
        assertEquals(activity.getString(R.string.no_device_answered), message(activity));
        // Retry goes back to the mode choice rather than straight into a new attempt.
        activity.findViewById(R.id.retry).performClick();
        idle();
        assertTrue(activity.wifiDiscoveryFragment.isVisible());

        activity.findViewById(R.id.discovery_mode).performClick();
        idle();
        activity.findViewById(R.id.next).performClick();
        idle();
        activity.findViewById(R.id.cancel).performClick();
        // Wall-clock time passes before the looper runs; afterwards the screen is back on the
        // modes and no error has been flagged.
        Thread.sleep(3500);
        idle();
        assertTrue(activity.wifiDiscoveryFragment.isVisible());
        assertFalse(activity.errorOccured);
    }

    @Test
    public void accessPointModeProvisionsTheLightAndGoesBackToTheTargetWifi() throws Exception {
        AutoCloseable light = startLight("uuid-2", "Lamp", 28702);
        WifiDiscoveryActivity activity = setUp(new Intent(), R.id.access_point_mode, "wifi-pass");
        // The phone is still on Home, so the screen waits for it to join the light's access point.
        assertTrue(activity.accessPointConnectionFragment.isVisible());

        joinWifi("SmartLight-42");
        assertTrue(activity.resultsAccessPointFragment.isVisible());
        // the light asks for the network infos: the app joins the target Wi-Fi to send them
        waitFor(WifiProvisioningTest::waitsForTheNetworkInfos);
        joinWifi("Home");
        // done on the light's side: the app leaves its access point for the target Wi-Fi
        waitFor(() -> !activity.isPreProvisioningAwoxAccessPoint);
        // Runs the UI work posted once the setup ended, before the message is read.
        idle();

        assertEquals(activity.getString(R.string.provisioning_step_joined), message(activity));
        assertEquals("SmartLight-42", ((Properties) field(light, "lastRequest")).getProperty("access_point_ssid"));
        assertEquals("127.0.0.1", ((Properties) field(light, "lastNetworkInfos")).getProperty("ip"));
        // The value comes from the 0x00FFFFFF netmask that joinWifi sets.
        assertEquals("255.255.255.0", ((Properties) field(light, "lastNetworkInfos")).getProperty("netmask"));
        assertEquals("[uuid-2 Lamp]", keptUUIDs().toString());
    }

    @Test
    public void aBurstOfAccessPointBroadcastsRunsOneSetup() throws Exception {
        startLight("uuid-5", "Lamp", 28705);
        // A snapshot of setup threads still alive from earlier tests, removed below so that only
        // this test's threads count.
        final List<Thread> earlier = setups();
        Callable<List<Thread>> ours = () -> {
            List<Thread> setups = setups();
            setups.removeAll(earlier);
            return setups;
        };
        Callable<Boolean> oneWaitsForTheNetworkInfos = () -> {
            List<Thread> setups = ours.call();
            // Exactly one setup of this test, and it must be blocked waiting; two running at once
            // fail the check.
            return setups.size() == 1 && setups.get(0).getState() == Thread.State.WAITING;
        };
        WifiDiscoveryActivity activity = setUp(new Intent(), R.id.access_point_mode, "wifi-pass");
        joinWifi("SmartLight-42");
        waitFor(oneWaitsForTheNetworkInfos);
        // the setup that runs ends, silently, and a fresh one takes its place
        joinWifi("SmartLight-42");
        waitFor(oneWaitsForTheNetworkInfos);
        joinWifi("Home");
        waitFor(() -> ours.call().isEmpty());
        idle();

        // The replaced setup ended without raising the error flag.
        assertFalse(activity.errorOccured);
        assertEquals(activity.getString(R.string.provisioning_step_joined), message(activity));
        assertEquals("[uuid-5 Lamp]", keptUUIDs().toString());
    }

    @Test
    public void aSecondSetupOnTheSameScreenStillFallsBackToTheTargetWifi() throws Exception {
        startLight("uuid-6", "Lamp", 28706);
        WifiDiscoveryActivity activity = setUp(new Intent(), R.id.access_point_mode, "wifi-pass");
        joinWifi("SmartLight-42");
        waitFor(WifiProvisioningTest::waitsForTheNetworkInfos);
        joinWifi("Home");
        waitFor(() -> !activity.isPreProvisioningAwoxAccessPoint);
        // the next light, from the modes: the phone stays on its access point, and the fallback forces the switch
        activity.findViewById(R.id.cancel).performClick();
        idle();
        choose(activity, R.id.access_point_mode, "wifi-pass");
        int duration = WifiDiscoveryActivity.durationBeforeConnectingToTargetWiFi;
        // Shortened so that the fallback switch happens within waitFor's 10 s; it is restored in
        // finally so later tests see the normal value even after a timeout.
        WifiDiscoveryActivity.durationBeforeConnectingToTargetWiFi = 100;
        try {
            joinWifi("SmartLight-43");
            // The shadow WifiManager records the configuration the fallback saved to move the
            // phone to the target Wi-Fi.
            waitFor(() -> shadowOf(activity.wifiManager).wasConfigurationSaved());
        } finally {
            WifiDiscoveryActivity.durationBeforeConnectingToTargetWiFi = duration;
        }
        joinWifi("Home");
        waitFor(() -> !activity.isPreProvisioningAwoxAccessPoint);
    }

    @Test
    public void aLightThatRefusesShowsItsError() throws Exception {
        // The light accepts only "right", so the password "wrong" sent below is refused.
        startLight("uuid-3", "Lamp", 28703, "--wifi-password", "right");
        WifiDiscoveryActivity activity = setUp(new Intent(), R.id.access_point_mode, "wrong");
        joinWifi("SmartLight-42");
        waitFor(shows(activity, R.string.discovery_failure));
        // The message carries the target SSID and the light's reason.
        assertEquals("The light could not join Home: wrong password", message(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retry).getVisibility());
    }

    @Test
    public void reprovisioningUpdatesTheKeptLight() throws Exception {
        // A device already kept under uuid-4, with another name and address.
        DeviceManager.getInstance().saveDevice(new Device("uuid-4", "Old name", "127.0.0.1:1", new ArrayList<String>(), -1));
        AutoCloseable light = startLight("uuid-4", "Lamp", 28704);
        // The uuid extra makes this setup a reprovision of that device.
        Intent intent = new Intent().putExtra(WifiDiscoveryActivity.INTENT_PARAM_DEVICE_UUID, "uuid-4");
        WifiDiscoveryActivity activity = setUp(intent, R.id.access_point_mode, "wifi-pass");
        joinWifi("SmartLight-42");
        waitFor(WifiProvisioningTest::waitsForTheNetworkInfos);
        joinWifi("Home");
        waitFor(shows(activity, R.string.discovery_success));

        assertEquals("true", ((Properties) field(light, "lastRequest")).getProperty("reprovision"));
        assertFalse(activity.isWaitingForConnectionToTargetWifi);
        // The kept device is updated in place: there is still one entry, now with the light's
        // current name.
        assertEquals("[uuid-4 Lamp]", keptUUIDs().toString());
    }
}
