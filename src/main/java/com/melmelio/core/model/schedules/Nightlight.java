/*
 * Builds the default night light: the default scene at brightness 10 instead of Schedule's 100,
 * from Hour(22, 0) to Hour(6, 0), so the span crosses midnight.
 */
package com.melmelio.core.model.schedules;

import com.melmelio.core.util.Hour;

/**
 * A dim light through the night.
 */
public class Nightlight extends StartAndEndTime {

    public static Nightlight getDefaultNightlight(boolean existOneColor, int fixedWhiteTemperature) {
        Nightlight nightlight = new Nightlight();
        nightlight.setDefaultScene(existOneColor, fixedWhiteTemperature);
        nightlight.brightness = 10;
        nightlight.startTime = new Hour(22, 0);
        nightlight.endTime = new Hour(6, 0);
        return nightlight;
    }
}
