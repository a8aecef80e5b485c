/*
 * Builds the default program, which turns the light on at Hour(8, 0) with the default scene.
 */
package com.melmelio.core.model.schedules;

import com.melmelio.core.util.Hour;

/**
 * Turns the light on (turnOn) or off at startTime.
 */
public class Program extends ScheduleTimer {

    public boolean turnOn = true;

    public static Program getDefaultProgram(boolean existOneColor, int fixedWhiteTemperature) {
        Program program = new Program();
        program.setDefaultScene(existOneColor, fixedWhiteTemperature);
        program.startTime = new Hour(8, 0);
        return program;
    }
}
