/*
 * A time of day as an hour and a minute, with no range check on either.
 */
package com.melmelio.core.util;

import java.io.Serializable;

public class Hour implements Serializable {

    public int hourOfDay;
    public int minute;

    public Hour(int hourOfDay, int minute) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
    }
}
