/*
 * Collects the target network's name and password and passes them to WifiDiscoveryActivity, which
 * decides whether the name is shown or typed. That choice is read again in every onResume, so a
 * change made while the fragment was away takes effect on return.
 */
package com.melmelio.smart.control;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The target Wi-Fi and its password. The SSID is shown, or typed when the app can't read it.
 */
public class WifiDiscoveryCredentialsFragment extends Fragment {

    private TextView mSSID;
    private EditText mSSIDInput;
    private EditText mPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_discovery_credentials, container, false);
        mSSID = view.findViewById(R.id.ssid);
        mSSIDInput = view.findViewById(R.id.ssid_input);
        mPassword = view.findViewById(R.id.password);
        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiDiscoveryActivity activity = (WifiDiscoveryActivity) getActivity();
                // In manual mode the typed SSID is stored before continueDiscovery, so discovery
                // uses it; otherwise the SSID the activity already holds stays.
                if (activity.isUseManualSSIDInput()) activity.setTargetWifiSSID(mSSIDInput.getText().toString());
                activity.continueDiscovery(mPassword.getText().toString());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        WifiDiscoveryActivity activity = (WifiDiscoveryActivity) getActivity();
        boolean manual = activity.isUseManualSSIDInput();
        mSSID.setText(activity.getTargetWifiSSID());
        // Exactly one of the label and the input is visible; the label's text is set even while
        // hidden.
        mSSID.setVisibility(manual ? View.GONE : View.VISIBLE);
        mSSIDInput.setVisibility(manual ? View.VISIBLE : View.GONE);
    }
}
