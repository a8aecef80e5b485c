/*
 * Presence simulation with all 24 hours off and random timing off by default. The plug default
 * skips setDefaultScene, which leaves mode 0 and scene null.
 */
package com.melmelio.core.model.schedules;

/**
 * Turns the light on during the chosen hours of the day (schedule[hour]), at random times within
 * them when randomSchedule is set.
 */
public class PresenceSimulator extends Schedule {

    /**
     * Indexed by hour, 0 to 23.
     */
    public boolean[] schedule = new boolean[24];
    public boolean randomSchedule;

    public static PresenceSimulator getDefaultPresenceSimulator(boolean existOneColor, int fixedWhiteTemperature) {
        PresenceSimulator presenceSimulator = new PresenceSimulator();
        presenceSimulator.setDefaultScene(existOneColor, fixedWhiteTemperature);
        return presenceSimulator;
    }

    /**
     * A plug has no scene: it is on or off.
     */
    public static PresenceSimulator getDefaultPresenceSimulatorForPlug() {
        return new PresenceSimulator();
    }
}
