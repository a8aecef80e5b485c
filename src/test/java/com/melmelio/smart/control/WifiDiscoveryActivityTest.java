/*
 * Drives WifiDiscoveryActivity through its start screen, modes, location handling, help pages and
 * ways of ending. StandIns places the phone on Wi-Fi and turns location on. Each test opens the
 * activity with open, which keeps the ActivityController so later steps can pause and resume the
 * same instance. The tests change Wi-Fi or location through the shadows, then check views or
 * public fields.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melmelio.core.DeviceScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WifiDiscoveryActivityTest extends StandIns {

    /**
     * Replaced by each open call, so pause and resume act on the activity opened last.
     */
    private ActivityController<WifiDiscoveryActivity> controller;

    private WifiDiscoveryActivity open() {
        controller = Robolectric.buildActivity(WifiDiscoveryActivity.class).setup();
        // Runs the work that creation posted, so the first fragment is showing when open returns.
        idle();
        return controller.get();
    }

    @Test
    public void opensOnModeChoiceTargetingTheCurrentWifiButNotALightsAccessPoint() {
        WifiDiscoveryActivity activity = open();
        assertTrue(activity.wifiDiscoveryFragment.isVisible());
        assertEquals("Home", activity.getTargetWifiSSID());

        joinWifi("SmartLight-42");
        // The pause and resume make the activity read the Wi-Fi again; the target stays Home even
        // while the phone is on a light's access point.
        controller.pause().resume();
        assertEquals("Home", activity.getTargetWifiSSID());
    }

    @Test
    public void anUnknownWifiNameKeepsTheTargetChosenEarlier() {
        WifiDiscoveryActivity activity = open();
        // null makes joinWifi clear both the SSID and the active network.
        joinWifi(null);
        controller.pause().resume();
        assertEquals("Home", activity.getTargetWifiSSID());
    }

    @Test
    public void theLocationBarGoesOnceLocationIsOnAgain() {
        Application application = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) application.getSystemService(LocationManager.class);
        // Turned off before open, so the bar shows from the first screen.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WifiDiscoveryActivity activity = open();
        View content = activity.findViewById(android.R.id.content);
        String bar = activity.getString(R.string.service_location_needed_for_wifi_name);
        assertTrue(screen(content).contains(bar));

        // turned on from the phone's settings, not from the bar
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.pause().resume();
        // Moves the looper clock 2 s forward, so that delayed work posted on resume runs before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(screen(content).contains(bar));
    }

    @Test
    public void discoveryModeShowsTheSsidAndAccessPointModeItsInstructions() {
        WifiDiscoveryActivity activity = open();
        // Discovery mode leads to the credentials screen, which shows the target SSID as text.
        activity.findViewById(R.id.discovery_mode).performClick();
        idle();
        assertTrue(activity.wifiDiscoveryCredentialsFragment.isVisible());
        assertEquals("Home", ((TextView) activity.findViewById(R.id.ssid)).getText().toString());

        // Back returns to the mode choice, where access point mode is picked next.
        activity.onBackPressed();
        idle();
        activity.findViewById(R.id.access_point_mode).performClick();
        idle();
        assertEquals(activity.getString(R.string.wifi_access_point), activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.access_point_ready).getVisibility());
        assertTrue(activity.helpMenuItem.isVisible());
    }

    @Test
    public void withoutLocationTheSsidIsTypedUntilLocationComesBack() {
        Application application = RuntimeEnvironment.getApplication();
        // Without this permission, the credentials screen shows the input field and hides the SSID
        // text.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiDiscoveryActivity activity = open();
        activity.findViewById(R.id.discovery_mode).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ssid_input).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ssid).getVisibility());

        // Calls the activity's callback directly, as if location had come back.
        activity.onLocationServiceStateUpdated(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ssid).getVisibility());

        // the GPS provider going off reaches the screen through the location receiver
        shadowOf((LocationManager) application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        application.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        // The input shows again, so the screen follows the provider's state both ways.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ssid_input).getVisibility());
    }

    @Test
    public void helpShowsThePageOfTheMode() {
        WifiDiscoveryActivity activity = open();
        activity.findViewById(R.id.help).performClick();
        WebView webView = ShadowDialog.getLatestDialog().findViewById(R.id.webview_help_video);
        // Compared with the url of the HelpPage constant for the current mode.
        assertEquals(WifiDiscoveryActivity.HelpPage.DISCOVERY_MODE.url, shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.access_point_mode).performClick();
        activity.findViewById(R.id.help).performClick();
        webView = ShadowDialog.getLatestDialog().findViewById(R.id.webview_help_video);
        assertEquals(WifiDiscoveryActivity.HelpPage.ACCESS_POINT_MODE.url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void losingWifiMarksTheCloudDownAndAnEndOrAResultFinishes() {
        WifiDiscoveryActivity activity = open();
        joinWifi(null);
        // The lost Wi-Fi reaches the shared DeviceScanner singleton, whose gateway scanner flag is
        // then false.
        assertFalse(DeviceScanner.getInstance().getGatewareScanner().l4hCloudConnected);

        activity.findViewById(R.id.discovery_mode).performClick();
        idle();
        activity.onBackPressed();
        idle();
        // Back from the credentials screen, with neither error nor success set, returns to the
        // modes without finishing.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.discovery_mode).performClick();
        idle();
        // With the error flag set, the same Back ends the activity.
        activity.setErrorOccured(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = open();
        activity.setSuccessOccured(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = open();
        // A result with request code 1 and result code 0, which is RESULT_CANCELED, finishes the
        // activity.
        activity.onActivityResult(1, 0, null);
        assertTrue(activity.isFinishing());
    }
}
