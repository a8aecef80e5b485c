/*
 * Holds a schedule's start and end times of day as Hour values. The fields are public as well as
 * behind accessors, so both ways read and write the same value.
 */
package com.melmelio.core.model.schedules;

import com.melmelio.core.util.Hour;

/**
 * A schedule that starts, and may end, at a time of day.
 */
public class StartAndEndTime extends Schedule {

    public Hour startTime;
    public Hour endTime;

    public Hour getStartTime() {
        return startTime;
    }

    public void setStartTime(Hour startTime) {
        this.startTime = startTime;
    }

    public Hour getEndTime() {
        return endTime;
    }

    public void setEndTime(Hour endTime) {
        this.endTime = endTime;
    }
}
