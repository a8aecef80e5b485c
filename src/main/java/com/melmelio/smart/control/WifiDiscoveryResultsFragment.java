/*
 * Every update call posts to the main looper, where it merges the state and the message before
 * show redraws. mState and mMessage outlive the view, so calls made before onCreateView are kept
 * and onViewCreated shows them. Each time show runs, it also reports SUCCESS or FAILURE to the
 * activity as flags.
 */
package com.melmelio.smart.control;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelio.core.impl.ESPTouchFinder;

/**
 * The progress and the outcome of discovery mode. Its calls may come off the main thread: they
 * are posted to it, and what they say is shown once the view exists.
 */
public class WifiDiscoveryResultsFragment extends Fragment {

    /**
     * The three states index STATE_LABELS, so their values must stay 0, 1 and 2 in that order.
     */
    private static final int RUNNING = 0;
    private static final int SUCCESS = 1;
    private static final int FAILURE = 2;
    private static final int[] STATE_LABELS = {R.string.discovery_running, R.string.discovery_success, R.string.discovery_failure};

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written only on the main thread, inside posted runnables.
     */
    private int mState = RUNNING;
    private String mMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_discovery_results, container, false);
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiDiscoveryActivity activity = (WifiDiscoveryActivity) getActivity();
                activity.cancelDiscovery();
                activity.restartWifiDiscovery();
            }
        });
        view.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiDiscoveryActivity activity = (WifiDiscoveryActivity) getActivity();
                // Clears the flag that show set on FAILURE before restarting; Cancel instead stops
                // the running discovery first.
                activity.setErrorOccured(false);
                activity.restartWifiDiscovery();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        show();
    }

    public void onDiscoveryStarted() {
        update(RUNNING, null);
    }

    public void onDiscoveryStopped(ESPTouchFinder.DISCOVERY_STATUS status) {
        // Any status other than DISCOVERY_FAILURE counts as success.
        update(status == ESPTouchFinder.DISCOVERY_STATUS.DISCOVERY_FAILURE ? FAILURE : SUCCESS, null);
    }

    public void displayErrorMessage(String message) {
        update(null, message);
    }

    /**
     * Sets the state and the message, each unless null, on the main thread.
     */
    void update(final Integer state, final String message) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null argument leaves that field alone. So displayErrorMessage keeps RUNNING,
                // and onDiscoveryStarted keeps the last message.
                if (state != null) mState = state;
                if (message != null) mMessage = message;
                show();
            }
        });
    }

    private void show() {
        WifiDiscoveryActivity activity = (WifiDiscoveryActivity) getActivity();
        // The flags are set even without a view, and again on every redraw. activity is null once
        // the fragment is detached, for example when a late post arrives.
        if (activity != null && mState == SUCCESS) activity.setSuccessOccured(true);
        if (activity != null && mState == FAILURE) activity.setErrorOccured(true);
        View view = getView();
        // With no view yet, the state waits for onViewCreated.
        if (view == null) return;
        view.findViewById(R.id.progress).setVisibility(mState == RUNNING ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.cancel).setVisibility(mState == RUNNING ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.retry).setVisibility(mState == FAILURE ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.status)).setText(getString(STATE_LABELS[mState]));
        ((TextView) view.findViewById(R.id.message)).setText(mMessage);
    }
}
