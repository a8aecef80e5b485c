/*
 * Sets thumb and progress tints on a seek bar by calling the platform setters directly, with no
 * fallback for older API levels.
 */
package com.melmelio.smart.control;

import android.content.res.ColorStateList;
import android.widget.AbsSeekBar;

public class AbsSeekBarCompat {

    public static void setThumbTintList(AbsSeekBar seekBar, ColorStateList tint) {
        seekBar.setThumbTintList(tint);
    }

    public static void setProgressTintList(AbsSeekBar seekBar, ColorStateList tint) {
        seekBar.setProgressTintList(tint);
    }
}
