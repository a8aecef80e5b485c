/*
 * Runs one Wi-Fi setup at a time on its own thread. prepare fills mRequest with the cloud and
 * Wi-Fi fields, then start launches a fresh worker that runs either discover over UDP or
 * provisionAccessPoint over TCP. Both end in finish, which saves the answering light through
 * DeviceManager and reports success, or else they report a failure. Cancelling, restarting and
 * stale workers are told apart by comparing the current thread with mWorker, so an older worker
 * goes quiet once it has been replaced. In access point mode the worker blocks on mNetworkInfos
 * until the app answers through sendWifiNetworkInfos.
 */
package com.melmelio.core.impl;

import android.content.res.Resources;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sets a light up on Wi-Fi: sends it the credentials of the target Wi-Fi and the cloud infos,
 * and keeps the light that answers with DeviceManager. Discovery mode sends them over UDP to the
 * address of settings.xml until a light answers or the discovery timeout runs out; access point
 * mode talks over TCP to the light whose access point the phone joined, which asks for the
 * network infos before it finishes. Messages are blocks of "key=value" lines (Properties), ended
 * by an empty line over TCP. The work runs on a background thread.
 */
public class ESPTouchFinder {

    public enum DISCOVERY_STATUS {
        DISCOVERY_SUCCESS, DISCOVERY_FAILURE
    }

    /**
     * The steps reported through onCurrentStepUpdate, in the order provisionAccessPoint reaches
     * them; discover reaches only STEP_JOINED, through finish.
     */
    public static final int STEP_CONNECTING = 1;
    public static final int STEP_SENDING_CREDENTIALS = 2;
    public static final int STEP_NETWORK_INFOS = 3;
    public static final int STEP_JOINED = 4;

    /**
     * Filled once in the static block and returned as is by getProvisioningStepLabelMap, so every
     * caller shares this same map.
     */
    private static final Map<Integer, Integer> STEP_LABELS = new HashMap<>();

    static {
        STEP_LABELS.put(STEP_CONNECTING, R.string.provisioning_step_connecting);
        STEP_LABELS.put(STEP_SENDING_CREDENTIALS, R.string.provisioning_step_sending_credentials);
        STEP_LABELS.put(STEP_NETWORK_INFOS, R.string.provisioning_step_network_infos);
        STEP_LABELS.put(STEP_JOINED, R.string.provisioning_step_joined);
    }

    /**
     * volatile because it is set on the caller's thread and read by the worker thread.
     */
    private volatile WifiProvisioningListener mListener;
    private final Properties mRequest = new Properties();
    /**
     * Holds the answer from sendWifiNetworkInfos until the access point worker takes it. start
     * clears it so an answer meant for an earlier run is never sent to the next light.
     */
    private final BlockingQueue<Properties> mNetworkInfos = new LinkedBlockingQueue<>();
    /**
     * The task of the last start, so resumeProvisioning can run it again with the same mRequest.
     */
    private Runnable mLastRun;
    /**
     * The thread of the current setup. A worker that no longer matches this field has been
     * replaced and stops reporting.
     */
    private volatile Thread mWorker;
    /**
     * The socket of the current setup. start and cancelDiscovery close it to wake a worker blocked
     * in receive, connect or readLine.
     */
    private volatile Closeable mConnection;
    private volatile boolean mCancelled;

    public ESPTouchFinder(WifiProvisioningListener listener) {
        mListener = listener;
    }

    public void setProvisioningListener(WifiProvisioningListener listener) {
        mListener = listener;
    }

    /**
     * The string resource of each step's label.
     */
    public static Map<Integer, Integer> getProvisioningStepLabelMap() {
        return STEP_LABELS;
    }

    public void prepareWifiDeviceDiscovery(WifiProvisioningListener listener, String env, String cloudId, String userId, String token,
                                           String SSID, String BSSID, String phoneIp, boolean reprovision) {
        prepare(listener, env, cloudId, userId, token, SSID, reprovision);
        // String.valueOf turns a null argument into the text "null", where Properties.setProperty
        // would throw on a null value.
        mRequest.setProperty("bssid", String.valueOf(BSSID));
        mRequest.setProperty("phone_ip", String.valueOf(phoneIp));
    }

    public void startWifiDeviceDiscovery(String password) {
        // Relies on prepareWifiDeviceDiscovery having run first; without it, the rest of mRequest
        // is whatever the last setup left there.
        mRequest.setProperty("password", String.valueOf(password));
        start(new Runnable() {
            @Override
            public void run() {
                discover();
            }
        });
    }

    public void startProvisioningAccessPointDevice(WifiProvisioningListener listener, String env, String cloudId, String userId, String token,
                                                   String SSID, String password, String accessPointSSID, boolean reprovision) {
        prepare(listener, env, cloudId, userId, token, SSID, reprovision);
        mRequest.setProperty("password", String.valueOf(password));
        mRequest.setProperty("access_point_ssid", String.valueOf(accessPointSSID));
        start(new Runnable() {
            @Override
            public void run() {
                provisionAccessPoint();
            }
        });
    }

