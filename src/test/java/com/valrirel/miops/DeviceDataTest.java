/*
 * Tests, under Robolectric, how the app handles data a connected device reports, and the mobile
 * dongle's trigger tone. statistics() logs in and connects a device. It checks the statistics
 * request that was written, feeds in one "DU" reply per mode index and returns the single form the
 * server received; each test then checks the bulb ramping fields depending on reply order. The
 * battery and tone tests advance the main looper's clock to drive timers. One test turns real view
 * animations on, and resetAnimations turns them off again after every test.
 */
package com.valrirel.miops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Process;

import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.dev.Main;
import com.valrirel.miops.services.BluetoothLeService;
import com.valrirel.miops.utils.UtilsNumber;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What a connected device reports (statistics, battery) and the mobile dongle's trigger.
 */
public class DeviceDataTest extends AppTest {

    /**
     * The index is the fn byte of a "DU" reply, so fn 0 is lightning and fn 7 is bulb_ramping;
     * form keys are MODES[fn] plus "_count" or "_duration".
     */
    private static final String[] MODES = {"lightning", "sound", "timelapse", "laser", "hdr", "diy", "scenario", "bulb_ramping"};

    @After
    public void resetAnimations() {
        // The setting is static, so without this the dongle test's true value would carry into
        // later tests.
        ShadowView.setUseRealViewAnimations(false);
    }

