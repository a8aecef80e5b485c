/*
 * Base class of the schedules. It is serializable so deepClone can copy a schedule by sending it
 * through DeviceController.encode and decode. Subclasses fill in their defaults through
 * setDefaultScene.
 */
package com.melmelio.core.model.schedules;

import android.graphics.Color;

import com.melmelio.core.DeviceController;

import java.io.Serializable;

/**
 * What a light does on its own at set times. The scene depends on the mode: 0 white, an Integer
 * temperature in kelvin; 1 colour, a float[3] HSV colour; 2 sequence, a Sequence.
 */
public class Schedule implements Serializable {

    public static final int DEFAULT_WHITE_TEMPERATURE = 2700;

    public boolean enabled;
    /**
     * Sunday is 0.
     */
    public boolean[] daysOfWeek = new boolean[7];
    public int mode;
    public Object scene;
    public int brightness = 100;
    /**
     * transient, so a copy made by deepClone, or any deserialized schedule, starts with no pending
     * change.
     */
    private transient boolean mHasChangeToSave;

    public boolean hasChangeToSave() {
        return mHasChangeToSave;
    }

    public void setHasChangeToSave(boolean hasChangeToSave) {
        mHasChangeToSave = hasChangeToSave;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Schedule deepClone() {
        // Copies every field reachable from the schedule, scene included, except the transient
        // mHasChangeToSave.
        return (Schedule) DeviceController.decode(DeviceController.encode(this));
    }

    /**
     * A colour light gets a warm colour, a white one its fixed temperature or a warm white.
     */
    void setDefaultScene(boolean existOneColor, int fixedWhiteTemperature) {
        // -1 means the light has no fixed white temperature. With a fixed one, even a colour light
        // gets mode 0: for example 4000 stays 4000. A white-only light with -1 gets 2700.
        if (existOneColor && fixedWhiteTemperature == -1) {
            float[] color = new float[3];
            Color.colorToHSV(Color.rgb(255, 160, 60), color);
            mode = 1;
            scene = color;
        } else {
            mode = 0;
            scene = fixedWhiteTemperature != -1 ? fixedWhiteTemperature : DEFAULT_WHITE_TEMPERATURE;
        }
    }
}
