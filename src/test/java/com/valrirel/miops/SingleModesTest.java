package com.valrirel.miops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.valrirel.miops.customview.DKTunerView;
import com.valrirel.miops.fragments.NavigationDrawerFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The single modes' Start and Stop packets, their values kept, the debug test screen. */
public class SingleModesTest extends AppTest {

    /** Drawer title, and the Start packet of each fragment's getDataForSend with readFromPreferences' defaults. */
    private static final Object[][] MODES = {
            {"Lightning", new byte[]{88, 4, 70, 0, 0, 1}},
            {"Sound", new byte[]{88, 8, 70, 1, 0, 1, 0, 0, 0, 1}},
            {"Laser", new byte[]{88, 8, 70, 3, 0, 1, 0, 1, 0, 1}},
            {"Timelapse", new byte[]{88, 8, 70, 2, 0, 1, 0, 1, 0, 0}},
            {"HDR", new byte[]{88, 8, 70, 4, 0, 1, 0, 11, 0, 15}},
            {"DIY", new byte[]{88, 8, 70, 5, 0, 1, 0, 1, 0, 0}},
            {"Bulb ramping timelapse", new byte[]{88, 10, 70, 7, 0, 1, 0, 0, 0, 0, 0, 0}},
            {"Timed release", new byte[]{88, 3, 84, 0, 0}}};

    @Test
    public void startAndStopWriteEachModesPackets() {
        connected();
        for (Object[] mode : MODES) {
            open((String) mode[0]);
            click(R.id.start_btn);
            assertArrayEquals((String) mode[0], padded((byte[]) mode[1]), written());
            assertEquals("Data is Sent", ShadowToast.getTextOfLatestToast());
            click(R.id.stop_btn);
            assertArrayEquals((String) mode[0], padded(new byte[]{88, 0}), written());
        }
    }

    @Test
    public void theTunersValuesGoIntoThePacket() {
        connected();
        open("Sound");
        turn(270);
        click(R.id.tab_delay);
        turn(270);
        click(R.id.tab_lock);
        touch(MotionEvent.ACTION_DOWN, 0);
        click(R.id.start_btn);
        // sensitivity stops at its max 100, delay 270 is 1 * 255 + 15, the lock switched to OFF
        assertArrayEquals(padded(new byte[]{88, 8, 70, 1, 0, 100, 1, 15, 0, 0}), written());
    }

    @Test
    public void startWithoutADeviceSaysSo() {
        start();
        for (String title : new String[]{"Sound", "Timed release"}) {
            open(title);
            ShadowToast.reset();
            click(R.id.start_btn);
            assertEquals("No connected device!", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, written().length);
    }

    @Test
    public void valuesSurviveLeavingTheScreenAndARestart() {
        start();
        open("Sound");
        click(R.id.tab_delay);
        turn(90);
        open("Timed release");
        turn(90);
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                controller.pause().stop().destroy();
                start();
            }
            open("Sound");
            click(R.id.tab_delay);
            assertEquals("90", ((TextView) view(R.id.tuner_value)).getText().toString());
            open("Timed release");
            assertEquals("01:30", ((TextView) view(R.id.tuner_value)).getText().toString());
        }
    }

    /** A hold that the system cancels ends as a release does: the counter stops. */
    @Test
    public void aCancelledHoldStopsTheCounter() {
        start();
        openMenu("Press and hold");
        TextView counter = view(R.id.tvSayac);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL}) {
            long now = SystemClock.uptimeMillis();
            view(R.id.tuner_btn).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        }
        assertEquals("00:02", counter.getText().toString());
    }

    @Test
    public void theTestScreensButtonsWriteTheirCommands() {
        BluetoothGatt gatt = connected();
        activity.onNavigationDrawerItemSelected(NavigationDrawerFragment.ITEM_TEST);
        idle();
        int[] buttons = {R.id.btn_x1v, R.id.btn_dvn, R.id.btn_x1p};
        byte[][] commands = {{'X', 1, 'V'}, {'D', 'V', 'N'}, {'X', 1, 'P'}};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertArrayEquals(padded(commands[i]), written());
        }
        assertArrayEquals(padded(commands[1]),
                gatt.getService(Constants.BLE_SERVICE_DVN).getCharacteristic(Constants.BLE_SERVICE_DVN_CHAR_WRITE).getValue());
    }

    private BluetoothGatt connected() {
        start();
        BluetoothGatt gatt = connect(device(Constants.MIOPS_NAME, "00:11:22:33:44:55"));
        written();
        return gatt;
    }

    /** Opens a mode from the drawer and waits for LoadTabAsync to load its first tab into the tuner. */
    private void open(String title) {
        openMenu(title);
        waitFor(() -> tuner().getCurrentValue() != null);
    }

    private DKTunerView tuner() {
        return view(R.id.tuner);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Turns the tuner clockwise by this many degrees, a quarter turn per move. */
    private void turn(int degrees) {
        for (int angle = 0; angle <= degrees; angle += 90) {
            touch(angle == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, angle);
        }
        touch(MotionEvent.ACTION_UP, degrees);
    }

    private void touch(int action, double degrees) {
        DKTunerView tuner = tuner();
        float x = tuner.getWidth() / 2 + (float) (100 * Math.cos(Math.toRadians(degrees)));
        float y = tuner.getHeight() / 2 + (float) (100 * Math.sin(Math.toRadians(degrees)));
        long now = SystemClock.uptimeMillis();
        tuner.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static byte[] padded(byte[] data) {
        return Arrays.copyOf(data, 20);
    }
}