    private static void idleFor(long millis) {
        // Runs every main-looper task that falls due within millis of clock time, such as the
        // repeating battery read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The device's "DU" reply for this fn: count 256 * fn + 1, duration 65536 + fn. */
    private static byte[] du(int fn) {
        // Eleven bytes: 'D', 'U', the fn byte, then count and duration as 4-byte big-endian ints;
        // for fn 2 that is count 513 (00 00 02 01) and duration 65538 (00 01 00 02).
        return ByteBuffer.allocate(11).put((byte) 'D').put((byte) 'U').put((byte) fn).putInt(256 * fn + 1).putInt(65536 + fn).array();
    }

    /** Connects, checks the statistics request, answers it with these fns and returns the one form the server got. */
    private Map<String, String> statistics(String address, int... fns) {
        startLoggedIn("stats@example.com");
        BluetoothGatt gatt = connect(device("MIOPS A601 SMART", address));
        // Arrays.copyOf pads the request with zeros up to 20 bytes, the length expected on the
        // wire.
        byte[] request = Arrays.copyOf(Constants.prepareSmartStatisticsData(), 20);
        assertArrayEquals(request, written());
        assertArrayEquals(request, gatt.getService(Constants.BLE_SERVICE_DVN).getCharacteristic(Constants.BLE_SERVICE_DVN_CHAR_WRITE).getValue());
        for (int fn : fns) {
            deviceSends(gatt, du(fn));
        }
        waitFor(() -> !forms(address).isEmpty());
        // A form that arrives after the first one would show up in the size check below.
        try { // time for a second send to arrive
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
        List<Map<String, String>> forms = forms(address);
        // Exactly one form, even when a mode's reply arrives twice.
        assertEquals(1, forms.size());
        // Only fn 0 to 6 are checked here; whether bulb_ramping (fn 7) is present is left to each
        // test.
        for (int fn = 0; fn < 7; fn++) {
            assertEquals(String.valueOf(256 * fn + 1), forms.get(0).get(MODES[fn] + "_count"));
            assertEquals(String.valueOf(65536 + fn), forms.get(0).get(MODES[fn] + "_duration"));
        }
        return forms.get(0);
    }

    private static List<Map<String, String>> forms(String address) {
        List<Map<String, String>> forms = SERVER.received("smartDeviceStatistics");
        // Keeps only this device's forms; each test connects with its own address.
        forms.removeIf(form -> !address.equals(form.get("device_id")));
        return forms;
    }

    @Test
    public void statisticsAreSentOnceWhenTheSevenModesHaveArrived() {
        // The seven modes are complete after fn 6, so the later 7 and repeated 0 must not add bulb
        // ramping or a second form.
        Map<String, String> form = statistics("00:11:22:33:55:01", 0, 1, 2, 3, 4, 5, 6, 7, 0);
        assertFalse(form.containsKey("bulb_ramping_count"));
        assertFalse(form.containsKey("bulb_ramping_duration"));
    }

    @Test
    public void statisticsCarryBulbRampingWhenItCameFirst() {
        // With 7 arriving first, the form carries count 1793 and duration 65543.
        Map<String, String> form = statistics("00:11:22:33:55:02", 7, 6, 5, 4, 3, 2, 1, 0);
        assertEquals(String.valueOf(256 * 7 + 1), form.get("bulb_ramping_count"));
        assertEquals(String.valueOf(65536 + 7), form.get("bulb_ramping_duration"));
    }

    @Test
    public void statisticsPacketRules() {
        // 44 55 is "DU", fn 01, count 00000002 is 2, duration 0000096B is 2411; the result is {fn,
        // count, duration}.
        assertArrayEquals(new int[]{1, 2, 2411}, MainActivity.calculateDeviceStatistics(UtilsNumber.hexStringToByteArray("445501000000020000096B")));
        // 01020304 reads as 16909060, and FFFFFFFF as a signed int gives -1.
        assertArrayEquals(new int[]{7, 16909060, -1}, MainActivity.calculateDeviceStatistics(UtilsNumber.hexStringToByteArray("44550701020304FFFFFFFF")));
        // Each of these yields null: a 10-byte packet, a 'V' in place of 'U', fn 8 and fn 0xFF.
        for (String other : new String[]{"44550100000002000009", "445601000000020000096B", "445508000000020000096B", "4455FF000000020000096B"}) {
            assertNull(other, MainActivity.calculateDeviceStatistics(UtilsNumber.hexStringToByteArray(other)));
        }
        // Main prints to System.out, so output is captured and the old stream is restored in
        // finally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Seven [count, duration] pairs are expected, with fn 1's 2 and 2411 at index 1 and zeros
        // elsewhere.
        assertTrue(printed.toString(), printed.toString().contains("[[0, 0], [2, 2411], [0, 0], [0, 0], [0, 0], [0, 0], [0, 0]]"));
    }

    @Test
    public void batteryIsReadAfterConnectingAndEveryIntervalUntilDisconnected() {
        startLoggedIn("battery@example.com");
        BluetoothGatt gatt = connect(device("MIOPS A601 SMART", "00:11:22:33:55:03"));
        // The level has already been read and shown by the time connect returns.
        assertEquals("77%", activity.getActionBar().getSubtitle());
        assertEquals(Integer.valueOf(77), activity.mDeviceWrapper.batteryLevel);
        BluetoothGattCharacteristic battery = gatt.getService(Constants.BLE_SERVICE_BATTERY).getCharacteristic(Constants.BLE_SERVICE_BATTERY_CHAR_READ);
        battery.setValue(new byte[]{50});
        // One interval later, a fresh read shows the new value.
        idleFor(Constants.BATTERY_READ_INTERVAL_MILIS);
        assertEquals("50%", activity.getActionBar().getSubtitle());
        shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
        idle();
        battery.setValue(new byte[]{30});
        idleFor(Constants.BATTERY_READ_INTERVAL_MILIS);
        // After disconnection, no further read picks up 30.
        assertEquals("50%", activity.getActionBar().getSubtitle());
    }

    /** The RX characteristic's first byte is its flags: bit 0 says the value after it has 16 bits; a value too short has none. */
    @Test
    public void rxNotificationsCarryTheValueTheirFlagsDescribe() {
        startLoggedIn("rx@example.com");
        BluetoothGatt gatt = connect(device("MIOPS A601 SMART", "00:11:22:33:55:05"));
        List<String> values = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                values.add(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
            }
        }, new IntentFilter(BluetoothLeService.ACTION_DATA_AVAILABLE));
        // A notify-only characteristic with no permissions, delivered straight to the GATT
        // callback below.
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // {1, 0x34, 0x12} has flag bit 0 set and a little-endian 0x1234, which is 4660; {0} has no
        // bytes after its flags, so its extra is null.
        for (byte[] value : new byte[][]{{1, 0x34, 0x12}, {0}}) {
            rx.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
        }
        idle();
        assertEquals(Arrays.asList("4660", null), values);
    }

    /**
     * Views are left to animate as Android draws them, which Robolectric does not: its own runner would end the
     * listening animation after one cycle and stop the tone early. The tone's own timer then decides its length.
     */
    @Test
    public void mobileDongleTriggerPlaysTheToneForItsSeconds() {
        ShadowView.setUseRealViewAnimations(true);
        startLoggedIn("dongle@example.com");
        BluetoothGatt gatt = connect(device("MIOPS A601 SMART", "00:11:22:33:55:04"));
        // Opening the dongle screen must leave this thread's priority unchanged.
        int priority = Process.getThreadPriority(Process.myTid());
        openMenu("Mobile dongle");
        assertEquals(priority, Process.getThreadPriority(Process.myTid()));
        AudioTrack track = ReflectionHelpers.getField(ReflectionHelpers.getField(audioService, "tone"), "audioTrack");
        // one channel, so the 20 kHz samples play one after another
        assertEquals(1, track.getChannelCount());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        // 'T' with 3 asks for a three-second tone.
        deviceSends(gatt, new byte[]{'T', 3});
        // The tone is still playing at 2900 ms and stopped by 3100 ms, which pins its length near
        // three seconds.
        idleFor(2900);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        idleFor(200);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
    }
}
