/*
 * Adds step labels to the results screen: each label replaces the message and keeps the current
 * state.
 */
package com.melmelio.smart.control;

/**
 * The progress and the outcome of access point mode, with the label of each step.
 */
public class WifiDiscoveryResultsAccessPointFragment extends WifiDiscoveryResultsFragment {

    public void displayStepLabel(String label) {
        update(null, label);
    }
}
