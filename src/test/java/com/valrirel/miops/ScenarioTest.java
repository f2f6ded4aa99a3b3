package com.valrirel.miops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.customview.scenariolistview.ExpandedListView;
import com.valrirel.miops.fragments.scenario.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/** Editing the three scenario lists and starting one on the device, the Sound step's record included. */
public class ScenarioTest extends AppTest {

    /** The static step lists start as a new process starts them (Robolectric keeps statics between tests). */
    @Before
    public void newProcess() throws Exception {
        // AsyncTasks run inline on the calling thread, so their results are in place before the
        // next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : new String[]{"stepList_1", "stepList_2", "stepList_3", "lastActiveTab"}) {
            Field f = ScenarioFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            // Each tab has five fixed slots, the Arrays.asList size, and tab 1 is active again.
            f.set(null, name.equals("lastActiveTab") ? (Object) 1
                    : Arrays.asList(new Step[]{new EmptyStep(), new EmptyStep(), new EmptyStep(), new EmptyStep(), new EmptyStep()}));
        }
    }

    private BluetoothGatt gatt;

    /** Connects a device, as the drawer opens only then, and opens the scenario screen. */
    private void openScenario() {
        startLoggedIn("someone@example.com");
        gatt = connect(device(Constants.MIOPS_NAME, "00:11:22:33:44:55"));
        // Drains the writes made while connecting, so the next written() sees only what the
        // scenario screen sends.
        written();
        openMenu("Scenario");
    }

    private ExpandedListView list() {
        return view(R.id.list);
    }

    private void click(Object root, int id) {
        (root instanceof View ? ((View) root).findViewById(id) : activity.findViewById(id)).performClick();
        idle();
    }

    /** Opens the catalogue in the add row and picks a step type, which opens its editor. */
    private void add(int row, int type) {
        click(list().getChildAt(row), R.id.img);
        click(list().getChildAt(row), type);
    }

    /** Adds steps of these types with their default values after the steps of the shown tab. */
    private void saved(int... types) {
        // Each step row ends in "|" and -1 keeps the trailing empty piece. "A|B|" splits into
        // three, so the add row is row 2; "" gives one piece, row 0.
        int row = rows().split("\\|", -1).length - 1;
        for (int type : types) {
            // Every save adds a row, so the add row moves down by one.
            add(row++, type);
            click(shown().getView(), R.id.save_btn);
        }
    }

    /** Turns the shown tuner by this many degrees (one unit a degree), from its bottom. */
    private void turn(int degrees) {
        View tuner = view(R.id.tuner);
        float cx = tuner.getWidth() / 2f, cy = tuner.getHeight() / 2f;
        // 90 degrees from the x axis points down on screen, where y grows downward, so 0 is the
        // tuner's bottom. turn(90) ends at the left; from the default 1 it gives 91.
        double a = Math.toRadians(90 + degrees);
        tuner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy + 100, 0));
        tuner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cx + (float) (100 * Math.cos(a)), cy + (float) (100 * Math.sin(a)), 0));
        idle();
    }

    /** For each shown step, 1 when its tick is visible. */
    private String ticks() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++) {
            View tick = list().getChildAt(i).findViewById(R.id.tick);
            // Rows without a tick, like the add row, add nothing, so the string holds one digit
            // per step.
            s.append(tick == null ? "" : tick.getVisibility() == View.VISIBLE ? "1" : "0");
        }
        return s.toString();
    }

    /** Title and summary of each shown step. */
    private String rows() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView title = list().getChildAt(i).findViewById(R.id.title);
            TextView summary = list().getChildAt(i).findViewById(R.id.summary);
            // The add row has no title and is skipped, so "" means no steps.
            s.append(title == null ? "" : title.getText() + ": " + summary.getText() + "|");
        }
        return s.toString();
    }

    /** The row whose tick fades out, the mark of the last step, or -1. */
    private int fadedTick() {
        for (int i = 0; i < list().getChildCount(); i++) {
            View tick = list().getChildAt(i).findViewById(R.id.tick);
            // Only the tick fading out carries an animation.
            if (tick != null && tick.getAnimation() != null) {
                return i;
            }
        }
        return -1;
    }

    private void touchList(int action, float x, float y) {
        list().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Touches a row, long or not, and moves the finger to another row and by this part of the list's width to the side. */
    private void gesture(int row, boolean longPress, int toRow, float side) {
        float x = list().getWidth() / 4f, dx = list().getWidth() * side;
        touchList(MotionEvent.ACTION_DOWN, x, rowY(row));
        if (longPress) {
            // 700 ms gets past the long-press timeout, so the touch starts a drag, not a swipe.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        }
        touchList(MotionEvent.ACTION_MOVE, x + dx, rowY(toRow));
        touchList(MotionEvent.ACTION_UP, x + dx, rowY(toRow));
        idle();
    }

    private float rowY(int row) {
        View v = list().getChildAt(row);
        return (v.getTop() + v.getBottom()) / 2f;
    }

    /** The add row's catalogue holds the seven step types. */
    @Test
    public void catalogueOpensEachEditorAndCancelRollsTheNewStepBack() {
        openScenario();
        // the add row built again without a data change, as a scroll does, keeps its button
        assertNotNull(list().getAdapter().getView(0, null, list()).findViewById(R.id.show_catalog));
        Object[][] types = {{R.id.sensor, ScenarioSensorFragment.class}, {R.id.timelapse, ScenarioTimelapseFragment.class},
                {R.id.delay, ScenarioDelayFragment.class}, {R.id.hdr, ScenarioHDRFragment.class}, {R.id.laser, ScenarioLaserFragment.class},
                {R.id.lightning, ScenarioLightningFragment.class}, {R.id.sound, ScenarioSoundFragment.class}};
        for (Object[] type : types) {
            add(0, (Integer) type[0]);
            assertEquals(type[1], shown().getClass());
            click(shown().getView(), R.id.cancel_btn);
            // Cancelling a step never saved leaves the list empty.
            assertEquals("", rows());
        }
    }

    @Test
    public void savedStepKeepsItsDetailsAndCancelKeepsASavedStep() {
        openScenario();
        add(0, R.id.lightning);
        turn(90);
        click(shown().getView(), R.id.save_btn);
        // 1 plus 90 degrees.
        assertEquals("Lightning: 91 %|", rows());
        list().performItemClick(list().getChildAt(0), 0, 0);
        idle();
        assertEquals("91", ((TextView) view(R.id.tuner_value)).getText().toString());
        turn(-40);
        click(shown().getView(), R.id.save_btn);
        assertEquals("Lightning: 51 %|", rows());
        list().performItemClick(list().getChildAt(0), 0, 0);
        idle();
        click(shown().getView(), R.id.cancel_btn);
        assertEquals("Lightning: 51 %|", rows());
    }

    @Test
    public void dragMovesAStepAndSwipeRemovesOne() {
        openScenario();
        saved(R.id.lightning, R.id.delay, R.id.laser);
        // a long press on row 0, dragged onto row 2
        gesture(0, true, 2, 0);
        // Lightning, dragged from row 0 onto row 2, ends last.
        assertEquals("Delay: 00:00 secs|Laser: 1 %, 0 ms, 1 frm|Lightning: 1 %|", rows());
        // a swipe
        gesture(0, false, 0, 0.5f);
        assertEquals("Laser: 1 %, 0 ms, 1 frm|Lightning: 1 %|", rows());
        // a long press dragged off to the side
        gesture(1, true, 1, 0.6f);
        assertEquals("Laser: 1 %, 0 ms, 1 frm|", rows());
    }

    @Test
    public void dropAndRemoveMoveTheLastStepsMarkAndClearApprovals() {
        openScenario();
        saved(R.id.lightning, R.id.laser);
        click(activity, R.id.start_btn);
        deviceSends(gatt, new byte[]{'A', 2});
        // 'A' with 2 approves both steps, and the last one's tick fades.
        assertEquals(1, fadedTick());
        // the last step dragged ahead of the first
        gesture(1, true, 0, 0);
        assertEquals("Laser: 1 %, 0 ms, 1 frm|Lightning: 1 %|", rows());
        // Reordering clears every approval.
        assertEquals("00", ticks());
        click(activity, R.id.start_btn);
        deviceSends(gatt, new byte[]{'A', 2});
        assertEquals(1, fadedTick());
        // the second step swiped away leaves the first one last
        gesture(1, false, 1, 0.5f);
        click(activity, R.id.start_btn);
        deviceSends(gatt, new byte[]{'A', 1});
        // With one step left, that step now holds the last step's mark.
        assertEquals(0, fadedTick());
    }

    @Test
    public void eachTabKeepsItsListAndTheListsSurviveARestart() throws Exception {
        openScenario();
        add(0, R.id.lightning);
        turn(90);
        click(shown().getView(), R.id.save_btn);
        click(activity, R.id.tab_scenario_2);
        assertEquals("", rows());
        add(0, R.id.sound);
        click(activity, R.id.tab_delay);
        turn(150);
        click(shown().getView(), R.id.save_btn);
        saved(R.id.hdr);
        String tab2 = rows();
        click(activity, R.id.start_btn);
        byte[] records = written();
        click(activity, R.id.tab_scenario_3);
        assertEquals("", rows());
        click(activity, R.id.tab_scenario_1);
        assertEquals("Lightning: 91 %|", rows());
        // Statics are reset after destroy, so the lists shown next cannot come from them.
        controller.pause().stop().destroy();
        newProcess();
        openScenario();
        assertEquals("Lightning: 91 %|", rows());
        click(activity, R.id.tab_scenario_2);
        assertEquals(tab2, rows());
        click(activity, R.id.start_btn);
        // After the restart, tab 2 writes the same bytes it wrote before.
        assertArrayEquals(records, written());
    }

    @Test
    public void invalidScenariosShowTheirErrorAndSendNothing() {
        openScenario();
        // The steps build up from one case to the next: none, then Delay, then Delay and
        // Timelapse, then Lightning after them. The last case still fails at Timelapse, step #2.
        int[][] added = {{}, {R.id.delay}, {R.id.timelapse}, {R.id.lightning}};
        String[] errors = {"Empty scenario is not allowed.", "The last step can not be Delay.",
                "Scenario step #2 Timelapse Frame Limit must not be 0.", "Scenario step #2 Timelapse Frame Limit must not be 0."};
        for (int i = 0; i < errors.length; i++) {
            saved(added[i]);
            click(activity, R.id.start_btn);
            assertEquals(errors[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // No invalid scenario writes anything.
        assertEquals(0, written().length);
    }

    /** The system brings the scenario screen back in a new process, where newInstance never ran. */
    @Test
    public void theScreenComesBackInANewProcess() throws Exception {
        openScenario();
        saved(R.id.lightning);
        Bundle state = new Bundle();
        // Only the saved state bundle reaches the new activity.
        controller.pause().stop().saveInstanceState(state).destroy();
        newProcess();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        idle();
        assertTrue(shown() instanceof ScenarioFragment);
        assertEquals("Lightning: 1 %|", rows());
    }

    /** The records of a sensor step set in the carousels and of a sound step, then Stop. */
    @Test
    public void startWritesTheShownTabsRecordsAndStopWritesStop() {
        openScenario();
        click(activity, R.id.tab_scenario_2);
        add(0, R.id.sensor);
        Gallery sensor = view(R.id.sensorType), detection = view(R.id.detectionType);
        // Rounding the position down to its block of six keeps the carousel near where it was.
        sensor.setSelection(sensor.getSelectedItemPosition() / 6 * 6 + 1, true); // "Sound", code 2
        detection.setSelection(detection.getSelectedItemPosition() / 5 * 5 + 3, true); // "Negative Spike", code 4
        idle();
        click(activity, R.id.btn_lock);
        click(activity, R.id.tab_threshold);
        turn(60);
        click(shown().getView(), R.id.save_btn);
        add(1, R.id.sound);
        turn(90);
        click(activity, R.id.tab_delay);
        turn(150);
        click(shown().getView(), R.id.save_btn);
        assertEquals("Sensor: Sound, Negative, Unlocked, 60 %, 0 ms|Sound: 91 %, 150 ms, |", rows());
        click(activity, R.id.start_btn);
        // 88, length, 'C', tab 2 as 1, "SETUP", then each step's 20-byte record
        assertArrayEquals(Arrays.copyOf(new byte[]{88, 47, 'C', 1, 'S', 'E', 'T', 'U', 'P',
                0, 2, 0, 0, 4, 0, 0x5a, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 2, 0, 0, 3, 0, 0, 0, 91, 0, (byte) 150, 0, 0, 1}, 60), written());
        click(activity, R.id.stop_btn);
        // Stop is 88 and 0, padded to one 20-byte write.
        assertArrayEquals(Arrays.copyOf(new byte[]{88, 0}, 20), written());
    }

    /** An 'A' reply carries the count of approved steps, five to a tab. */
    @Test
    public void deviceRepliesTickTheApprovedStepsFiveToATab() {
        openScenario();
        click(activity, R.id.tab_scenario_2);
        saved(R.id.lightning);
        click(activity, R.id.tab_scenario_1);
        saved(R.id.lightning, R.id.laser);
        click(activity, R.id.start_btn);
        deviceSends(gatt, new byte[]{'A', 1});
        assertEquals("10", ticks());
        // 5 approvals fill tab 1's five slots, both steps here included.
        deviceSends(gatt, new byte[]{'A', 5});
        assertEquals("11", ticks());
        // 6 is one past tab 1's five, so it ticks the first step of tab 2.
        deviceSends(gatt, new byte[]{'A', 6});
        click(activity, R.id.tab_scenario_2);
        assertEquals("1", ticks());
    }
}
