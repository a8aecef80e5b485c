/*
 * Builds the default dawn simulation: the light rises over 30 minutes before Hour(7, 0) and goes
 * off at Hour(8, 0), with a scene chosen from what the light can do.
 */
package com.melmelio.core.model.schedules;

import com.melmelio.core.util.Hour;

/**
 * A light that rises for dawnDuration minutes (0 to 60) before startTime; it stays on when endOn
 * is set, else it goes off at endTime.
 */
public class DawnSimulator extends StartAndEndTime {

    /**
     * false by default, so the default simulation goes off at endTime.
     */
    public boolean endOn;
    public int dawnDuration;

    public static DawnSimulator getDefaultDawnSimulator(boolean existOneColor, int fixedWhiteTemperature) {
        DawnSimulator dawnSimulator = new DawnSimulator();
        dawnSimulator.setDefaultScene(existOneColor, fixedWhiteTemperature);
        dawnSimulator.startTime = new Hour(7, 0);
        dawnSimulator.endTime = new Hour(8, 0);
        dawnSimulator.dawnDuration = 30;
        return dawnSimulator;
    }
}
