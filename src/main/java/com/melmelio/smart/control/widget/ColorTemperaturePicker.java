/*
 * Converts a colour temperature into an opaque RGB colour, channel by channel, from a piecewise
 * curve.
 */
package com.melmelio.smart.control.widget;

import android.graphics.Color;

public class ColorTemperaturePicker {

    /**
     * The colour of the white of that temperature, in kelvin (1000 to 40000), from the usual
     * fit of the black-body colours.
     */
    public static int getColor(int temperature) {
        double t = Math.max(1000, Math.min(40000, temperature)) / 100.0;
        // Example for 2700 K: t is 27, so red is 255, green 166 and blue 87; clamp cuts each
        // channel to an integer instead of rounding it.
        double red = t <= 66 ? 255 : 329.698727446 * Math.pow(t - 60, -0.1332047592);
        double green = t <= 66 ? 99.4708025861 * Math.log(t) - 161.1195681661 : 288.1221695283 * Math.pow(t - 60, -0.0755148492);
        double blue = t >= 66 ? 255 : t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307;
        return Color.rgb(clamp(red), clamp(green), clamp(blue));
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
