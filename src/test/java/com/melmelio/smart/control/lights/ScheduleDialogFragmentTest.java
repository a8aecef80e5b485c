package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.Sequence;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.smart.control.DeviceScannerActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDialogFragmentTest extends StandIns {

    /**
     * Holds what the started light has, keyed by schedule identifier. The tests read saved
     * schedules back from here, and a null entry means nothing was written.
     */
    private Map<String, String> stored;

    @Before
    public void keepLights() throws Exception {
        // uuid-1 is both started and saved, and the other saved lights share its address, so each
        // dialog below talks to this one light whichever row it came from.
        stored = field(startLight("uuid-1", "Colour light", 28711), "values");
        // The tests open rows 0, 1 and 2 expecting these lights in the order of their names. Their
        // properties decide what the scene picker offers, as theScenePickerOffersWhatTheLightCanDo
        // checks.
        save("uuid-1", "A colour light", "color,white_brightness,white_temperature", -1);
        save("uuid-2", "B white light", "white_brightness,white_temperature", -1);
        // Only this light gets a fixed white temperature, and 2700 is the scene its dialog is
        // expected to hold.
        save("uuid-3", "C fixed white light", "white_brightness", 2700);
    }

    private static void save(String uuid, String name, String properties, int fixedWhiteTemperature) {
        // Device.parseProperties takes the comma-separated list; the plug test passes an empty
        // one.
        DeviceManager.getInstance().saveDevice(new Device(uuid, name, "127.0.0.1:28711", Device.parseProperties(properties), fixedWhiteTemperature));
    }

    /** Opens the schedules of the device of that row of the launcher, then the dialog of that schedule row. */
    static ScheduleDialogFragment open(int deviceRow, int scheduleRow) throws Exception {
        // Each call builds a fresh activity, so reopening gives a new dialog rather than the first
        // one again.
        DeviceScannerActivity activity = Robolectric.buildActivity(DeviceScannerActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.device_list)).performItemClick(null, deviceRow, 0);
        // The fragment each click adds is looked up only after idle(), once its transaction has
        // run.
        idle();
        SchedulesFragment schedules = (SchedulesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((ListView) schedules.getView().findViewById(R.id.schedule_list)).performItemClick(null, scheduleRow, 0);
        idle();
        // The schedule dialog is the first child fragment of SchedulesFragment. The scene picker,
        // once opened, is a child of the dialog itself.
        return (ScheduleDialogFragment) schedules.getChildFragmentManager().getFragments().get(0);
    }

    private void saveAndWait(final ScheduleDialogFragment dialog) throws Exception {
        // Fires the toolbar's save item directly, as a tap on the menu would.
        dialog.mToolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
        // The tests read stored right after this returns, so they count on the dialog leaving only
        // once the save has finished.
        waitFor(() -> !dialog.isAdded());
    }

    @Test
    public void nightlightIsEditedSavedOnTheLightAndReopensAsStored() throws Exception {
        ScheduleDialogFragment dialog = open(0, 0);
        assertEquals("22:00", dialog.mStartTime.getText().toString());
        // The nightlight starts off, since one click is expected to turn it on. Clicking Tuesday
        // sets index 2 of daysOfWeek, as checked below.
        dialog.mEnable.performClick();
        dialog.tuesdayTextView.performClick();
        dialog.mStartTime.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.getTimePicker().setHour(21);
        picker.getTimePicker().setMinute(30);
        picker.findViewById(R.id.ok).performClick();
        assertEquals("21:30", dialog.mStartTime.getText().toString());
        saveAndWait(dialog);

        Nightlight nightlight = (Nightlight) DeviceController.decode(stored.get("nightlight"));
        assertTrue(nightlight.enabled);
        assertTrue(nightlight.daysOfWeek[2]);
        assertEquals(21, nightlight.startTime.hourOfDay);
        assertEquals(30, nightlight.startTime.minute);
        final ScheduleDialogFragment reopened = open(0, 0);
        // The check waits rather than running at once, because the light's copy replaces the shown
        // schedule after it is read (see the plug test). Only then are mEnable and Tuesday
        // checked.
        waitFor(() -> reopened.mStartTime.getText().toString().equals("21:30"));
        assertTrue(reopened.mEnable.isChecked());
        assertTrue(reopened.tuesdayTextView.isActivated());
    }

    @Test
    public void dawnSimulatorTakesItsDurationAndNeverEnds() throws Exception {
        ScheduleDialogFragment dialog = open(0, 1);
        assertEquals("30 min", dialog.mTextDawn.getText().toString());
        dialog.mDawnDuration.setProgress(45);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it through the
        // shadow's listener, as the end of a drag would. Only then does mTextDawn go from 30 to 45
        // min.
        shadowOf(dialog.mDawnDuration).getOnSeekBarChangeListener().onStopTrackingTouch(dialog.mDawnDuration);
        assertEquals("45 min", dialog.mTextDawn.getText().toString());
        dialog.mEndTime.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The end time picker shows its check box for the dawn simulator. Ticking it gives the
        // never text, and it is saved as endOn true.
        assertEquals(View.VISIBLE, picker.getLayoutCheckBox().getVisibility());
        picker.getCheckBox().performClick();
        picker.findViewById(R.id.ok).performClick();
        assertEquals(dialog.getString(R.string.dawn_simulator_never), dialog.mEndTime.getText().toString());
        saveAndWait(dialog);

        DawnSimulator dawnSimulator = (DawnSimulator) DeviceController.decode(stored.get("dawn_simulator"));
        assertEquals(45, dawnSimulator.dawnDuration);
        assertTrue(dawnSimulator.endOn);
    }

    @Test
    public void presenceSimulatorTakesItsHoursAndRandomTimes() throws Exception {
        ScheduleDialogFragment dialog = open(0, 2);
        // Child 20 of mScheduler sets index 20 of schedule; its neighbour 19 is checked to stay
        // off.
        dialog.mScheduler.getChildAt(20).performClick();
        dialog.mRandomScheduler.performClick();
        saveAndWait(dialog);

        PresenceSimulator presenceSimulator = (PresenceSimulator) DeviceController.decode(stored.get("presence_simulator"));
        assertTrue(presenceSimulator.schedule[20]);
        assertFalse(presenceSimulator.schedule[19]);
        assertTrue(presenceSimulator.randomSchedule);
    }

    @Test
    public void aPlugOpensItsPresenceSimulatorOnThePlugDefaultAndReopensAsSaved() throws Exception {
        // A fourth light with no properties is saved after the first three and takes row 3.
        save("uuid-4", "D plug", "", -1);
        ScheduleDialogFragment dialog = open(3, 2);
        // The plug's presence simulator opens with no scene.
        assertNull(dialog.mSchedule.scene);
        dialog.mRandomScheduler.performClick();
        saveAndWait(dialog);

        final ScheduleDialogFragment reopened = open(3, 2);
        // The schedule shown first is kept so that waitFor can tell, by reference, when a read has
        // replaced it.
        final Schedule shown = reopened.mSchedule;
        reopened.mDeviceController.read("presence_simulator"); // as on each connection: the light's copy replaces the one shown
        waitFor(() -> reopened.mSchedule != shown);
        assertTrue(reopened.mRandomScheduler.isChecked());
    }

    @Test
    public void programTurnedOffHasNoSceneToEdit() throws Exception {
        ScheduleDialogFragment dialog = open(0, 3);
        dialog.mOnOff.performClick();
        // Turning the program off dims the scene area to 0.3. A tap on mColor then opens no
        // picker, so no child fragment appears.
        assertEquals(0.3f, dialog.mLayoutScene.getAlpha(), 0.01);
        dialog.mColor.performClick();
        idle();
        assertTrue(dialog.getChildFragmentManager().getFragments().isEmpty());
        saveAndWait(dialog);

        assertFalse(((Program) DeviceController.decode(stored.get("program"))).turnOn);
    }

    @Test
    public void timerOpensWithItsTitleAndSavesOnTheLight() throws Exception {
        final ScheduleDialogFragment dialog = open(0, 4);
        assertEquals(dialog.getString(R.string.timer), dialog.mToolbar.getTitle());
        assertTrue(dialog.mOnOff.isChecked());
        saveAndWait(dialog);
        assertTrue(stored.containsKey("timer"));
    }

    @Test
    public void theScenePickerOffersWhatTheLightCanDo() throws Exception {
        ScheduleDialogFragment dialog = open(0, 0);
        dialog.mColor.performClick();
        idle();
        SceneDialogFragment picker = (SceneDialogFragment) dialog.getChildFragmentManager().getFragments().get(0);
        picker.getView().findViewById(R.id.page_sequences).performClick();
        ((ListView) picker.getView().findViewById(R.id.scene_list)).performItemClick(null, 0, 0);
        idle();
        // Sequence 0 of the sequences page carries preset 12. Picking it tints the brightness
        // thumb and hides mColor.
        assertEquals(12, ((Sequence) dialog.mSchedule.scene).preset);
        assertEquals(Color.parseColor("#FFAA00FF"), dialog.mBrightness.getThumbTintList().getDefaultColor());
        assertEquals(View.GONE, dialog.mColor.getVisibility());

        dialog = open(1, 0);
        dialog.mColor.performClick();
        idle();
        picker = (SceneDialogFragment) dialog.getChildFragmentManager().getFragments().get(0);
        // Light B lacks the color property, so its picker hides the sequences page. Item 2 of the
        // colors page sets the Integer scene 6500.
        assertEquals(View.GONE, picker.getView().findViewById(R.id.page_sequences).getVisibility());
        picker.getView().findViewById(R.id.page_colors).performClick();
        ((ListView) picker.getView().findViewById(R.id.scene_list)).performItemClick(null, 2, 0);
        assertEquals(6500, dialog.mSchedule.scene);

        dialog = open(2, 0);
        // Light C, with only white_brightness, has mColor dimmed. A tap on it opens no picker, and
        // the scene stays its fixed 2700.
        assertEquals(0.3f, dialog.mColor.getAlpha(), 0.01);
        dialog.mColor.performClick();
        idle();
        assertTrue(dialog.getChildFragmentManager().getFragments().isEmpty());
        assertEquals(2700, dialog.mSchedule.scene);
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() throws Exception {
        ScheduleDialogFragment dialog = open(0, 0);
        dialog.mEnable.performClick();
        ImageButton back = null;
        for (int i = 0; i < dialog.mToolbar.getChildCount(); i++) {
            // The navigation button is the toolbar's ImageButton child; the loop keeps the last
            // one found.
            if (dialog.mToolbar.getChildAt(i) instanceof ImageButton) back = (ImageButton) dialog.mToolbar.getChildAt(i);
        }
        back.performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative answer keeps the dialog and its change. The positive one below closes it
        // without saving, so nothing is written under nightlight.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(dialog.isAdded());

        back.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isAdded());
        assertNull(stored.get("nightlight"));
    }
}
