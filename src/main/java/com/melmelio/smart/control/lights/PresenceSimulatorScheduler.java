/*
 * A LinearLayout with 24 equal-width child views, one per hour, coloured from a boolean array. A
 * tap flips its hour, redraws and passes the whole array to the listener. setSchedule replaces the
 * array from outside.
 */
package com.melmelio.smart.control.lights;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The 24 hours of a day in a row of cells; a tap turns an hour on or off.
 */
public class PresenceSimulatorScheduler extends LinearLayout {

    private static final int COLOR_ON = Color.rgb(255, 143, 0);
    private static final int COLOR_OFF = Color.rgb(189, 189, 189);

    /**
     * Index is the hour, 0 to 23; showSchedule reads all 24 entries, so a shorter array fails.
     */
    private boolean[] mSchedule = new boolean[24];
    private OnSchedulerChangeListener mListener;

    public PresenceSimulatorScheduler(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < 24; i++) {
            // Final copy of the loop index for the click listener to capture.
            final int hour = i;
            View cell = new View(context);
            // Width 0 with weight 1 shares the row equally among the 24 cells.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            params.setMargins(1, 0, 1, 0);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSchedule[hour] = !mSchedule[hour];
                    showSchedule();
                    if (mListener != null) mListener.onSchedulerChange(mSchedule);
                }
            });
            addView(cell, params);
        }
        showSchedule();
    }

    public void setSchedule(boolean[] schedule) {
        // Copied, so later taps do not write into the caller's array.
        mSchedule = schedule.clone();
        showSchedule();
    }

    public void setFragmentForCallback(OnSchedulerChangeListener listener) {
        mListener = listener;
    }

    private void showSchedule() {
        for (int i = 0; i < 24; i++) getChildAt(i).setBackgroundColor(mSchedule[i] ? COLOR_ON : COLOR_OFF);
    }

    public interface OnSchedulerChangeListener {

        void onSchedulerChange(boolean[] result);
    }
}
