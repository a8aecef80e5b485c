/*
 * Plain holder that SceneDialogFragment fills from the favourite presets and passes to
 * OnFavoriteClickListener.
 */
package com.melmelio.smart.control.lights;

/**
 * A saved scene: a white (lightMode 0) of whiteTemperature at whiteBrightness, or a colour
 * (lightMode 1) at colorBrightness.
 */
public class Favorite {

    public String name;
    public int lightMode;
    public int whiteTemperature;
    public int color;
    public int whiteBrightness;
    public int colorBrightness;
}
