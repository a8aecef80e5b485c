/*
 * Runs the Wi-Fi setup of a device in one of two ways, switching fragments in fragment_container
 * as the user moves from the start screen to credentials, connection and results. In discovery
 * mode the phone stays on its own network, and ESPTouchFinder reports to
 * wifiDiscoveryModeListener. In access point mode the phone first joins the device's own network,
 * and ESPTouchFinder reports to accessPointModeListener. When the device asks for network details,
 * the phone moves back to the target Wi-Fi, and the device's provisioning resumes once the target
 * is reached. That hand-over is tracked by a set of isWaiting… and isPreProvisioning… flags. These
 * are read by the connectivity receivers registered in onResume and by a delayed
 * TimerTaskConnectToTargetWiFi. onResume must run before a flow starts, because it fills
 * currentWifiSSID and the default targetWifiSSID.
 */
package com.melmelio.smart.control;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.snackbar.LocationServiceListener;
import com.melmelio.core.snackbar.WifiBroadcastListener;
import com.melmelio.core.snackbar.WifiEventListener;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.smart.control.common.Log;
import com.parse.ParseUser;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives Wi-Fi and location events from WifiBroadcastListener and mSnackbarManager through the
 * two interfaces it implements, and gives its fragments shared state through public fields and
 * getters.
 */
public class WifiDiscoveryActivity extends ToolbarActivity implements WifiEventListener, LocationServiceListener {

    /**
     * Intent extra naming a device that is already known; when it is present, each provisioning
     * call is passed true for reprovisioning instead of false.
     */
    public static String INTENT_PARAM_DEVICE_UUID = "DEVICE_UUID";
    public static int LAYOUT_ID = R.layout.activity_wifi_discovery;
    /**
     * Delay in milliseconds before the fallback task forces the switch to the target Wi-Fi: 15 *
     * 1000 = 15000, so 15 seconds; both timer sites use it.
     */
    public static int durationBeforeConnectingToTargetWiFi = 15 * 1000;
    /**
     * errorOccured and successOccured are set by fragments through their setters; when either is
     * true, onBackPressed finishes the activity.
     */
    public boolean errorOccured = false;
    public boolean successOccured = false;
    /**
     * Chooses the branch taken in continueDiscovery; change it only through
     * setIsWifiAccessPointMode so the toolbar title follows.
     */
    public boolean isWifiAccessPointMode = false;
    public DatabaseHelper databaseHelper;
    public WifiDiscoveryResultsFragment wifiDiscoveryResultsFragment;
    public WifiDiscoveryResultsAccessPointFragment resultsAccessPointFragment;
    public WifiDiscoveryFragment wifiDiscoveryFragment;
    public WifiDiscoveryCredentialsFragment wifiDiscoveryCredentialsFragment;
    public WifiDiscoveryAccessPointConnectionFragment accessPointConnectionFragment;
    /**
     * Stays null for a new device; a non-null value switches the success path in
     * accessPointModeListener to reporting the result only, without the network switch.
     */
    public String deviceUUIDToReprovision;
    public String currentCloudId;
    public String currentCloudEnv;
    public String currentUserId;
    public String currentUserToken;
    /**
     * Network the phone is on, without quotes; onResume sets it, and updateCurrentWifiInfo
     * replaces it with targetWifiSSID when the SSID is typed by hand.
     */
    public String currentWifiSSID;
    /**
     * Network the device should join; it defaults to currentWifiSSID in onResume and can be
     * overwritten through setTargetWifiSSID. It may stay null, in which case every SSID equals()
     * check against it is false.
     */
    public String targetWifiSSID;
    public String targetWifiPassword;
    public String currentWifiPassword;
    public String currentWifiBSSID;
    public String phoneIpAddress;
    public SharedPreferences preferences;
    public ESPTouchFinder espTouchFinder;
    public BroadcastReceiver mLocationReceiver;
    /**
     * Callbacks for discovery mode; each forwards to wifiDiscoveryResultsFragment after a null
     * check, since that fragment only exists once continueDiscovery has run.
     */
    public WifiProvisioningListener wifiDiscoveryModeListener = new WifiProvisioningListener() {

        @Override
        public void discoveryStarted() {
            if (wifiDiscoveryResultsFragment != null) {
                wifiDiscoveryResultsFragment.onDiscoveryStarted();
            }
        }

        @Override
        public void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS status, String errorMsg) {
            Log.d(WifiDiscoveryActivity.class.getName(), "discoveryStopped() status = "+status);
            if (wifiDiscoveryResultsFragment != null) {
                wifiDiscoveryResultsFragment.onDiscoveryStopped(status);

                // Only a failure carries a message to show; other statuses just update the
                // fragment's state.
                if (status == ESPTouchFinder.DISCOVERY_STATUS.DISCOVERY_FAILURE) {
                    wifiDiscoveryResultsFragment.displayErrorMessage(errorMsg);
                }
            }
        }

        @Override
        public void onCurrentStepUpdate(int currentStep) {

        }

        @Override
        public void initRescueMode(String deviceName, String deviceId) {

        }

