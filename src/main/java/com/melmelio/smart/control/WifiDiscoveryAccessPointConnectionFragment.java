/*
 * Shows the layout that asks the user to join the light's access point. When told the phone is
 * there, it hands off to its WifiDiscoveryActivity to start provisioning, so it must be attached
 * to that activity or the cast fails.
 */
package com.melmelio.smart.control;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Asks to join the light's own access point; setup goes on once the phone is there.
 */
public class WifiDiscoveryAccessPointConnectionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifi_discovery_access_point_connection, container, false);
    }

    public void onConnectionToAwoxAccessPoint() {
        ((WifiDiscoveryActivity) getActivity()).startProvisioningAccessPoint();
    }
}
