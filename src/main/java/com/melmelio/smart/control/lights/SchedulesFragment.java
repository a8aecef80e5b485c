/*
 * Lists a device's schedule types as text rows and opens the schedule dialog for the tapped type.
 * Only the first controller is used: on connection it asks the device for every type but TIMER,
 * and each answer that has a value is stored in an enum map, then the list is redrawn. A type with
 * no stored value is shown and opened with a default built from the device's properties. A change
 * from the dialog is stored under the type tapped last.
 */
package com.melmelio.smart.control.lights;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.lights.ScheduleDialogFragment.SCHEDULE_TYPE;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;

/**
 * A device's schedules, one row per type. A tap opens the schedule dialog on the device's copy,
 * or on the type's default when the device holds none.
 */
public class SchedulesFragment extends DeviceControlFragment implements ScheduleDialogFragment.OnScheduleChangeListener {

    /**
     * Holds only schedules read from the device or returned by the dialog; defaults are built
     * afresh on each use and never stored here.
     */
    private final EnumMap<SCHEDULE_TYPE, Schedule> mSchedules = new EnumMap<>(SCHEDULE_TYPE.class);
    /**
     * Set on each row tap and read by onScheduleChange, so a dialog's change lands on the type
     * tapped last.
     */
    private SCHEDULE_TYPE mOpenedType;
    private DeviceController mController;
    private ListView mList;

    private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {
        @Override
        public void onConnected(DeviceController controller) {
            for (SCHEDULE_TYPE type : SCHEDULE_TYPE.values()) {
                // TIMER is never read, so its row changes only through onScheduleChange.
                if (type != SCHEDULE_TYPE.TIMER) controller.read(identifier(type));
            }
        }

        @Override
        public void onRead(DeviceController controller, String identifier, Object... values) {
            for (SCHEDULE_TYPE type : SCHEDULE_TYPE.values()) {
                // A null first value leaves any stored schedule, or the default, in place; the
                // list is redrawn after every read, matching or not.
                if (identifier.equals(identifier(type)) && values[0] != null) mSchedules.put(type, (Schedule) values[0]);
            }
            showSchedules();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedules, container, false);
        mList = view.findViewById(R.id.schedule_list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rows are built in SCHEDULE_TYPE.values() order, so the row position is the
                // type's ordinal: position 1 is DAWN_SIMULATOR.
                mOpenedType = SCHEDULE_TYPE.values()[position];
                ScheduleDialogFragment.instantiate(mOpenedType, schedule(mOpenedType)).show(getChildFragmentManager(), null);
            }
        });
        // Must be set before showSchedules, since schedule() reads this controller's device to
        // build the defaults.
        mController = getControllers().get(0);
        showSchedules();
        mController.registerDeviceListener(mListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so reads that arrive after the view is gone
        // no longer redraw it.
        mController.unregisterDeviceListener(mListener);
    }

    @Override
    public void onScheduleChange(Schedule schedule) {
        mSchedules.put(mOpenedType, schedule);
        showSchedules();
    }

    /**
     * The identifier of the type's schedule on the device: "nightlight", "dawn_simulator"...
     */
    private static String identifier(SCHEDULE_TYPE type) {
        // Locale.ROOT keeps the result independent of the phone's language; under a Turkish locale
        // the I's of NIGHTLIGHT would otherwise lower-case to dotless ı.
        return type.name().toLowerCase(Locale.ROOT);
    }

    private Schedule schedule(SCHEDULE_TYPE type) {
        Schedule schedule = mSchedules.get(type);
        if (schedule != null) return schedule;
        Device device = mController.getDevice();
        // color comes from the device's own property list, while the plug check below reads its
        // descriptor's list.
        boolean color = device.getProperties().contains("color");
        switch (type) {
            case NIGHTLIGHT:
                return Nightlight.getDefaultNightlight(color, device.getFixedWhiteTemperature());
            case DAWN_SIMULATOR:
                return DawnSimulator.getDefaultDawnSimulator(color, device.getFixedWhiteTemperature());
            case PRESENCE_SIMULATOR:
                // the dialog's rule: a device without "white_brightness" is a plug
                if (!device.getDeviceDescriptor().getProperties().contains("white_brightness")) {
                    return PresenceSimulator.getDefaultPresenceSimulatorForPlug();
                }
                return PresenceSimulator.getDefaultPresenceSimulator(color, device.getFixedWhiteTemperature());
            default:
                // PROGRAM and any type not named above get the default program.
                return Program.getDefaultProgram(color, device.getFixedWhiteTemperature());
        }
    }

    private void showSchedules() {
        // Indexed by ordinal, so this array must keep SCHEDULE_TYPE's declaration order and have
        // one entry per type, or rows get wrong names or the index goes out of bounds.
        int[] names = {R.string.nightlight, R.string.dawn_simulator, R.string.presence_simulator, R.string.program, R.string.timer};
        ArrayList<String> rows = new ArrayList<>();
        for (SCHEDULE_TYPE type : SCHEDULE_TYPE.values()) {
            // Each row fills the schedule_row format with the type's name and with on or off,
            // taken from the enabled flag of the stored or default schedule.
            rows.add(getString(R.string.schedule_row, getString(names[type.ordinal()]), getString(schedule(type).enabled ? R.string.on : R.string.off)));
        }
        mList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
    }
}
