/*
 * SceneDialogFragment's parent must implement it; colour page choices call it.
 */
package com.melmelio.smart.control.lights;

public interface OnColorTemperatureClickListener {

    /**
     * In mode 0, color is a white temperature in kelvin; in mode 1 an ARGB colour.
     */
    void onColorTemperatureClick(int mode, int color);
}