        @Override
        public void onDeviceReachable() {

        }

        @Override
        public void onStopScanningWifiAPS() {

        }

        @Override
        public void onWifiProvisioningError(String errorMessage) {
            Log.e(this, "onWifiProvisioningError() Wifi Provisioning Error = " + errorMessage);
            if (wifiDiscoveryResultsFragment != null) {
                wifiDiscoveryResultsFragment.displayErrorMessage(errorMessage);
            }
        }

        @Override
        public void onConnectionToWifiNetwork(String SSID, String confirmationReceived) {
            Log.d(WifiDiscoveryActivity.class.getName(), "startWifiDeviceDiscovery().onConnectionToWifiNetwork() Device discovered on WIFI network = " + SSID);
            // runOnUiThread posts the toast to the main thread, whatever thread the callback
            // arrives on.
            WifiDiscoveryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WifiDiscoveryActivity.this.getApplicationContext(), "Device discovered on WIFI network = " + SSID, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onWifiNetworkInfosRequested() {

        }

        @Override
        public void onWifiListUpdated() {

        }
    };
    public WifiManager wifiManager;

    /**
     * Each constant holds the address of a tutorial video that showHelp loads into a WebView.
     */
    public enum HelpPage {
        DISCOVERY_MODE("https://player.vimeo.com/video/356218286?autoplay=0&loop=0&color=c9ff23&title=0&byline=0&portrait=0"),
        ACCESS_POINT_MODE("https://player.vimeo.com/video/356218044?autoplay=0&loop=0&color=c9ff23&title=0&byline=0&portrait=0");

        public String url;

        HelpPage(String url) {
            this.url = url;
        }
    }