    /**
     * The answer to onWifiNetworkInfosRequested: the phone's address and netmask on the target
     * Wi-Fi.
     */
    public void sendWifiNetworkInfos(String ip, String netmask) {
        // Handed over through a queue, so a worker waiting in take wakes as soon as the entry
        // arrives. An entry offered after start but before the light asks still waits in the queue
        // and is used.
        Properties infos = new Properties();
        infos.setProperty("ip", ip);
        infos.setProperty("netmask", netmask);
        mNetworkInfos.offer(infos);
    }

    /**
     * Runs the last setup again when it was interrupted; does nothing while it runs.
     */
    public synchronized void resumeProvisioning() {
        // start always sets mWorker together with mLastRun, so mWorker is not null here. A run
        // that has ended, whether it failed or succeeded, starts again from the beginning on a new
        // thread.
        if (mLastRun != null && !mWorker.isAlive()) start(mLastRun);
    }

    /**
     * Stops the setup that runs, which then reports nothing more.
     */
    public synchronized void cancelDiscovery() {
        // Set before closing so the worker, once woken by the closed socket or the interrupt, sees
        // cancelled() and reports nothing.
        mCancelled = true;
        closeConnection();
        // The interrupt wakes a worker blocked in mNetworkInfos.take, which closing the socket
        // alone would not do.
        if (mWorker != null) mWorker.interrupt();
    }

    /**
     * Whether the setup of the calling thread was cancelled, or replaced by a newer one.
     */
    private boolean cancelled() {
        // For example, once start has replaced worker A with worker B, A sees
        // Thread.currentThread() != mWorker and drops its results even though mCancelled is false.
        return mCancelled || Thread.currentThread() != mWorker;
    }

    /**
     * Keeps the connection that cancelling closes; fails when the setup was already cancelled.
     */
    private synchronized void keep(Closeable connection) throws IOException {
        // synchronized with start and cancelDiscovery, so a socket opened just after a cancel is
        // refused here. Its try-with-resources then closes it, instead of it staying open where no
        // close would reach it.
        if (cancelled()) throw new IOException("cancelled");
        mConnection = connection;
    }

    private void prepare(WifiProvisioningListener listener, String env, String cloudId, String userId, String token, String SSID, boolean reprovision) {
        mListener = listener;
        // Cleared first so keys left by an earlier setup, such as bssid or access_point_ssid, do
        // not go out with this one.
        mRequest.clear();
        mRequest.setProperty("env", String.valueOf(env));
        mRequest.setProperty("cloud_id", String.valueOf(cloudId));
        mRequest.setProperty("user_id", String.valueOf(userId));
        mRequest.setProperty("token", String.valueOf(token));
        mRequest.setProperty("ssid", String.valueOf(SSID));
        mRequest.setProperty("reprovision", String.valueOf(reprovision));
    }

    /**
     * Starts the setup afresh: one that runs ends, and reports nothing more.
     */
    private synchronized void start(Runnable run) {
        Thread running = mWorker;
        mCancelled = false;
        // Drops network infos that were sent for a previous run.
        mNetworkInfos.clear();
        mLastRun = run;
        // mWorker is replaced before the old socket is closed and the old thread interrupted. The
        // old worker, woken by either one, therefore already finds itself cancelled() and stays
        // silent.
        mWorker = new Thread(run, "wifi-setup");
        closeConnection();
        if (running != null) running.interrupt();
        mWorker.start();
    }

