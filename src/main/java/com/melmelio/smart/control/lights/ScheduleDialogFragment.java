/*
 * Edits one lighting schedule of a device in a full-screen dialog and writes it back to the
 * device. The schedule can be a nightlight, dawn simulator, presence simulator, program or timer.
 * instantiate stores the type and a deep clone of the caller's schedule. onActivityCreated then
 * takes the first controller of the parent DeviceControlFragment, registers mListener, builds a
 * default schedule when none was given, shows only the rows that type uses, fills the widgets and
 * attaches listeners that edit mSchedule in place and flag it as changed. The save menu writes
 * mSchedule under a per-type identifier; mListener's onWrite passes the written value to the
 * parent and closes the dialog, while onConnected reads the device's current schedule and
 * refreshes the widgets.
 */
package com.melmelio.smart.control.lights;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Sequence;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.core.model.schedules.StartAndEndTime;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.AbsSeekBarCompat;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.common.Utils;
import com.melmelio.smart.control.widget.CardImageView;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

import java.util.ArrayList;

/**
 * The listener interfaces receive choices from the scene picker shown as a child fragment and grid
 * edits from the presence scheduler view, which gets this fragment through setFragmentForCallback.
 */
public class ScheduleDialogFragment extends DialogFragment implements OnFavoriteClickListener, OnColorTemperatureClickListener, OnSequenceClickListener, PresenceSimulatorScheduler.OnSchedulerChangeListener {

    /**
     * Inflated in onCreateView and bound by ButterKnife before onViewCreated runs.
     */
    public static int LAYOUT_ID = R.layout.dialog_fragment_schedule;

    /**
     * Set only by instantiate and not put into the arguments bundle, so a fragment re-created by
     * the framework starts with null here; onActivityCreated then dismisses.
     */
    public SCHEDULE_TYPE mType;
    /**
     * Assigned in onActivityCreated from the parent's controller list; stays null if the dialog is
     * dismissed before that, which onDestroy checks for.
     */
    public DeviceController mDeviceController;

    /**
     * Not bound by ButterKnife; onViewCreated looks it up by id.
     */
    public Toolbar mToolbar;
    /**
     * Also looked up again in onViewCreated with the same id, so both assignments yield the same
     * view.
     */
    @BindView(R.id.layout_start_time) public RelativeLayout mLayoutStartTime;
    @BindView(R.id.layout_end_time) public RelativeLayout mLayoutEndTime;
    @BindView(R.id.layout_turn_on_off) public RelativeLayout mLayoutOnOff;
    @BindView(R.id.layout_dawn_duration) public LinearLayout mLayoutDawnDuration;
    @BindView(R.id.layout_scheduler) public RelativeLayout mLayoutScheduler;
    @BindView(R.id.layout_random_scheduler) public RelativeLayout mLayoutRandomScheduler;
    @BindView(R.id.layout_scene) public LinearLayout mLayoutScene;
    /**
     * Grid used only by the presence simulator; its edits arrive through onSchedulerChange.
     */
    @BindView(R.id.scheduler) public PresenceSimulatorScheduler mScheduler;
    @BindView(R.id.start_time) public TextView mStartTime;
    @BindView(R.id.end_time) public TextView mEndTime;
    /**
     * Mirrors mSchedule.enabled for every schedule type.
     */
    @BindView(R.id.alarm_switch) public SwitchCompat mEnable;
    /**
     * Mirrors Program.turnOn; the row is visible only for program and timer.
     */
    @BindView(R.id.turn_on_off) public SwitchCompat mOnOff;
    @BindView(R.id.random_schedule_switch) public SwitchCompat mRandomScheduler;
    /**
     * Dawn duration in minutes, capped at 60 in onActivityCreated.
     */
    @BindView(R.id.dawn_duration) public SeekBar mDawnDuration;
    /**
     * daysOfWeek is indexed with day_7 at index 0 and day_1 to day_6 at indexes 1 to 6; the same
     * mapping is used in setup, DayClickListener and onRead.
     */
    @BindView(R.id.day_1) public TextView mondayTextView;
    @BindView(R.id.day_2) public TextView tuesdayTextView;
    @BindView(R.id.day_3) public TextView wednesdayTextView;
    @BindView(R.id.day_4) public TextView thursdayTextView;
    @BindView(R.id.day_5) public TextView fridayTextView;
    @BindView(R.id.day_6) public TextView saturdayTextView;
    @BindView(R.id.day_7) public TextView sundayTextView;
    @BindView(R.id.text_dawn) public TextView mTextDawn;
    @BindView(R.id.text_start_time) public TextView mTextStartTime;
    @BindView(R.id.text_end_time) public TextView mTextEndTime;
    /**
     * Swatch for white (mode 0) and colour (mode 1) scenes; it is hidden whenever a sequence is
     * shown.
     */
    @BindView(R.id.color) public CardImageView mColor;
    /**
     * Shows a sequence scene as a left-to-right gradient; it is hidden whenever a single colour is
     * shown.
     */
    @BindView(R.id.sequence) public ImageView mSequence;
    /**
     * Brightness slider; its thumb and track are tinted with the current scene's colour.
     */
    @BindView(R.id.brightness) public SeekBar mBrightness;
    /**
     * -1 until a scene is picked, then one of the SceneDialogFragment page constants; it is passed
     * to SceneDialogFragment.instantiate every time the picker opens.
     */
    public int mLastScenePage = -1;

    /**
     * Working copy edited in place by every listener. Its mode selects the type of scene: 0 holds
     * an int white temperature, 1 a float[3] HSV colour, any other value a Sequence.
     */
    public Schedule mSchedule;

