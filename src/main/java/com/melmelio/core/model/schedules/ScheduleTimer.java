/*
 * Adds a timeout text to the start and end times it inherits.
 */
package com.melmelio.core.model.schedules;

/**
 * A schedule that acts once a delay has run out, shown as its timeout text.
 */
public class ScheduleTimer extends StartAndEndTime {

    public String timeout;
}
