/*
 * First setup screen; its buttons call into WifiDiscoveryActivity. Discovery mode clears the
 * access point flag and goes straight to credentials. Access point mode only asks the activity to
 * prepare, and the activity later calls displayWifiAccessPointReady to reveal the block with the
 * continue button. Help picks its page from the activity's current mode.
 */
package com.melmelio.smart.control;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The first step of Wi-Fi setup: the choice between discovery mode and access point mode, with
 * the help of each.
 */
public class WifiDiscoveryFragment extends Fragment {

    /**
     * Outlives the view, so onCreateView restores the ready block's visibility when the view is
     * rebuilt.
     */
    private boolean mAccessPointReady;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_discovery, container, false);
        // Captured once for all four listeners; the fragment must be attached to a
        // WifiDiscoveryActivity.
        final WifiDiscoveryActivity activity = (WifiDiscoveryActivity) getActivity();
        view.findViewById(R.id.discovery_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.setIsWifiAccessPointMode(false);
                activity.displayCredentialsFragment();
            }
        });
        view.findViewById(R.id.access_point_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.prepareWifiAccessPointMode();
            }
        });
        view.findViewById(R.id.access_point_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.displayCredentialsFragment();
            }
        });
        view.findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showHelp(activity.isWifiAccessPointMode() ? WifiDiscoveryActivity.HelpPage.ACCESS_POINT_MODE : WifiDiscoveryActivity.HelpPage.DISCOVERY_MODE);
            }
        });
        view.findViewById(R.id.access_point_ready).setVisibility(mAccessPointReady ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Shows how to open the light's access point, and offers the help of that mode in the menu.
     */
    public void displayWifiAccessPointReady() {
        mAccessPointReady = true;
        ((WifiDiscoveryActivity) getActivity()).setHelpMenuVisible(true);
        // The view may not exist yet when the activity calls this; the flag then covers it in
        // onCreateView.
        if (getView() != null) getView().findViewById(R.id.access_point_ready).setVisibility(View.VISIBLE);
    }
}