    /**
     * Connectivity receiver registered in onResume and unregistered in onPause, driving the return
     * to the target Wi-Fi in access point mode. When Wi-Fi is up on the target SSID, it cancels
     * the pending fallback, sends any requested network details and resumes provisioning. When
     * Wi-Fi is down while a switch is pending, it schedules one fallback attempt.
     */
    public BroadcastReceiver modeAPWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isWifiAvailable = InternetUtils.isWifiAvailable(context);
            Log.d(WifiDiscoveryActivity.class.getName(), "modeAPWifiReceiver.onReceive() isWifiAvailable = " + isWifiAvailable + " action = " + intent.getAction() + " dataString = " + intent.getDataString());
            if (isWifiAvailable) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String SSID = InternetUtils.removeQuote(wifiInfo.getSSID());
                // removeQuote strips the quotes Android puts around SSIDs, so "\"Home\"" compares
                // equal to a target of Home.
                if (SSID.equals(targetWifiSSID)) {
                    Log.d(WifiDiscoveryActivity.class.getName(), "modeAPWifiReceiver.onConnectionToWifi() OS is connected to target wifi : " + targetWifiSSID);
                    if (timerTaskConnectToTargetWiFi != null) {
                        timerTaskConnectToTargetWiFi.cancel();
                        // Clearing the flag after cancel lets a later disconnection schedule a
                        // fresh task; a cancelled TimerTask cannot be scheduled again.
                        timerTaskConnectToTargetWiFi.setScheduled(false);
                    }
                    // Network details go out before provisioning resumes, so the device gets the
                    // phone's IP and netmask from the target network.
                    if (isWaitingForTargetWifiInfos) sendWifiNetworkInfos();
                    if (isWaitingForConnectionToTargetWifi) {
                        isWaitingForConnectionToTargetWifi = false;
                        // Resumes only while pre-provisioning is active; after
                        // accessPointModeListener reports success, that flag is false and the
                        // switch back only clears the waiting state.
                        if (isPreProvisioningAwoxAccessPoint) espTouchFinder.resumeProvisioning();
                    }
                }
            } else {
                if (isWaitingForConnectionToTargetWifi) {
                    // Connectivity broadcasts can arrive in bursts. The isScheduled flag is set
                    // before the task is handed to the Timer, so only one delayed attempt is
                    // pending at a time. TimerTaskConnectToTargetWiFi.run(), or the cancel above once
                    // the target is reached, clears the flag again.
                    if (timerTaskConnectToTargetWiFi != null && timerTaskConnectToTargetWiFi.isScheduled()) {
                        Log.d(WifiDiscoveryActivity.class.getName(), "startWifiAccessPointDiscovery().modeAPWifiReceiver() BROADCAST RECEIVED. NOT CONNECTED TO TARGET WIFI. A TIMER TASK IS ALREADY SCHEDULED TO ATTEMPT CONNECTION");
                        return;
                    }
                    // A new task object is created each time because a TimerTask can be scheduled
                    // once; for example, a disconnect at t=0 leads to run() at t=15 s.
                    timerTaskConnectToTargetWiFi = new TimerTaskConnectToTargetWiFi();
                    timerTaskConnectToTargetWiFi.setScheduled(true);
                    new Timer().schedule(timerTaskConnectToTargetWiFi, durationBeforeConnectingToTargetWiFi);
                } else if (isPreProvisioningAwoxAccessPoint) {
                    // do nothing
                }
            }
        }
    };
    public MenuItem helpMenuItem;
    @BindView(R.id.root_layout)
    public FrameLayout root_layout;
    /**
     * Connection info of the device's access point, saved in startProvisioningAccessPoint; its
     * network id is used to remove that network once pre-provisioning succeeds.
     */
    public WifiInfo accessPointWifiInfo;
    /**
     * At most one instance is pending at a time, guarded by its isScheduled flag in both places
     * that create it.
     */
    public TimerTaskConnectToTargetWiFi timerTaskConnectToTargetWiFi;
    @BindView(R.id.fragment_container)
    public RelativeLayout fragment_container;
    public WifiBroadcastListener wifiBroadcastListener;
    /**
     * Set once the user has confirmed the password in access point mode; the next
     * onConnectionToAwoxAccessPoint records the device SSID instead of starting provisioning.
     */
    public boolean isWaitingForConnectionToAwoxAccessPoint = false;
    /**
     * No code in this activity sets this true; while it is true, the next device access point
     * connection resumes pre-provisioning instead of taking the other branches.
     */
    public boolean isWaitingForReConnectionToAwoxAccessPoint = false;
    /**
     * True from the moment a switch to the target Wi-Fi is requested until the phone is seen on
     * it; while true, onPause keeps discovery running and disconnections schedule the fallback.
     */
    public boolean isWaitingForConnectionToTargetWifi = false;
    /**
     * True after the device asked for network details but the phone was not yet on the target
     * network; sendWifiNetworkInfos clears it after sending.
     */
    public boolean isWaitingForTargetWifiInfos = false;
    /**
     * True between discoveryStarted and a successful discoveryStopped in access point mode; it
     * decides whether reaching a network resumes provisioning or restarts it.
     */
    public boolean isPreProvisioningAwoxAccessPoint = false;
    public String targetAwoxAccessPoint;
    public boolean useManualSSIDInput = false;
    /**
     * listener on the events of ESP-Touch MODE AP voie.
     */
    public WifiProvisioningListener accessPointModeListener = new WifiProvisioningListener() {
        // Marks pre-provisioning as under way, so the connection callbacks know to resume it after
        // a network switch.
        @Override
        public void discoveryStarted() {
            isPreProvisioningAwoxAccessPoint = true;
            if (resultsAccessPointFragment != null) resultsAccessPointFragment.onDiscoveryStarted();
        }

        @Override
        public void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS status, String errorMsg) {
            // Failure shows the error. Success while reprovisioning only reports the status.
            // Success for a new device drops the device access point network and joins the target
            // Wi-Fi, and completion then comes through the connectivity callbacks.
            Log.d(WifiDiscoveryActivity.class.getName(), "accessPointModeListener.discoveryStopped() status : "+status+" errorMsg : "+errorMsg);
            if (resultsAccessPointFragment != null) {
                if (status == ESPTouchFinder.DISCOVERY_STATUS.DISCOVERY_FAILURE) {
                    resultsAccessPointFragment.onDiscoveryStopped(status);
                    resultsAccessPointFragment.displayErrorMessage(errorMsg);
                } else {
                    if (deviceUUIDToReprovision != null) {
                        resultsAccessPointFragment.onDiscoveryStopped(status);
                    } else {

                        // Cleared before the switch so the coming connection to the target only
                        // clears isWaitingForConnectionToTargetWifi and does not call
                        // resumeProvisioning.
                        isPreProvisioningAwoxAccessPoint = false;
                        Context context = getApplicationContext();
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        wifiManager.removeNetwork(accessPointWifiInfo.getNetworkId());
                        // Undoes the stickToWifiConnexion call made on joining the device access
                        // point, so the system can move to the target network.
                        InternetUtils.resetStickyWifiPreference(getApplicationContext());
                        // Set before the connect request so the connectivity broadcast it triggers
                        // is recognised as the awaited switch.
                        isWaitingForConnectionToTargetWifi = true;
                        InternetUtils.connectOperatingSystemToWifiAccessPoint(targetWifiSSID, targetWifiPassword, wifiManager);
                    }
                }
            }
        }

        @Override
        public void onCurrentStepUpdate(int currentStep) {
            if (resultsAccessPointFragment != null) {
                // Maps the step number sent by ESPTouchFinder to a string resource id, which
                // getString turns into the label shown on the results fragment.
                Map<Integer, Integer> provisioningStepLabelMap = ESPTouchFinder.getProvisioningStepLabelMap();
                int labelId = provisioningStepLabelMap.get(currentStep);
                String labelText = getString(labelId);
                resultsAccessPointFragment.displayStepLabel(labelText);
            }
        }

        @Override
        public void initRescueMode(String deviceName, String deviceId) {

        }

        @Override
        public void onDeviceReachable() {

        }

        @Override
        public void onStopScanningWifiAPS() {

        }

        @Override
        public void onWifiProvisioningError(String errorMessage) {
            Log.e("WifiDiscoveryActivity", "accessPointModeListener.onConnectionToWifiNetwork() Wifi Provisioning Error = " + errorMessage);
            if (resultsAccessPointFragment != null) {
                resultsAccessPointFragment.displayErrorMessage(errorMessage);
            }
        }

        @Override
        public void onConnectionToWifiNetwork(String SSID, String callBackMessage) {
            Log.d(WifiDiscoveryActivity.class.getName(), "accessPointModeListener.onConnectionToWifiNetwork() Device "+callBackMessage+"discovered on WIFI network = " + SSID);
        }

        @Override
        public void onWifiNetworkInfosRequested() {
            // The device has asked for the phone's network details. If the phone is already on the
            // target SSID they are sent at once; otherwise the phone first switches, and the
            // details are sent when the target connection is seen.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String SSID = InternetUtils.removeQuote(wifiInfo.getSSID());
            if (SSID.equals(targetWifiSSID)) {
                Log.d(WifiDiscoveryActivity.class.getName(), "onWifiNetworkInfosRequested() DEVICE INFOS REQUESTED BY DEVICE. APP IS ALREADY CONNECTED TO TARGET WIFI => SEND WIFI CREDENTIALS TO DEVICE");
                sendWifiNetworkInfos();
            } else {
                Log.d(WifiDiscoveryActivity.class.getName(), "onWifiNetworkInfosRequested() DEVICE INFOS REQUESTED BY DEVICE. APP IS NOT YET CONNECTED TO TARGET WIFI => CONNECT FIRST TO TARGET WIFI");
                connectToTargetWifiWithDelayedAttempt();
            }
        }

        @Override
        public void onWifiListUpdated() {

        }
    };

    /**
     * cancel discovery by user.
     */
    public void cancelDiscovery() {
        // Cancels through ESPTouchFinder; the fragments call this when the user stops the process.
        espTouchFinder.cancelDiscovery();
    }

    /**
     * Continue wifi discovery process when user has entered the WIFI password.
     */
    public void continueDiscovery(String wifiPassword) {
        // The same password fills both fields: discovery mode sends targetWifiPassword, and access
        // point mode uses it to join the target later.
        currentWifiPassword = wifiPassword;
        this.targetWifiPassword = wifiPassword;
        if (isWifiAccessPointMode) {
            // From here on, ESPTouchFinder events go to accessPointModeListener, so the access
            // point results fragment receives them instead of the discovery one.
            espTouchFinder.setProvisioningListener(accessPointModeListener);

            // Shows the screen that waits for the phone to join the device's access point;
            // provisioning itself starts later from startProvisioningAccessPoint.
            accessPointConnectionFragment = new WifiDiscoveryAccessPointConnectionFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, accessPointConnectionFragment).addToBackStack(null);
            fragmentTransaction.commit();
            fragmentTransaction.addToBackStack(null);
            isWaitingForConnectionToAwoxAccessPoint = true;

        } else {

            // Refreshes IP, SSID and BSSID right before they are handed to
            // prepareWifiDeviceDiscovery, since the network may have changed since onResume.
            updateCurrentWifiInfo();
            if (deviceUUIDToReprovision != null) {
                Log.d(WifiDiscoveryActivity.class.getName(), "continueDiscovery() START REPROVISIONING DEVICE STEP 1 : "+deviceUUIDToReprovision);
                espTouchFinder.prepareWifiDeviceDiscovery(wifiDiscoveryModeListener, currentCloudEnv, currentCloudId, currentUserId,
                                                          currentUserToken, currentWifiSSID, currentWifiBSSID, phoneIpAddress, true);
            } else {
                Log.d(WifiDiscoveryActivity.class.getName(), "continueDiscovery()");
                espTouchFinder.prepareWifiDeviceDiscovery(wifiDiscoveryModeListener, currentCloudEnv, currentCloudId, currentUserId,
                                                          currentUserToken, currentWifiSSID, currentWifiBSSID, phoneIpAddress, false);
            }
            // The results fragment exists before discovery starts, so a light that answers at once
            // still reaches it.
            wifiDiscoveryResultsFragment = new WifiDiscoveryResultsFragment();
            // prepareWifiDeviceDiscovery must come first, because it hands over the listener and
            // network details that this start call does not take.
            espTouchFinder.startWifiDeviceDiscovery(targetWifiPassword);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, wifiDiscoveryResultsFragment).addToBackStack(null);
            fragmentTransaction.commit();
            fragmentTransaction.addToBackStack(null);
        }
    }

    public String getCurrentWifiSSID() {
        return currentWifiSSID;
    }

    @Override
    public void onActivityResult(int requestCode,
        int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(WifiDiscoveryActivity.class.getName(), "onActivityResult()");
        // Only request code 1 is handled, and it ends the activity; other results are ignored.
        switch (requestCode) {
            case 1:
                Log.d(WifiDiscoveryActivity.class.getName(), "onActivityResult() finish activity");
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if(errorOccured){
            Log.e("WifiDiscoveryActivity", "this.errorOccured => finish activity");

            finish();
        }
        if (successOccured){
            Log.e("WifiDiscoveryActivity", "this.successOccured => finish activity");

            finish();
        }
        // With at most one back-stack entry, the default back action runs; with more, the top
        // fragment is popped instead.
        if(getFragmentManager().getBackStackEntryCount() <= 1){
            super.onBackPressed();
        }else{
            getFragmentManager().popBackStack();
        }
    }

    /**
     * PROVISIONING MODE AP : HAS SUCCESFULLY CONNECTED TO ACCESSPOINT NETWORK
     */
    @Override
    public void onConnectionToAwoxAccessPoint(String SSID) {
        // The checks run in priority order: a re-connection resumes pre-provisioning, a first
        // awaited connection records the SSID, and otherwise an interrupted pre-provisioning is
        // started again.
        if (isWaitingForReConnectionToAwoxAccessPoint) {
            Log.d(WifiDiscoveryActivity.class.getName(), "onConnectionToAwoxAccessPoint() OS is re-connected to Awox device AP : "+SSID+" => enable resuming provisioning ...");
            isWaitingForReConnectionToAwoxAccessPoint = false;
            if (isPreProvisioningAwoxAccessPoint) {
                Log.d(WifiDiscoveryActivity.class.getName(), "onConnectionToAwoxAccessPoint() RESUME PREPROVISIONING ...");
                espTouchFinder.resumeProvisioning();
            }
        } else if (isWaitingForConnectionToAwoxAccessPoint) {
            Log.d(WifiDiscoveryActivity.class.getName(), "onConnectionToAwoxAccessPoint() OS is connected to Awox device AP : "+SSID+" => enable completing provisioning");
            // Keeps the system on the device's access point, which usually has no internet;
            // resetStickyWifiPreference undoes this in onPause and after success.
            InternetUtils.stickToWifiConnexion(getApplicationContext());
            // This SSID is later passed to startProvisioningAccessPointDevice as the access point
            // to provision.
            targetAwoxAccessPoint = SSID;
            accessPointConnectionFragment.onConnectionToAwoxAccessPoint();
        } else if (isPreProvisioningAwoxAccessPoint) {
            Log.d(WifiDiscoveryActivity.class.getName(), "onConnectionToAwoxAccessPoint() Preprovisioning Awox AP was interrupted : "+targetAwoxAccessPoint+" => attempt provisioning ...");
            // Restarts the whole access point provisioning, creating a new results fragment and
            // reusing targetAwoxAccessPoint.
            startProvisioningAccessPoint();
        }
    }

    @Override
    public void onConnectionToWifi(String SSID) {
        // Same target-reached handling as modeAPWifiReceiver, but a pending timer task is not
        // cancelled here; when that task runs, it finds the target already connected and only
        // logs.
        if (SSID.equals(targetWifiSSID)) {
            Log.d(WifiDiscoveryActivity.class.getName(), "onConnectionToWifi() OS is connected to target wifi : "+SSID);
            if (isWaitingForTargetWifiInfos) sendWifiNetworkInfos();
            if (isWaitingForConnectionToTargetWifi) {
                isWaitingForConnectionToTargetWifi = false;
                if (isPreProvisioningAwoxAccessPoint) espTouchFinder.resumeProvisioning();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binds root_layout and fragment_container, which onResume relies on for
        // mSnackbarManager.setParent.
        ButterKnife.bind(this);

        Intent intent = getIntent();
        this.deviceUUIDToReprovision = intent.getStringExtra(INTENT_PARAM_DEVICE_UUID);
        if (this.deviceUUIDToReprovision != null) {
            Log.d(WifiDiscoveryActivity.class.getName(), "onCreate() deviceUUID = "+this.deviceUUIDToReprovision);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.wifi_discovery);

        Context context = getApplicationContext();
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        DeviceManager.getInstance().setWifiDeviceSetupRunning(true);
        // init local database
        this.databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Added without a back-stack entry, so back from the first screen leaves the activity
        // through onBackPressed.
        wifiDiscoveryFragment = new WifiDiscoveryFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, wifiDiscoveryFragment);
        transaction.commit();

        currentCloudId = preferences.getString(DeviceScannerActivity.PREFERENCE_KEY_CLOUD_ID, "awox-1");
        currentCloudEnv = "prodschneider";
        // Needs a logged-in ParseUser; its object id and session token go into every provisioning
        // call.
        currentUserId = ParseUser.getCurrentUser().getObjectId();
        currentUserToken = ParseUser.getCurrentUser().getSessionToken();

        // Created with the discovery-mode listener; continueDiscovery changes the listener for
        // access point mode.
        this.espTouchFinder = new ESPTouchFinder(wifiDiscoveryModeListener);

        this.wifiBroadcastListener = WifiBroadcastListener.getInstance();
        // Routes Wi-Fi events from the shared WifiBroadcastListener to this activity's
        // onConnectionToWifi, onConnectionToAwoxAccessPoint and onWifiDisconnected.
        wifiBroadcastListener.setListener(this);

        // make sure animations run at normal speed
        try {
            // Calls ValueAnimator.setDurationScale by reflection to set the animator duration
            // scale to 1; any failure is only logged.
            Method method = ValueAnimator.class.getMethod("setDurationScale", float.class);
            method.invoke(null, 1f);
        } catch (Throwable e) {
            Log.e(WifiDiscoveryActivity.class.getName(), "onDiscoveryStarted() " + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_scanner_help, menu);
        this.helpMenuItem = menu.findItem(R.id.help);
        // Hidden at first; fragments show it through setHelpMenuVisible.
        this.helpMenuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending fallback task so it cannot change the phone's Wi-Fi after the activity
        // is gone.
        if (timerTaskConnectToTargetWiFi != null) timerTaskConnectToTargetWiFi.cancel();
    }

    @Override
    public void onLocationServiceStateUpdated(boolean isLocationServiceActive) {
        Log.d(WifiDiscoveryActivity.class.getName(), "onLocationServiceStateUpdated() serviceEnabled = "+isLocationServiceActive);
        // From Android 8.1, the SSID of the current network is only reported with location
        // available, so without location the user types the SSID.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (!isLocationServiceActive) {
                useManualSSIDInput = true;
            } else {
                useManualSSIDInput = false;
            }
            // Calls onResume on the credentials fragment only while it is attached, so it redraws
            // for the new input mode.
            if (wifiDiscoveryCredentialsFragment != null && wifiDiscoveryCredentialsFragment.getContext() != null && wifiDiscoveryCredentialsFragment.isAdded()) {
                wifiDiscoveryCredentialsFragment.onResume();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.help:
                // The menu always opens the access point tutorial.
                showHelp(HelpPage.ACCESS_POINT_MODE);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the phone is switching networks, the activity can be paused, so discovery and the
        // sticky Wi-Fi setting are kept; in any other pause both are torn down.
        if (isWaitingForConnectionToTargetWifi || isWaitingForConnectionToAwoxAccessPoint) {
            // do nothing
        } else {
            espTouchFinder.cancelDiscovery();
            InternetUtils.resetStickyWifiPreference(getApplicationContext());
        }
        if (mLocationReceiver != null) {
            getApplicationContext().unregisterReceiver(mLocationReceiver);
            this.mLocationReceiver = null;
        }
        // Both receivers are registered on every onResume, so each pause must unregister them to
        // keep registrations paired.
        getApplicationContext().unregisterReceiver(wifiBroadcastListener);
        getApplicationContext().unregisterReceiver(modeAPWifiReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            mSnackbarManager.setParent(root_layout);
            mSnackbarManager.initOptionalPermissionAndServiceLocation(R.string.service_location_needed_for_wifi_name, this);
        }
        mSnackbarManager.show();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        this.currentWifiSSID = InternetUtils.removeQuote(wifiInfo.getSSID());
        this.currentWifiBSSID = wifiInfo.getBSSID();
        // The target defaults to the current network unless the phone is on a device access point,
        // or Android reports "unknown ssid" because the name is unavailable. For example, being on
        // Home sets the target to Home.
        if (!InternetUtils.isAwoxDeviceAccessPoint(currentWifiSSID)
            && !"unknown ssid".equals(currentWifiSSID)) {
            this.targetWifiSSID = this.currentWifiSSID;
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getApplicationContext().registerReceiver(wifiBroadcastListener, filter);
        getApplicationContext().registerReceiver(modeAPWifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            // The snackbar is hidden only when GPS is on and fine location is granted; otherwise
            // the SSID must be typed by hand.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mSnackbarManager.hide();
            } else {
                Log.d(WifiDiscoveryActivity.class.getName(), "onResume() SERVICE LOCATION OR FINE LOCATION PERMISSION DENIED BY THE USER => USE MANUAL WIFI NETWORK SSID INPUT");
                useManualSSIDInput = true;
            }
        }
    }

    @Override
    public void onWifiDisconnected() {
        DeviceScanner deviceScanner = DeviceScanner.getInstance();
        // Passes the loss of Wi-Fi to the scanner singleton's gateway scanner.
        deviceScanner.getGatewareScanner().setL4HCloudDisconnected();
    }

    /**
     * Enters access point mode with all hand-over flags cleared, and shows the start fragment with
     * its access point message if it is not already shown.
     */
    public void prepareWifiAccessPointMode() {
        setIsWifiAccessPointMode(true);
        isWaitingForConnectionToAwoxAccessPoint = false;
        isWaitingForReConnectionToAwoxAccessPoint = false;
        isPreProvisioningAwoxAccessPoint = false;
        wifiDiscoveryFragment.displayWifiAccessPointReady();
        if (!wifiDiscoveryFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, wifiDiscoveryFragment).addToBackStack(null);
            fragmentTransaction.commit();
            fragmentTransaction.addToBackStack(null);
        }
    }

    /**
     * Shows the start fragment again through a back-stack entry, unless it is already attached.
     */
    public void restartWifiDiscovery() {
        if (!wifiDiscoveryFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, wifiDiscoveryFragment).addToBackStack(null);
            fragmentTransaction.commit();
            fragmentTransaction.addToBackStack(null);
        }
    }

    @Override
    public void setContentView() {
        setContentView(LAYOUT_ID);
    }

    public void setErrorOccured(boolean errorOccured) {
        this.errorOccured = errorOccured;
    }

    public void setHelpMenuVisible(boolean visible) {
        if (helpMenuItem != null) helpMenuItem.setVisible(visible);
    }

    public boolean isWifiAccessPointMode() {
        return isWifiAccessPointMode;
    }

    /**
     * Keeps the toolbar title matching the mode.
     */
    public void setIsWifiAccessPointMode(boolean isWifiAccessPointMode) {
        this.isWifiAccessPointMode = isWifiAccessPointMode;
        if (this.isWifiAccessPointMode) {
            getSupportActionBar().setTitle(R.string.wifi_access_point);
        } else {
            getSupportActionBar().setTitle(R.string.wifi_discovery);
        }
    }

    @Override
    public void setLocationReceiver(BroadcastReceiver mLocationReceiver) {
        this.mLocationReceiver = mLocationReceiver;
    }

    @Override
    public String[] onRegisterScanner() {
        // Returning null tells the base activity that no scanner is needed.
        return null; // we do not need the scanner
    }

    public void setSuccessOccured(boolean successOccured) {
        this.successOccured = successOccured;
    }

    public String getTargetWifiSSID() {
        return targetWifiSSID;
    }

    public void setTargetAwoxAccessPoint(String SSID) {
        this.targetAwoxAccessPoint = SSID;
    }

    public boolean isUseManualSSIDInput() {
        return useManualSSIDInput;
    }

    public void setTargetWifiSSID(String targetWifiSSID) {
        this.targetWifiSSID = targetWifiSSID;
    }

    /**
     * The credentials fragment is created once and reused; it is added only when not already
     * attached, to avoid adding it twice.
     */
    public void displayCredentialsFragment() {
        if (this.wifiDiscoveryCredentialsFragment == null)
            this.wifiDiscoveryCredentialsFragment = new WifiDiscoveryCredentialsFragment();
        this.setHelpMenuVisible(false);
        if (!wifiDiscoveryCredentialsFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, wifiDiscoveryCredentialsFragment).addToBackStack(null);
            fragmentTransaction.commit();
            fragmentTransaction.addToBackStack(null);
        }
    }

    private void sendWifiNetworkInfos() {
        Log.d(WifiDiscoveryActivity.class.getName(), "sendWifiNetworkInfos() DEVICE REQUESTED INFOS => (isWaitingForTargetWifiInfos)");
        String ipString = InternetUtils.getIpAddress(getApplicationContext());
        // The DHCP netmask is an int; intToIp formats it as a dotted string for the device, next
        // to the phone's IP.
        int netmask = wifiManager.getDhcpInfo().netmask;
        String netmaskString = InternetUtils.intToIp(netmask);
        espTouchFinder.sendWifiNetworkInfos(ipString, netmaskString);
        // Cleared after sending, so the later connectivity events do not send the details again.
        isWaitingForTargetWifiInfos = false;
    }

    /**
     * The connection request goes out immediately. The timer is a fallback that runs
     * durationBeforeConnectingToTargetWiFi later and forces the switch if the phone is still on
     * another network. The guard before the timer keeps a second request from stacking another
     * timer.
     */
    private void connectToTargetWifiWithDelayedAttempt() {
        InternetUtils.connectOperatingSystemToWifiAccessPoint(targetWifiSSID, targetWifiPassword, wifiManager);
        // Both flags are set before the guard, so a repeated request still marks the details as
        // wanted even when a timer is already pending.
        isWaitingForTargetWifiInfos = true;
        isWaitingForConnectionToTargetWifi = true;
        if (timerTaskConnectToTargetWiFi != null && timerTaskConnectToTargetWiFi.isScheduled()) {
            Log.d(WifiDiscoveryActivity.class.getName(), "connectToTargetWifiWithDelayAttempt() BROADCAST RECEIVED. NOT CONNECTED TO TARGET WIFI. A TIMER TASK IS ALREADY SCHEDULED TO ATTEMPT CONNECTION");
            return;
        }
        timerTaskConnectToTargetWiFi = new TimerTaskConnectToTargetWiFi();
        timerTaskConnectToTargetWiFi.setScheduled(true);
        new Timer().schedule(timerTaskConnectToTargetWiFi, durationBeforeConnectingToTargetWiFi);
    }

    public ESPTouchFinder getEspTouchFinder() {
        return espTouchFinder;
    }

    public String getDeviceUUIDToReprovision() {
        return deviceUUIDToReprovision;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public DatabaseHelper getDatabaseHelper() {
        return this.databaseHelper;
    }

    public void showHelp(HelpPage tutorialPage) {
        // Full-screen dialog with a WebView; shouldOverrideUrlLoading returning false keeps
        // navigation inside the WebView, and JavaScript is enabled for the player page.
        final Dialog helpDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        helpDialog.setContentView(R.layout.dialog_help_wifi_discovery);
        WebView webview = helpDialog.findViewById(R.id.webview_help_video);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webview.loadUrl(tutorialPage.url);
        helpDialog.setCanceledOnTouchOutside(true);
        helpDialog.show();
    }

    /**
     * Starts provisioning once the phone is on the device access point, either from the connection
     * fragment or after an interrupted pre-provisioning.
     */
    public void startProvisioningAccessPoint () {
        Log.d(WifiDiscoveryActivity.class.getName(), "startProvisioningAccessPoint()");
        // Cleared first so later access point connections are treated as re-connections or
        // interruptions, not as the first join.
        isWaitingForConnectionToAwoxAccessPoint = false;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // As in discovery mode, the results fragment exists before the light can answer.
        resultsAccessPointFragment = new WifiDiscoveryResultsAccessPointFragment();
        accessPointWifiInfo = wifiManager.getConnectionInfo(); // Save access point info to remove network configuration when provisioning is done
        // true marks reprovisioning of deviceUUIDToReprovision; the target SSID and password are
        // passed here so the device can join the target network.
        if (deviceUUIDToReprovision != null) {
            Log.d(WifiDiscoveryActivity.class.getName(), "continueDiscovery() START REPROVISIONING DEVICE STEP 1 : "+deviceUUIDToReprovision);
            espTouchFinder.startProvisioningAccessPointDevice(accessPointModeListener, currentCloudEnv, currentCloudId, currentUserId,
                                                              currentUserToken, targetWifiSSID, targetWifiPassword, targetAwoxAccessPoint, true);
        } else {
            espTouchFinder.startProvisioningAccessPointDevice(accessPointModeListener, currentCloudEnv, currentCloudId, currentUserId,
                                                              currentUserToken, targetWifiSSID, targetWifiPassword, targetAwoxAccessPoint, false);
        }
        // The results fragment is shown after the provisioning call; events in between find it
        // already created through resultsAccessPointFragment.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, resultsAccessPointFragment).addToBackStack(null);
        fragmentTransaction.commit();
        fragmentTransaction.addToBackStack(null);
    }

    /**
     * With manual input, the typed target SSID stands in for the current one, because the system
     * cannot report it; the BSSID comes from the connection info in both cases.
     */
    public void updateCurrentWifiInfo() {
        phoneIpAddress = InternetUtils.getIpAddress(getApplicationContext());

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (useManualSSIDInput) {
            this.currentWifiSSID = targetWifiSSID;
        } else {
            this.currentWifiSSID = InternetUtils.removeQuote(wifiInfo.getSSID());
        }
        this.currentWifiBSSID = wifiInfo.getBSSID();
    }

    /**
     * Fallback run on a Timer thread, 15 seconds after scheduling. If the phone is still not on
     * the target Wi-Fi, it removes the current network and joins the target.
     */
    private class TimerTaskConnectToTargetWiFi extends TimerTask {

        /**
         * True from scheduling until run() starts or the receiver cancels it; it keeps a second
         * task from being scheduled on top of this one.
         */
        public boolean isScheduled = false;

        public boolean isScheduled() {
            return isScheduled;
        }

        public void setScheduled(boolean isScheduled) {
            this.isScheduled = isScheduled;
        }

        @Override
        public void run() {

            // Cleared first, so a disconnection broadcast during this run can schedule the next
            // attempt.
            isScheduled = false;

            // Disconnect from current Wifi network
            WifiInfo wifiInfo = WifiDiscoveryActivity.this.wifiManager.getConnectionInfo();
            String SSID = InternetUtils.removeQuote(wifiInfo.getSSID());
            if (SSID.equals(WifiDiscoveryActivity.this.targetWifiSSID)) {
                Log.d(WifiDiscoveryActivity.class.getName(), "onWifiNetworkInfosRequested().timerTaskConnectToTargetWiFi().run() OPERATING SYSTEM ALREADY CONNECTED TO TARGET WIFI");
            } else {
                // Disconnects, disables and removes the current network and saves the
                // configuration, so the system does not rejoin it in place of the target.
                WifiDiscoveryActivity.this.wifiManager.disconnect();
                WifiDiscoveryActivity.this.wifiManager.disableNetwork(wifiInfo.getNetworkId());
                WifiDiscoveryActivity.this.wifiManager.removeNetwork(wifiInfo.getNetworkId());
                WifiDiscoveryActivity.this.wifiManager.saveConfiguration();
                Log.d(WifiDiscoveryActivity.class.getName(), "onWifiNetworkInfosRequested().timerTaskConnectToTargetWiFi().run() DISCONNECT FROM " + SSID + " AND CONNECTING TO TARGET WIFI : " + WifiDiscoveryActivity.this.targetWifiSSID);
                InternetUtils.connectOperatingSystemToWifiAccessPoint(WifiDiscoveryActivity.this.targetWifiSSID,
                                                                      WifiDiscoveryActivity.this.targetWifiPassword, WifiDiscoveryActivity.this.wifiManager);
                // Both flags are set again so the next connectivity broadcast sends the network
                // details and resumes provisioning once the target is reached.
                WifiDiscoveryActivity.this.isWaitingForTargetWifiInfos = true;
                WifiDiscoveryActivity.this.isWaitingForConnectionToTargetWifi = true;

            }
        }
    }
}