    private void discover() {
        mListener.discoveryStarted();
        Resources resources = SingletonApplication.INSTANCE.getResources();
        // try-with-resources closes the socket on every way out, including the early return after
        // finish.
        try (DatagramSocket socket = new DatagramSocket()) {
            keep(socket);
            // Properties.store also writes a leading "#" timestamp line, which Properties.load
            // skips as a comment.
            byte[] request = toText(mRequest).getBytes("UTF-8");
            DatagramPacket packet = new DatagramPacket(request, request.length, InetAddress.getByName(resources.getString(R.string.wifi_setup_host)),
                    resources.getInteger(R.integer.wifi_setup_discovery_port));
            // The timeout is taken in milliseconds, since it is added to currentTimeMillis. The
            // same resource serves as the connect timeout in provisionAccessPoint.
            long deadline = System.currentTimeMillis() + resources.getInteger(R.integer.wifi_discovery_timeout);
            socket.setBroadcast(true);
            // Each receive waits at most 250 ms, so the request is resent about four times a
            // second until the deadline or a cancel. For example, a 10000 ms timeout allows about
            // 40 sends.
            socket.setSoTimeout(250);
            // One buffer is reused for every receive; answer.getLength() below limits each read to
            // the bytes of the latest datagram.
            byte[] buffer = new byte[8192];
            while (System.currentTimeMillis() < deadline && !cancelled()) {
                socket.send(packet);
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // No answer yet: the loop checks the deadline and the cancel flag, then sends
                    // again.
                    continue;
                }
                // The first datagram received ends discovery, and its sender's address becomes the
                // host part of the kept device's address.
                finish(fromText(new String(answer.getData(), 0, answer.getLength(), "UTF-8")), answer.getAddress().getHostAddress());
                return;
            }
            // Reached when the deadline passes with no answer. A cancelled or replaced run ends
            // without any report.
            if (!cancelled()) mListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_FAILURE, resources.getString(R.string.no_device_answered));
        } catch (IOException e) {
            // e.getMessage() fills the resource's placeholder. The IOException that keep throws
            // after a cancel is silenced by the same cancelled() check.
            if (!cancelled()) mListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_FAILURE, resources.getString(R.string.light_link_lost, e.getMessage()));
        }
    }

    private void provisionAccessPoint() {
        mListener.discoveryStarted();
        Resources resources = SingletonApplication.INSTANCE.getResources();
        try (Socket socket = new Socket()) {
            keep(socket);
            mListener.onCurrentStepUpdate(STEP_CONNECTING);
            socket.connect(new InetSocketAddress(resources.getString(R.string.wifi_setup_host), resources.getInteger(R.integer.wifi_setup_access_point_port)),
                    resources.getInteger(R.integer.wifi_discovery_timeout));
            BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            OutputStream output = socket.getOutputStream();
            mListener.onCurrentStepUpdate(STEP_SENDING_CREDENTIALS);
            // The extra newline after the stored lines gives the empty line that ends a block in
            // this TCP exchange.
            output.write((toText(mRequest) + "\n").getBytes("UTF-8"));
            Properties answer = readBlock(input);
            // The light answers either with its result at once or first with
            // request=network_infos. Only one such round is handled, and the second block goes to
            // finish whatever it holds.
            if ("network_infos".equals(answer.getProperty("request"))) {
                mListener.onCurrentStepUpdate(STEP_NETWORK_INFOS);
                mListener.onWifiNetworkInfosRequested();
                // Blocks until sendWifiNetworkInfos offers an entry. The interrupt from
                // cancelDiscovery or start ends the wait with InterruptedException.
                output.write((toText(mNetworkInfos.take()) + "\n").getBytes("UTF-8"));
                answer = readBlock(input);
            }
            // The host is the address the phone connected to, so the kept address is that host
            // plus the control_port from the answer.
            finish(answer, socket.getInetAddress().getHostAddress());
        } catch (IOException | InterruptedException e) {
            if (!cancelled()) mListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_FAILURE, resources.getString(R.string.light_link_lost, e.getMessage()));
        }
    }

    /**
     * Keeps the light that answered at host, or reports its refusal.
     */
    private void finish(Properties answer, String host) {
        // An answer carrying error is a refusal, and its text goes straight to the listener as the
        // failure message.
        String error = answer.getProperty("error");
        if (error != null) {
            mListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_FAILURE, error);
            return;
        }
        mListener.onCurrentStepUpdate(STEP_JOINED);
        mListener.onConnectionToWifiNetwork(answer.getProperty("ssid"), answer.getProperty("name"));
        // Defaults to "" so parseProperties gets an empty list rather than a null.
        String properties = answer.getProperty("properties", "");
        DeviceManager.getInstance().saveDevice(new Device(answer.getProperty("uuid"), answer.getProperty("name"), host + ":" + answer.getProperty("control_port"),
                Device.parseProperties(properties),
                Integer.parseInt(answer.getProperty("fixed_white_temperature", "-1"))));
        mListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_SUCCESS, null);
    }

    private void closeConnection() {
        // Read into a local once, because another thread may replace mConnection between the null
        // check and close.
        Closeable connection = mConnection;
        try {
            if (connection != null) connection.close();
        } catch (IOException ignored) {
            // closing is all that is asked
        }
    }

    private static String toText(Properties properties) throws IOException {
        StringWriter text = new StringWriter();
        properties.store(text, null);
        return text.toString();
    }

    private static Properties fromText(String text) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader(text));
        return properties;
    }

    /**
     * Reads the lines up to an empty one.
     */
    private static Properties readBlock(BufferedReader input) throws IOException {
        StringBuilder block = new StringBuilder();
        // A null line is end of stream and enters the loop only to throw. The loop stops at the
        // first empty line, which is not added to the block.
        for (String line = input.readLine(); line == null || !line.isEmpty(); line = input.readLine()) {
            if (line == null) throw new IOException("the light closed the connection");
            block.append(line).append('\n');
        }
        return fromText(block.toString());
    }
}
