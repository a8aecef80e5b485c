/*
 * A base class for the Robolectric tests. Before each test it starts a Parse server class, signs a
 * user in, turns the GPS provider on and puts the phone on Wi-Fi "Home"; after each test it closes
 * everything it started. start finds a class by name and calls its static start method, and
 * startLight goes through it. joinWifi, idle, waitFor and screen drive and read the shadowed
 * system from the test thread.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The stand-ins of stubs/ around each test, a signed-in user, and the phone on Wi-Fi "Home". */
public abstract class StandIns {

    /**
     * Closed in insertion order after each test; start adds to it, so callers don't have to.
     */
    protected final List<AutoCloseable> standIns = new ArrayList<>();

    @Before
    public void signInOnHomeWifi() throws Exception {
        // Started before the log-in, which needs a server that answers.
        standIns.add(start("ParseServer"));
        ParseUser.logIn("alice", "s3cret");
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        joinWifi("Home");
    }

    @After
    public void stopStandIns() throws Exception {
        for (AutoCloseable standIn : standIns) standIn.close();
    }

    /** Starts the stand-in of stubs/ of that class name with those arguments. */
    protected AutoCloseable start(String standIn, String... args) throws Exception {
        // The name has no package, so the class must be in the default package; the cast to Object
        // passes args as the single String[] parameter instead of spreading it as invoke's
        // varargs.
        AutoCloseable started = (AutoCloseable) Class.forName(standIn).getMethod("start", String[].class).invoke(null, (Object) args);
        standIns.add(started);
        return started;
    }

    protected AutoCloseable startLight(String uuid, String name, int controlPort, String... more) throws Exception {
        // Example: startLight("uuid-3", "Lamp", 28703, "--wifi-password", "right") starts
        // WifiLight with --uuid uuid-3 --name Lamp --control-port 28703 --wifi-password right.
        String[] args = {"--uuid", uuid, "--name", name, "--control-port", String.valueOf(controlPort)};
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return start("WifiLight", all);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object standIn, String name) throws Exception {
        // Only public fields are found; a wrong T shows up as a ClassCastException where the
        // result is assigned.
        return (T) standIn.getClass().getField(name).get(standIn);
    }

    /** The phone joins that Wi-Fi (null: loses Wi-Fi), and the system says so. */
    protected static void joinWifi(String SSID) {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        if (SSID != null) shadowOf(wifiInfo).setSSID(SSID); // else the system's <unknown ssid>, unquoted
        shadowOf(wifiInfo).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        DhcpInfo dhcpInfo = new DhcpInfo();
        // DhcpInfo keeps addresses in little-endian order, so 0x00FFFFFF reads as 255.255.255.0.
        dhcpInfo.netmask = 0x00FFFFFF;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // With a null SSID there is no active network at all, so the app sees Wi-Fi lost rather
        // than an unknown Wi-Fi.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(SSID == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast lets the app's connectivity receivers react, and idle runs them before
        // joinWifi returns.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    protected static void idle() {
        // Runs the main-looper tasks already due; it doesn't move the clock forward for delayed
        // ones.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // A condition that holds on the first call returns at once; the 20 ms sleep gives
        // background threads time between checks.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            idle();
            Thread.sleep(20);
        }
    }

    /** The texts a view shows, one a line. */
    protected static String screen(View view) {
        // A hidden or gone view drops its whole subtree; TextView subclasses such as buttons and
        // edit fields count as text, and other views without children add nothing.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text.append(screen(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