    /**
     * Every value except TIMER is also read from the device under a matching identifier string in
     * mListener.
     */
    public enum SCHEDULE_TYPE {
        NIGHTLIGHT, DAWN_SIMULATOR, PRESENCE_SIMULATOR, PROGRAM, TIMER
    }

    /**
     * The schedule must be of the class that matches type, or the cast throws. TIMER ignores it
     * and leaves mSchedule null, so onActivityCreated builds a default instead.
     */
    public static ScheduleDialogFragment instantiate(SCHEDULE_TYPE type, Schedule schedule) {
        Bundle argument = new Bundle();

        ScheduleDialogFragment scheduleDialogFragment = new ScheduleDialogFragment();
        switch (type) {
            case NIGHTLIGHT:
                // Cloning lets the user discard edits without changing the caller's object; only a
                // save sends the copy to the device.
                scheduleDialogFragment.mSchedule = ((Nightlight) schedule).deepClone();
                break;
            case DAWN_SIMULATOR:
                scheduleDialogFragment.mSchedule = ((DawnSimulator) schedule).deepClone();
                break;
            case PRESENCE_SIMULATOR:
                scheduleDialogFragment.mSchedule = ((PresenceSimulator) schedule).deepClone();
                break;
            case PROGRAM:
                scheduleDialogFragment.mSchedule = ((Program) schedule).deepClone();
                break;
            case TIMER:
            default:
                break;
        }
        scheduleDialogFragment.mType = type;

        // The bundle is empty, so nothing here survives re-creation; see mType.
        scheduleDialogFragment.setArguments(argument);

        return scheduleDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title bar is drawn because the toolbar in the layout serves as the title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Done in onStart because the dialog's window exists only after the dialog is created;
            // this makes the dialog fill the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onActivityCreated so the controller stops calling back
        // into a destroyed fragment.
        if (mDeviceController != null) {
            mDeviceController.unregisterDeviceListener(mListener);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The toolbar is found by hand because it has no @BindView.
        mToolbar = view.findViewById(R.id.toolbar);
        mLayoutStartTime = view.findViewById(R.id.layout_start_time);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a type no title, default schedule or identifier can be chosen, so the dialog
        // closes itself.
        if (mType == null) {
            Log.e(ScheduleDialogFragment.class.getName(), "onActivityCreated() mType is null => close the dialog");
            dismiss();
            return;
        }

        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);

        // The parent must be a DeviceControlFragment with at least one controller; only the first
        // one is read, written and listened to.
        mDeviceController = ((DeviceControlFragment) getParentFragment()).getControllers().get(0);
        // Once registered, a connection makes mListener read the schedule for mType from the
        // device.
        mDeviceController.registerDeviceListener(mListener);

        switch (mType) {
            case NIGHTLIGHT:
                mToolbar.setTitle(R.string.nightlight);
                break;
            case DAWN_SIMULATOR:
                mToolbar.setTitle(R.string.dawn_simulator);
                break;
            case PRESENCE_SIMULATOR:
                mToolbar.setTitle(R.string.presence_simulator);
                break;
            case PROGRAM:
                mToolbar.setTitle(R.string.program);
                break;
            case TIMER:
                mToolbar.setTitle(R.string.timer);
                break;
        }

        mToolbar.inflateMenu(R.menu.dialog_fragment_schedule);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only menu_save does anything, and every item is reported as handled. The dialog
                // stays open after a save until onWrite confirms it.
                switch (item.getItemId()) {
                    case R.id.menu_save:
                        switch (mType) {
                            case NIGHTLIGHT:
                                // These identifiers must match the ones checked in onRead and
                                // onWrite, or a confirmed write will not close the dialog.
                                mDeviceController.write("nightlight", mSchedule);
                                break;
                            case DAWN_SIMULATOR:
                                mDeviceController.write("dawn_simulator", mSchedule);
                                break;
                            case PRESENCE_SIMULATOR:
                                mDeviceController.write("presence_simulator", mSchedule);
                                break;
                            case PROGRAM:
                                mDeviceController.write("program", mSchedule);
                                break;
                            case TIMER:
                                mDeviceController.write("timer", mSchedule);
                                break;
                        }
                        break;
                }
                return true;
            }
        });
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With unsaved changes the back arrow asks before discarding; cancel keeps the
                // dialog open and OK dismisses it without writing.
                if (mSchedule.hasChangeToSave()) {
                    new AlertDialog.Builder(getContext()).setMessage(getString(R.string.ignore_change)).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismiss();
                        }
                    }).show();
                } else {
                    dismiss();
                }
            }
        });

        // compute what control the user can have
        boolean existOneColor = true;
        // Each flag stays true only if every controller's device lists that property; for example,
        // one device without "color" among two makes existOneColor false.
        boolean existOneWhite = true;
        boolean existOneTemperature = true;
        // -1 means no device has a fixed white temperature; if several do, the last controller in
        // the list wins.
        int fixedWhiteTemperature = -1;
        for (DeviceController controller : ((DeviceControlFragment) getParentFragment()).getControllers()) {
            ArrayList<String> properties = controller.getDevice().getProperties();
            if (!properties.contains("color")) {
                existOneColor = false;
            }
            if (!properties.contains("white_brightness")) {
                existOneWhite = false;
            }
            if (!properties.contains("white_temperature")) {
                existOneTemperature = false;
            }
            if (controller.getDevice().getFixedWhiteTemperature() != -1) {
                fixedWhiteTemperature = controller.getDevice().getFixedWhiteTemperature();
            }
        }

        // 0 is white only, 1 is colour only and 2 is both. For example, devices that all list
        // "color" and "white_brightness" give 2; the value limits what the scene picker offers.
        int mode;
        if (!existOneColor) {
            // white
            mode = 0;
        } else if (!existOneWhite) {
            // color
            mode = 1;
        } else {
            // both
            mode = 2;
        }

        // Each case supplies a default when no schedule was passed in and hides the rows that type
        // does not use.
        if (mType != null) {
            switch (mType) {
                case NIGHTLIGHT:
                    if (mSchedule == null) {
                        mSchedule = Nightlight.getDefaultNightlight(existOneColor, fixedWhiteTemperature);
                    }

                    mTextStartTime.setText(R.string.nightlight_start_time);
                    mTextEndTime.setText(R.string.nightlight_end_time);
                    mLayoutDawnDuration.setVisibility(View.GONE);
                    mLayoutScheduler.setVisibility(View.GONE);
                    mLayoutRandomScheduler.setVisibility(View.GONE);
                    mLayoutOnOff.setVisibility(View.GONE);
                    break;
                case DAWN_SIMULATOR:
                    if (mSchedule == null) {
                        mSchedule = DawnSimulator.getDefaultDawnSimulator(existOneColor, fixedWhiteTemperature);
                    }
                    mTextStartTime.setText(R.string.dawn_simulator_start_time);
                    mTextEndTime.setText(R.string.dawn_simulator_end_time);
                    mLayoutScheduler.setVisibility(View.GONE);
                    mLayoutRandomScheduler.setVisibility(View.GONE);
                    mLayoutOnOff.setVisibility(View.GONE);
                    break;
                case PRESENCE_SIMULATOR:
                    if (mSchedule == null) {
                        // A device whose descriptor lacks "white_brightness" gets the plug
                        // default; a null descriptor falls through to the regular default.
                        if (mDeviceController.getDevice().getDeviceDescriptor() != null &&
                                !mDeviceController.getDevice().getDeviceDescriptor().getProperties()
                                        .contains("white_brightness")) {
                            mSchedule = PresenceSimulator.getDefaultPresenceSimulatorForPlug();
                        } else {
                            mSchedule = PresenceSimulator.getDefaultPresenceSimulator(existOneColor, fixedWhiteTemperature);
                        }
                    }
                    // Lets the scheduler view call onSchedulerChange with its updated grid.
                    mScheduler.setFragmentForCallback(ScheduleDialogFragment.this);
                    mLayoutStartTime.setVisibility(View.GONE);
                    mLayoutEndTime.setVisibility(View.GONE);
                    mLayoutDawnDuration.setVisibility(View.GONE);
                    mLayoutOnOff.setVisibility(View.GONE);
                    break;
                case PROGRAM:
                    if (mSchedule == null) {
                        mSchedule = Program.getDefaultProgram(existOneColor, fixedWhiteTemperature);
                    }
                    // The program reuses the nightlight start label and is the only type besides
                    // the timer that keeps the on/off row.
                    mTextStartTime.setText(R.string.nightlight_start_time);
                    mLayoutEndTime.setVisibility(View.GONE);
                    mLayoutDawnDuration.setVisibility(View.GONE);
                    mLayoutScheduler.setVisibility(View.GONE);
                    mLayoutRandomScheduler.setVisibility(View.GONE);
                    break;
                case TIMER:
                    // The timer's default is a Program as well.
                    if (mSchedule == null) {
                        mSchedule = Program.getDefaultProgram(existOneColor, fixedWhiteTemperature);
                    }
                    mTextStartTime.setText(R.string.nightlight_start_time);
                    mLayoutEndTime.setVisibility(View.GONE);
                    mLayoutDawnDuration.setVisibility(View.GONE);
                    mLayoutScheduler.setVisibility(View.GONE);
                    mLayoutRandomScheduler.setVisibility(View.GONE);
                    break;
            }
        }

        // The widgets are filled before any change listener is attached at the end of this method,
        // so these initial setChecked and setProgress calls do not flag the schedule as changed.
        mEnable.setChecked(mSchedule.enabled);

        switch (mType) {
            case NIGHTLIGHT:
                mStartTime.setText(showHour(((Nightlight) mSchedule).startTime));
                mEndTime.setText(showHour(((Nightlight) mSchedule).endTime));
                break;
            case DAWN_SIMULATOR:
                mStartTime.setText(showHour(((DawnSimulator) mSchedule).startTime));
                // When endOn is set, the end field shows the "never" text instead of a time.
                if (((DawnSimulator) mSchedule).endOn) {
                    mEndTime.setText(R.string.dawn_simulator_never);
                } else {
                    mEndTime.setText(showHour(((DawnSimulator) mSchedule).endTime));
                }
                // setMax comes before setProgress so a stored duration up to 60 is not clamped to
                // the default maximum.
                mDawnDuration.setMax(60);
                mDawnDuration.setProgress(((DawnSimulator) mSchedule).dawnDuration);
                mTextDawn.setText(getString(R.string.format_min, mDawnDuration.getProgress()));
                AbsSeekBarCompat.setThumbTintList(mDawnDuration, ColorStateList.valueOf(Color.WHITE));
                AbsSeekBarCompat.setProgressTintList(mDawnDuration, ColorStateList.valueOf(Color.WHITE));
                break;
            case PRESENCE_SIMULATOR:
                mScheduler.setSchedule(((PresenceSimulator) mSchedule).schedule);
                mRandomScheduler.setChecked(((PresenceSimulator) mSchedule).randomSchedule);

                // The scene row is hidden when the first controller's device has no "color"
                // property.
                if (!Utils.hasProperty(mDeviceController, "color")) {
                    mLayoutScene.setVisibility(View.GONE);
                }
                break;
            case PROGRAM:
                mStartTime.setText(showHour(((Program) mSchedule).startTime));
                mOnOff.setChecked(((Program) mSchedule).turnOn);
                // The scene row is dimmed while the program turns the lights off.
                mLayoutScene.setAlpha(((Program) mSchedule).turnOn ? 1f : 0.3f);
                // Returning true while the program is off consumes the touch so the slider cannot
                // move; otherwise the event goes to the seek bar's own handling.
                mBrightness.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return mType.equals(SCHEDULE_TYPE.PROGRAM) && !((Program) mSchedule).turnOn ? true : mBrightness.onTouchEvent(event);
                    }
                });
                break;
            case TIMER:
                // The timer shows its timeout value as is, with no hour formatting.
                mStartTime.setText(((ScheduleTimer) mSchedule).timeout);
                mOnOff.setChecked(((Program) mSchedule).turnOn);
                break;
        }

        // Each label takes its weekday name from Utils and its activated state from the matching
        // daysOfWeek entry.
        Utils.setWeekdayName(this, 1, 0, 1, mondayTextView);
        mondayTextView.setActivated(mSchedule.daysOfWeek[1]);
        Utils.setWeekdayName(this, 2, 0, 1, tuesdayTextView);
        tuesdayTextView.setActivated(mSchedule.daysOfWeek[2]);
        Utils.setWeekdayName(this, 3, 0, 1, wednesdayTextView);
        wednesdayTextView.setActivated(mSchedule.daysOfWeek[3]);
        Utils.setWeekdayName(this, 4, 0, 1, thursdayTextView);
        thursdayTextView.setActivated(mSchedule.daysOfWeek[4]);
        Utils.setWeekdayName(this, 5, 0, 1, fridayTextView);
        fridayTextView.setActivated(mSchedule.daysOfWeek[5]);
        Utils.setWeekdayName(this, 6, 0, 1, saturdayTextView);
        saturdayTextView.setActivated(mSchedule.daysOfWeek[6]);
        Utils.setWeekdayName(this, 0, 0, 1, sundayTextView);
        sundayTextView.setActivated(mSchedule.daysOfWeek[0]);

        // A white schedule with no scene leaves both views as the layout defines them.
        if (mSchedule.mode == 0) {
            if (mSchedule.scene != null) {
                mColor.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mSchedule.scene)));
                mSequence.setVisibility(View.GONE);
            }
        } else if (mSchedule.mode == 1) {
            mColor.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mSchedule.scene)));
            mSequence.setVisibility(View.GONE);
        } else {
            // Any mode other than 0 or 1 is treated as a sequence; the gradient uses the sequence
            // colours in list order.
            Sequence sequence = (Sequence) mSchedule.scene;
            int length = sequence.colors.size();
            int[] colors = new int[length];
            for (int i = 0; i < length; i++) {
                colors[i] = sequence.colors.get(i);
            }
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            mSequence.setImageDrawable(gradient);
            mColor.setVisibility(View.GONE);
        }

        mBrightness.setProgress(mSchedule.brightness);
        if (mSchedule.scene != null) {
            ColorStateList colorStateList;
            if (mSchedule.mode == 0) {
                colorStateList = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mSchedule.scene));
            } else if (mSchedule.mode == 1) {
                colorStateList = ColorStateList.valueOf(Color.HSVToColor((float[]) mSchedule.scene));
            } else {
                // A sequence with preset 12 takes its tint from colours[6] and any other from
                // colours[3], so it needs at least 7 or 4 colours respectively.
                if (((Sequence) mSchedule.scene).preset == 12) {
                    colorStateList = ColorStateList.valueOf(((Sequence) mSchedule.scene).colors.get(6));
                } else {
                    colorStateList = ColorStateList.valueOf(((Sequence) mSchedule.scene).colors.get(3));
                }
            }
            AbsSeekBarCompat.setThumbTintList(mBrightness, colorStateList);
            AbsSeekBarCompat.setProgressTintList(mBrightness, colorStateList);
        }

        // From here on, listeners write user edits into mSchedule and flag it as changed.
        mEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSchedule.setHasChangeToSave(true);
                mSchedule.enabled = isChecked;
            }
        });

        // Each listener reads the current time once when it is built and keeps it for the next
        // opening of the picker.
        mStartTime.setOnClickListener(new HourClickListener(true));
        mEndTime.setOnClickListener(new HourClickListener(false));

        // The label follows the thumb while dragging, but the value is stored only when the drag
        // ends. The change flag is set for any type, while the duration is stored only for the
        // dawn simulator.
        mDawnDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mTextDawn.setText(getString(R.string.format_min, mDawnDuration.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSchedule.setHasChangeToSave(true);
                if (mType.equals(SCHEDULE_TYPE.DAWN_SIMULATOR)) {
                    ((DawnSimulator) mSchedule).dawnDuration = seekBar.getProgress();
                }
            }
        });

        // The flag is set and the value stored only for the presence simulator.
        mRandomScheduler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (mType.equals(SCHEDULE_TYPE.PRESENCE_SIMULATOR)) {
                    mSchedule.setHasChangeToSave(true);
                    ((PresenceSimulator) mSchedule).randomSchedule = b;
                }
            }
        });

        // Only the program stores the toggle and re-dims the scene row; for the timer, flipping
        // the switch changes nothing in mSchedule.
        mOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
                if (mType.equals(SCHEDULE_TYPE.PROGRAM)) {
                    mSchedule.setHasChangeToSave(true);
                    ((Program) mSchedule).turnOn = b;
                    mLayoutScene.setAlpha(b ? 1f : 0.3f);
                    // Replaces the touch listener with one that uses the new state b, with the
                    // same effect as the listener set during setup.
                    mBrightness.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return mType.equals(SCHEDULE_TYPE.PROGRAM) && !b ? true : mBrightness.onTouchEvent(event);
                        }
                    });
                }
            }
        });

        // Indexes follow the daysOfWeek mapping described at the day fields.
        mondayTextView.setOnClickListener(new DayClickListener(1));
        tuesdayTextView.setOnClickListener(new DayClickListener(2));
        wednesdayTextView.setOnClickListener(new DayClickListener(3));
        thursdayTextView.setOnClickListener(new DayClickListener(4));
        fridayTextView.setOnClickListener(new DayClickListener(5));
        saturdayTextView.setOnClickListener(new DayClickListener(6));
        sundayTextView.setOnClickListener(new DayClickListener(0));

        // With a fixed white temperature the scene cannot be changed: no click listeners are
        // attached and both views are dimmed instead.
        if (fixedWhiteTemperature == -1) {
            final int finalMode = mode;
            final boolean finalExistOneTemperature = existOneTemperature;
            mColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The change flag is set before checking whether the picker opens, so a click
                    // on a program that is turned off still counts as a change.
                    mSchedule.setHasChangeToSave(true);
                    if (!mType.equals(SCHEDULE_TYPE.PROGRAM) || ((Program) mSchedule).turnOn) {
                        // The picker gets the last page used, the allowed mode, the temperature
                        // flag and the current scene mode and value; its choice comes back through
                        // one of the three click callbacks.
                        SceneDialogFragment.instantiate(mLastScenePage, finalMode, finalExistOneTemperature, mSchedule.mode, mSchedule.scene).show(getChildFragmentManager(), null);
                    }
                }
            });
            mSequence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSchedule.setHasChangeToSave(true);
                    if (!mType.equals(SCHEDULE_TYPE.PROGRAM) || ((Program) mSchedule).turnOn) {
                        SceneDialogFragment.instantiate(mLastScenePage, finalMode, finalExistOneTemperature, mSchedule.mode, mSchedule.scene).show(getChildFragmentManager(), null);
                    }
                }
            });
        } else {
            mColor.setAlpha(0.3f);
            mSequence.setAlpha(0.3f);
        }

        // Brightness is stored only when the drag ends; moving the thumb alone changes nothing.
        mBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSchedule.setHasChangeToSave(true);
                mSchedule.brightness = seekBar.getProgress();
            }
        });
    }

    /**
     * Applies a saved favourite, which is always a white or colour scene, never a sequence. The
     * brightness comes from the favourite too. Unlike the other scene edits, this callback does
     * not set the change flag.
     */
    @Override
    public void onFavoriteClick(Favorite favorite) {
        mLastScenePage = SceneDialogFragment.PAGE_FAVORITES;
        mSchedule.setMode(favorite.lightMode);
        float[] color = new float[3];
        // The HSV array is assigned before it is filled; because it is the same array object,
        // filling it on the next line also updates the scene. For example, an opaque pure red
        // gives {0, 1, 1}.
        mSchedule.scene = mSchedule.mode == 0 ? (Object) favorite.whiteTemperature : color;
        if (mSchedule.mode == 1) {
            Color.colorToHSV(favorite.color, color);
        }
        // A white favourite brings its white brightness and a colour favourite its colour
        // brightness; the slider is moved to match below.
        mSchedule.brightness = mSchedule.mode == 0 ? favorite.whiteBrightness : favorite.colorBrightness;
        if (mSchedule.mode == 0) {
            mColor.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mSchedule.scene)));
        } else {
            mColor.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mSchedule.scene)));
        }
        mSequence.setVisibility(View.GONE);
        mColor.setVisibility(View.VISIBLE);
        mBrightness.setProgress(mSchedule.brightness);
        ColorStateList colorStateList = mSchedule.mode == 0 ? ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mSchedule.scene)) : ColorStateList.valueOf(Color.HSVToColor((float[]) mSchedule.scene));
        AbsSeekBarCompat.setThumbTintList(mBrightness, colorStateList);
        AbsSeekBarCompat.setProgressTintList(mBrightness, colorStateList);
    }

    /**
     * Sets the scene from a single white temperature (mode 0) or an RGB colour converted to HSV
     * (mode 1). Unlike onFavoriteClick, the brightness stays as it was.
     */
    @Override
    public void onColorTemperatureClick(int mode, int color) {
        mLastScenePage = SceneDialogFragment.PAGE_COLORS;
        mSchedule.setMode(mode);
        float[] colorHSV = new float[3];
        mSchedule.scene = mSchedule.mode == 0 ? (Object) color : colorHSV;
        if (mSchedule.mode == 1) {
            Color.colorToHSV(color, colorHSV);
        }
        if (mSchedule.mode == 0) {
            mColor.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mSchedule.scene)));
        } else {
            mColor.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mSchedule.scene)));
        }
        mColor.setVisibility(View.VISIBLE);
        mSequence.setVisibility(View.GONE);
        ColorStateList colorStateList = mSchedule.mode == 0 ? ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mSchedule.scene)) : ColorStateList.valueOf(Color.HSVToColor((float[]) mSchedule.scene));
        AbsSeekBarCompat.setThumbTintList(mBrightness, colorStateList);
        AbsSeekBarCompat.setProgressTintList(mBrightness, colorStateList);
    }

    /**
     * Switches to sequence mode and shows the sequence's colours as a gradient; brightness is left
     * as it was.
     */
    @Override
    public void onSequenceClick(Sequence sequence) {
        mLastScenePage = SceneDialogFragment.PAGE_SEQUENCES;
        mSchedule.setMode(2);
        mSchedule.scene = sequence;
        mColor.setVisibility(View.GONE);
        mSequence.setVisibility(View.VISIBLE);
        int length = sequence.colors.size();
        int[] colors = new int[length];
        for (int i = 0; i < length; i++) {
            colors[i] = sequence.colors.get(i);
        }
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        mSequence.setImageDrawable(gradient);
        // Uses the same preset 12 rule as the first display: colours[6] for preset 12, colours[3]
        // otherwise.
        ColorStateList colorStateList = ((Sequence) mSchedule.scene).preset == 12 ? ColorStateList.valueOf(((Sequence) mSchedule.scene).colors.get(6)) : ColorStateList.valueOf(((Sequence) mSchedule.scene).colors.get(3));
        AbsSeekBarCompat.setThumbTintList(mBrightness, colorStateList);
        AbsSeekBarCompat.setProgressTintList(mBrightness, colorStateList);
    }

    /**
     * Toggles one weekday both in mSchedule and on its label.
     */
    private class DayClickListener implements View.OnClickListener {
        public int dayIndex;

        public DayClickListener(int dayIndex) {
            this.dayIndex = dayIndex;
        }

        @Override
        public void onClick(View v) {
            mSchedule.setHasChangeToSave(true);
            // The schedule gets the opposite of the view's current state; v has not been toggled
            // yet, so reading isActivated afterwards still returns the old value.
            setRepeat(mSchedule, dayIndex, !v.isActivated());
            boolean isActivated = v.isActivated();

            // The view chosen by dayIndex is the clicked view itself, so this flips its state to
            // match what was just stored.
            switch (dayIndex) {
                case 1:
                    mondayTextView.setActivated(!isActivated);
                    break;
                case 2:
                    tuesdayTextView.setActivated(!isActivated);
                    break;
                case 3:
                    wednesdayTextView.setActivated(!isActivated);
                    break;
                case 4:
                    thursdayTextView.setActivated(!isActivated);
                    break;
                case 5:
                    fridayTextView.setActivated(!isActivated);
                    break;
                case 6:
                    saturdayTextView.setActivated(!isActivated);
                    break;
                case 0:
                    sundayTextView.setActivated(!isActivated);
                    break;
            }
        }
    }

    /**
     * hour and min seed the time picker; they start from the schedule and are updated after each
     * accepted pick, so the next opening begins at the last time chosen.
     */
    private class HourClickListener implements View.OnClickListener {

        public boolean start; // true for the start time and false for the end time
        public int hour;
        public int min;

        @Override
        public void onClick(View view) {
            // -1 for either the hour or the minute means no time was chosen, and the schedule is
            // left unchanged.
            final TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePickerDialog view, int h, int m) {
                    if (h != -1 && m != -1) {
                        mSchedule.setHasChangeToSave(true);
                        switch (mType) {
                            case NIGHTLIGHT:
                                // The schedule must implement StartAndEndTime for this cast to
                                // succeed.
                                StartAndEndTime nightlight = ((StartAndEndTime) mSchedule);
                                if (start) {
                                    // A missing start time is created; an existing Hour is updated
                                    // in place.
                                    if (nightlight.getStartTime() == null) {
                                        nightlight.setStartTime(new Hour(h, m));
                                    } else {
                                        nightlight.getStartTime().hourOfDay = h;
                                        nightlight.getStartTime().minute = m;
                                    }
                                    mStartTime.setText(showHour(nightlight.getStartTime()));
                                    hour = h;
                                    min = m;
                                } else {
                                    if (nightlight.getEndTime() == null) {
                                        nightlight.setEndTime(new Hour(h, m));
                                    } else {
                                        nightlight.getEndTime().hourOfDay = h;
                                        nightlight.getEndTime().minute = m;
                                    }

                                    mEndTime.setText(showHour(nightlight.getEndTime()));
                                    hour = h;
                                    min = m;
                                }
                                break;
                            case DAWN_SIMULATOR:
                                StartAndEndTime dawnSimulator = ((StartAndEndTime) mSchedule);
                                if (start) {
                                    if (dawnSimulator.getStartTime() == null) {
                                        dawnSimulator.setStartTime(new Hour(h, m));
                                    } else {
                                        dawnSimulator.getStartTime().hourOfDay = h;
                                        dawnSimulator.getStartTime().minute = m;
                                    }
                                    mStartTime.setText(showHour(dawnSimulator.getStartTime()));
                                    hour = h;
                                    min = m;
                                } else {
                                    if (dawnSimulator.getEndTime() == null) {
                                        dawnSimulator.setEndTime(new Hour(h, m));
                                    } else {
                                        dawnSimulator.getEndTime().hourOfDay = h;
                                        dawnSimulator.getEndTime().minute = m;
                                    }
                                    // With endOn set, the time is still stored but the field keeps
                                    // showing the "never" text.
                                    if (((DawnSimulator) mSchedule).endOn) {
                                        mEndTime.setText(R.string.dawn_simulator_never);
                                        hour = h;
                                        min = m;
                                    } else {
                                        mEndTime.setText(showHour(dawnSimulator.getEndTime()));
                                        hour = h;
                                        min = m;
                                    }
                                }
                                break;
                            case PROGRAM:
                                // The program has no end time, so the start time is set whichever
                                // field was clicked.
                                StartAndEndTime program = ((StartAndEndTime) mSchedule);
                                if (program.getStartTime() == null) {
                                    program.setStartTime(new Hour(h, m));
                                } else {
                                    program.getStartTime().hourOfDay = h;
                                    program.getStartTime().minute = m;
                                }
                                mStartTime.setText(showHour(program.getStartTime()));
                                hour = h;
                                min = m;
                                break;
                            // Neither type uses this picker, so a chosen time is not stored.
                            case PRESENCE_SIMULATOR:
                                break;
                            case TIMER:
                                break;
                        }
                    }
                }
            }, hour, min);
            // This dialog shows only its time picker; the seek bar and text view are hidden.
            dialog.getSeekBar().setVisibility(View.GONE);
            dialog.getTextView().setVisibility(View.GONE);
            // Only the dawn simulator's end time offers the endOn checkbox. The checkbox writes
            // endOn right away, whether or not a time is then set, and dims the picker while it is
            // checked.
            if (mType.equals(SCHEDULE_TYPE.DAWN_SIMULATOR) && !start) {
                dialog.getTimePicker().setAlpha(((DawnSimulator) mSchedule).endOn ? 0.3f : 1f);
                dialog.getLayoutCheckBox().setVisibility(View.VISIBLE);
                dialog.getCheckBox().setChecked(((DawnSimulator) mSchedule).endOn);
                dialog.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        ((DawnSimulator) mSchedule).endOn = b;
                        dialog.getTimePicker().setAlpha(b ? 0.3f : 1f);
                    }
                });
            }
            dialog.show();

        }

        /**
         * Reads hourOfDay and minute directly, so for the nightlight, dawn simulator and program
         * the start time, and for the first two the end time when start is false, must be non-null
         * when onActivityCreated runs.
         */
        private HourClickListener(boolean start) {
            this.start = start;
            switch (mType) {
                case NIGHTLIGHT:
                    hour = (start ? ((Nightlight) mSchedule).startTime : ((Nightlight) mSchedule).endTime).hourOfDay;
                    min = (start ? ((Nightlight) mSchedule).startTime : ((Nightlight) mSchedule).endTime).minute;
                    break;
                case DAWN_SIMULATOR:
                    hour = (start ? ((DawnSimulator) mSchedule).startTime : ((DawnSimulator) mSchedule).endTime).hourOfDay;
                    min = (start ? ((DawnSimulator) mSchedule).startTime : ((DawnSimulator) mSchedule).endTime).minute;
                    break;
                case PRESENCE_SIMULATOR:
                    break;
                case PROGRAM:
                    hour = ((Program) mSchedule).startTime.hourOfDay;
                    min = ((Program) mSchedule).startTime.minute;
                    break;
                case TIMER:
                    break;
            }
        }
    }

    /**
     * Zero-pads both parts to two digits: Hour(7, 5) gives "07:05" and Hour(13, 30) gives "13:30";
     * null gives an empty string.
     */
    public String showHour(Hour time) {
        if (time == null) {
            return "";
        } else {
            int hour = time.hourOfDay;
            int minute = time.minute;
            StringBuilder s = new StringBuilder();
            if (hour < 10) {
                s.append("0");
            }
            s.append(hour).append(":");
            if (minute < 10) {
                s.append("0");
            }
            s.append(minute);
            return s.toString();
        }
    }

    /**
     * Registered in onActivityCreated and released in onDestroy; every callback checks mType, so
     * one listener serves all schedule types.
     */
    public final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {
        @Override
        public void onConnected(DeviceController controller) {
            // The timer is never read from the device.
            switch (mType) {
                case NIGHTLIGHT:
                    controller.read("nightlight");
                    break;
                case DAWN_SIMULATOR:
                    controller.read("dawn_simulator");
                    break;
                case PRESENCE_SIMULATOR:
                    controller.read("presence_simulator");
                    break;
                case PROGRAM:
                    controller.read("program");
                    break;
                case TIMER:
                    break;
            }
        }

        @Override
        public void onRead(DeviceController controller, String identifier, Object... values) {
            // Because && binds tighter than ||, each line pairs one identifier with its type;
            // reads for other schedules are ignored.
            if (identifier.equals("nightlight") && mType.equals(SCHEDULE_TYPE.NIGHTLIGHT) ||
                    identifier.equals("dawn_simulator") && mType.equals(SCHEDULE_TYPE.DAWN_SIMULATOR) ||
                    identifier.equals("presence_simulator") && mType.equals(SCHEDULE_TYPE.PRESENCE_SIMULATOR) ||
                    identifier.equals("program") && mType.equals(SCHEDULE_TYPE.PROGRAM)) {
                // A null value leaves the local copy unchanged. Otherwise the received object
                // replaces mSchedule without cloning, and any unsaved edits are lost.
                Schedule scheduleReceive = (Schedule) values[0];
                if (scheduleReceive != null) {
                    mSchedule = scheduleReceive;
                    // These refreshes run after the change listeners are attached. When a switch's
                    // new state differs from the current one, its listener fires and may set the
                    // change flag again.
                    mEnable.setChecked(mSchedule.enabled);

                    switch (mType) {
                        case NIGHTLIGHT:
                            mStartTime.setText(showHour(((Nightlight) mSchedule).startTime));
                            mEndTime.setText(showHour(((Nightlight) mSchedule).endTime));
                            break;
                        case DAWN_SIMULATOR:
                            mStartTime.setText(showHour(((DawnSimulator) mSchedule).startTime));
                            if (((DawnSimulator) mSchedule).endOn) {
                                mEndTime.setText(R.string.dawn_simulator_never);
                            } else {
                                mEndTime.setText(showHour(((DawnSimulator) mSchedule).endTime));
                            }
                            // setProgress updates the minutes label through onProgressChanged, but
                            // does not store anything because that happens only when a drag stops.
                            mDawnDuration.setProgress(((DawnSimulator) mSchedule).dawnDuration);
                            break;
                        case PRESENCE_SIMULATOR:
                            mScheduler.setSchedule(((PresenceSimulator) mSchedule).schedule);
                            mRandomScheduler.setChecked(((PresenceSimulator) mSchedule).randomSchedule);
                            break;
                        case PROGRAM:
                            mStartTime.setText(showHour(((Program) mSchedule).startTime));
                            mOnOff.setChecked(((Program) mSchedule).turnOn);
                            mLayoutScene.setAlpha(((Program) mSchedule).turnOn ? 1f : 0.3f);
                            mBrightness.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return mType.equals(SCHEDULE_TYPE.PROGRAM) && !((Program) mSchedule).turnOn ? true : mBrightness.onTouchEvent(event);
                                }
                            });
                            break;
                        case TIMER:
                            break;
                    }

                    mondayTextView.setActivated(mSchedule.daysOfWeek[1]);
                    tuesdayTextView.setActivated(mSchedule.daysOfWeek[2]);
                    wednesdayTextView.setActivated(mSchedule.daysOfWeek[3]);
                    thursdayTextView.setActivated(mSchedule.daysOfWeek[4]);
                    fridayTextView.setActivated(mSchedule.daysOfWeek[5]);
                    saturdayTextView.setActivated(mSchedule.daysOfWeek[6]);
                    sundayTextView.setActivated(mSchedule.daysOfWeek[0]);

                    // As in the first display, a white schedule without a scene leaves the swatch
                    // and the slider's tint as they are.
                    if (mSchedule.mode == 0 && mSchedule.scene != null) {
                        mSequence.setVisibility(View.GONE);
                        mColor.setVisibility(View.VISIBLE);
                        mColor.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mSchedule.scene)));
                    } else if (mSchedule.mode == 1) {
                        mSequence.setVisibility(View.GONE);
                        mColor.setVisibility(View.VISIBLE);
                        mColor.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mSchedule.scene)));
                    } else if (mSchedule.mode == 2) {
                        mColor.setVisibility(View.GONE);
                        mSequence.setVisibility(View.VISIBLE);
                        Sequence sequence = (Sequence) mSchedule.scene;
                        int length = sequence.colors.size();
                        int[] colors = new int[length];
                        for (int i = 0; i < length; i++) {
                            colors[i] = sequence.colors.get(i);
                        }
                        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                        mSequence.setImageDrawable(gradient);
                    }

                    mBrightness.setProgress(mSchedule.brightness);
                    if (mSchedule.scene != null) {
                        // A sequence scene tints the slider white here, while the first display
                        // and onSequenceClick use a colour from the sequence.
                        ColorStateList colorStateList = mSchedule.mode == 0 ? ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mSchedule.scene)) : (mSchedule.mode == 1 ? ColorStateList.valueOf(Color.HSVToColor((float[]) mSchedule.scene)) : ColorStateList.valueOf(Color.WHITE));
                        AbsSeekBarCompat.setThumbTintList(mBrightness, colorStateList);
                        AbsSeekBarCompat.setProgressTintList(mBrightness, colorStateList);
                    }
                }
            }
        }

        @Override
        public void onWrite(DeviceController controller, String identifier, Object... values) {
            // The same identifier and type pairing as onRead, with the timer added because it is
            // written but never read.
            if (identifier.equals("nightlight") && mType.equals(SCHEDULE_TYPE.NIGHTLIGHT) ||
                    identifier.equals("dawn_simulator") && mType.equals(SCHEDULE_TYPE.DAWN_SIMULATOR) ||
                    identifier.equals("presence_simulator") && mType.equals(SCHEDULE_TYPE.PRESENCE_SIMULATOR) ||
                    identifier.equals("program") && mType.equals(SCHEDULE_TYPE.PROGRAM) ||
                    identifier.equals("timer") && mType.equals(SCHEDULE_TYPE.TIMER)) {
                ((OnScheduleChangeListener) getParentFragment()).onScheduleChange((Schedule) values[0]);
                // The parent must implement OnScheduleChangeListener; it receives the written
                // value before the dialog closes.
                dismiss();
            }
        }
    };

    /**
     * Stores the grid from the scheduler view as the presence simulator's schedule.
     */
    @Override
    public void onSchedulerChange(boolean[] result) {
        mSchedule.setHasChangeToSave(true);
        ((PresenceSimulator) mSchedule).schedule = result;
    }

    /**
     * dayIndex must be 0 to 6; the array index follows the day-field mapping, with index 0 for
     * day_7.
     */
    public void setRepeat(Schedule schedule, int dayIndex, boolean checked) {
        schedule.daysOfWeek[dayIndex] = checked;
    }

    /**
     * Implemented by the parent fragment, which onWrite calls after a successful save.
     */
    interface OnScheduleChangeListener {
        void onScheduleChange(Schedule schedule);
    }
}
