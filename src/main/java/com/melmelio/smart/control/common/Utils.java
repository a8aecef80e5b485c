/*
 * Helpers for device screens: a property test on a controller's device, and weekday labels from
 * the locale's names.
 */
package com.melmelio.smart.control.common;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.melmelio.core.DeviceController;

import java.text.DateFormatSymbols;

public class Utils {

    /**
     * Whether the controller's device has that property.
     */
    public static boolean hasProperty(DeviceController controller, String property) {
        return controller.getDevice().getProperties().contains(property);
    }

    /**
     * Labels the view with characters [start, end) of the weekday's localized name, Sunday 0.
     */
    public static void setWeekdayName(Fragment fragment, int day, int start, int end, TextView view) {
        // getWeekdays is 1-based, hence day + 1: day 0 gives Sunday and day 6 gives Saturday. end
        // must not exceed the name's length.
        String name = DateFormatSymbols.getInstance(fragment.getResources().getConfiguration().locale).getWeekdays()[day + 1];
        view.setText(name.substring(start, end));
    }
}
