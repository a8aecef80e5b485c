/*
 * Shows a 24-hour time picker in a dialog and reports to one listener, with the picked hour and
 * minute on OK or the no-time value when cancelled.
 */
package com.melmelio.smart.control.lights;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melmelio.smart.control.R;

/**
 * Picks a time of day. Its seek bar, text and "never" check box are for callers that need them;
 * the check box is hidden until a caller shows it.
 */
public class TimePickerDialog extends Dialog {

    private final TimePicker mTimePicker;

    public TimePickerDialog(Context context, final OnTimeSetListener listener, int hour, int minute) {
        super(context);
        setContentView(R.layout.dialog_time_picker);
        mTimePicker = findViewById(R.id.time_picker);
        // Set before the hour, so a value such as 18 shows as 18 and not in a 12-hour form.
        mTimePicker.setIs24HourView(true);
        mTimePicker.setHour(hour);
        mTimePicker.setMinute(minute);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called before dismiss; dismiss does not run the cancel listener,
                // so OK reports exactly once.
                listener.onTimeSet(TimePickerDialog.this, mTimePicker.getHour(), mTimePicker.getMinute());
                dismiss();
            }
        });
        // Cancelling, for instance with Back, lands here and never in the OK path.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onTimeSet(TimePickerDialog.this, -1, -1);
            }
        });
    }

    public TimePicker getTimePicker() {
        return mTimePicker;
    }

    public SeekBar getSeekBar() {
        // Looked up on each call rather than kept in a field, like the getters below.
        return findViewById(R.id.seek_bar);
    }

    public TextView getTextView() {
        return findViewById(R.id.text);
    }

    public LinearLayout getLayoutCheckBox() {
        return findViewById(R.id.layout_checkbox);
    }

    public CheckBox getCheckBox() {
        return findViewById(R.id.checkbox);
    }

    public interface OnTimeSetListener {

        /**
         * hour and minute are -1 when no time was chosen.
         */
        void onTimeSet(TimePickerDialog dialog, int hour, int minute);
    }
}
