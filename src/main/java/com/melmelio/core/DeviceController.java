/*
 * Connects to one device's control port on a single background thread, exchanges one-line requests
 * with it, and hands the results to listeners on the main thread. The constructor queues the
 * connect. read and write queue their requests behind it on the same single-thread executor, so
 * requests go out one at a time and never before the connect attempt ends. Each request writes a
 * line and blocks for one answer line. A failed exchange clears mConnected, and after that later
 * requests return null and report nothing. post delivers each event to the current listener list
 * on the main looper.
 */
package com.melmelio.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The link to one device's control port. Values are written and read under an identifier, as
 * their serialized form in Base64 on one text line: "WRITE id value" is answered "OK", "READ id"
 * by the value, or an empty line when none was written. The network work runs on a background
 * thread; the listeners are called on the main looper.
 */
public class DeviceController {

    private final Device mDevice;
    private final CopyOnWriteArrayList<DeviceListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * A single thread keeps the connect and every request in the order they were queued, so one
     * request can never read the answer line meant for another.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Socket mSocket;
    private BufferedReader mReader;
    private PrintWriter mWriter;
    /**
     * volatile because the executor thread sets it while registerDeviceListener reads it on the
     * caller's thread.
     */
    private volatile boolean mConnected;

    public DeviceController(Device device) {
        mDevice = device;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] hostAndPort = mDevice.address.split(":");
                    mSocket = new Socket(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
                    mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
                    // autoflush makes println send each request at once, so the readLine that
                    // follows never waits on a line that was never sent.
                    mWriter = new PrintWriter(mSocket.getOutputStream(), true);
                    // Set only after the reader and writer exist, because request checks this flag
                    // before it uses them.
                    mConnected = true;
                    post(new Event() {
                        @Override
                        public void on(DeviceListener listener) {
                            listener.onConnected(DeviceController.this);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    // A failed connect leaves mConnected false, so every later read and write
                    // returns without an answer and no listener hears anything.
                    Log.e(DeviceController.this, "connection to " + mDevice.address + " failed: " + e);
                }
            }
        });
    }

    public Device getDevice() {
        return mDevice;
    }

    /**
     * Calls onConnected at once when the device is already connected.
     */
    public void registerDeviceListener(DeviceListener listener) {
        mListeners.add(listener);
        // This runs on the caller's thread rather than being posted, so a listener registered from
        // the main thread gets onConnected before this method returns.
        if (mConnected) listener.onConnected(this);
    }

    public void unregisterDeviceListener(DeviceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Asks the device for the value stored under identifier; onRead gets it, or null.
     */
    public void read(final String identifier) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // null means the controller is not connected or the exchange failed, and nothing
                // is reported in that case.
                final String answer = request("READ " + identifier);
                if (answer == null) return;
                post(new Event() {
                    @Override
                    public void on(DeviceListener listener) {
                        // each listener decodes its own copy, so that no two share the value
                        listener.onRead(DeviceController.this, identifier, answer.isEmpty() ? null : decode(answer));
                    }
                });
            }
        });
    }

    /**
     * Stores the value on the device under identifier; onWrite gets it once the device confirms.
     */
    public void write(final String identifier, final Object value) {
        // Encoding happens on the caller's thread, so a value that cannot be serialized throws
        // IllegalArgumentException here rather than on the executor. The bytes sent reflect the
        // value as it was at the call.
        final String encoded = encode(value);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Any answer other than "OK", or no answer at all, drops the write without a
                // report. onWrite receives the caller's own object, not a decoded copy.
                if (!"OK".equals(request("WRITE " + identifier + " " + encoded))) return;
                post(new Event() {
                    @Override
                    public void on(DeviceListener listener) {
                        listener.onWrite(DeviceController.this, identifier, value);
                    }
                });
            }
        });
    }

    private String request(String line) {
        // Keeps mWriter and mReader from being used before the connect finishes or after a
        // failure.
        if (!mConnected) return null;
        try {
            mWriter.println(line);
            String answer = mReader.readLine();
            // readLine returns null at end of stream. Turning that into an IOException sends a
            // closed connection down the same failure path as other errors.
            if (answer == null) throw new IOException("closed by the device");
            return answer;
        } catch (IOException e) {
            // Nothing in this class sets the flag back to true, so after one failure the
            // controller stays unusable.
            mConnected = false;
            Log.e(this, "request to " + mDevice.address + " failed: " + e);
            return null;
        }
    }

    private void post(final Event event) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // mListeners is copy-on-write, so a listener that unregisters itself during the
                // loop does not disturb the iteration. Listeners added between post and this run
                // are included.
                for (DeviceListener listener : mListeners) event.on(listener);
            }
        });
    }

    /**
     * The serialized form of a value, in Base64.
     */
    public static String encode(Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream output = new ObjectOutputStream(bytes);
            output.writeObject(value);
            output.close();
            // NO_WRAP keeps the Base64 on one line, which the line-based protocol needs: a line
            // break inside it would split the request in two.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            // Wrapped as unchecked so callers such as write and Schedule.deepClone need no try
            // block. A value that is not Serializable fails here, because NotSerializableException
            // is an IOException.
            throw new IllegalArgumentException(e);
        }
    }

    public static Object decode(String encoded) {
        try {
            // Reverses encode: the Base64 is decoded without line breaks, then exactly one object
            // is read from the bytes.
            return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP))).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * One callback to deliver to each listener; post runs it over the whole list.
     */
    private interface Event {
        void on(DeviceListener listener);
    }

    public interface DeviceListener {

        void onConnected(DeviceController controller);

        /**
         * values[0] is the value read, null when the device holds none.
         */
        void onRead(DeviceController controller, String identifier, Object... values);

        /**
         * values[0] is the value written.
         */
        void onWrite(DeviceController controller, String identifier, Object... values);
    }
}
