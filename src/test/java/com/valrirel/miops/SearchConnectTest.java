package com.valrirel.miops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The search screen's scan and avatars, and connecting by clicking an avatar. */
public class SearchConnectTest extends AppTest {

    /** Starts on the search screen; frames, and so the search animation, wait for the clock. */
    private void search(BluetoothDevice... found) {
        // The choreographer stays paused for the rest of the test, scans started later included.
        ShadowChoreographer.setPaused(true);
        startLoggedIn("someone@example.com");
        scan(found);
    }

    /** Lets the search animation start, reports these devices to its scan and lets it end. */
    private void scan(BluetoothDevice... found) {
        // The scan starts with the animation, so the callbacks exist only after this.
        idleFor(100);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            for (BluetoothDevice device : found) {
                // Every device goes to every registered callback, with a signal strength of -50
                // and an empty scan record.
                callback.onLeScan(device, -50, new byte[0]);
            }
        }
        // Long enough for the search animation and its scan to end.
        idleFor(10000);
    }

    /**
     * With the choreographer paused, frames come only as the clock advances, one per idleFor call at most, and
     * Robolectric steps a view animation once per frame: so the clock advances in frame-sized steps.
     */
    private static void idleFor(long millis) {
        // 10 ms per step, so a 1500 ms wait gives 150 chances for a frame.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private List<View> avatars() {
        ViewGroup screen = view(R.id.frg_search_devices);
        List<View> avatars = new ArrayList<>();
        for (int i = 0; i < screen.getChildCount(); i++) {
            // Only avatar views contain a name text.
            if (screen.getChildAt(i).findViewById(R.id.peripheralnametxt) != null) {
                avatars.add(screen.getChildAt(i));
            }
        }
        return avatars;
    }

    private List<String> avatarNames() {
        List<String> names = new ArrayList<>();
        for (View avatar : avatars()) {
            names.add(((TextView) avatar.findViewById(R.id.peripheralnametxt)).getText().toString());
        }
        return names;
    }

    @Test
    public void scanFindsNamedDevicesOnly() {
        // four devices that are not shown come first, and take no slot
        search(device("PHONE", "00:11:22:33:44:01"), device(Constants.MIOPS_SMART_UPGRADE_NAME, "00:11:22:33:44:02"),
                device("MIOPS MOBILE", "00:11:22:33:44:07"), device("TV", "00:11:22:33:44:08"),
                device("MIOPS A601 SMART", "00:11:22:33:44:03"));
        // "MIOPS A601 SMART" is shown as "MIOPS SMART"; DEMO is always first.
        assertEquals(Arrays.asList("DEMO", "MIOPS SMART"), avatarNames());
        // The scan's callbacks are gone once the search ends.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(View.GONE, view(R.id.imageview_troubleshooting).getVisibility());
    }

    @Test
    public void demoAloneShowsTroubleshooting() {
        search();
        assertEquals(Collections.singletonList("DEMO"), avatarNames());
        assertEquals(View.VISIBLE, view(R.id.imageview_troubleshooting).getVisibility());
    }

    /** Clicks the device's avatar (after DEMO's); returns the drawer's items once the avatar has slid to the centre. */
    private List<String> clickAvatar(BluetoothDevice device) {
        // Index 1, as DEMO holds index 0.
        avatars().get(1).performClick();
        idleFor(1500);
        assertEquals(device.getAddress(), bleService.mBluetoothGatt.getDevice().getAddress());
        // Every other avatar goes away once one is chosen.
        assertEquals(1, avatars().size());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) view(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        return menuTitles();
    }

    @Test
    public void clickingASmartAvatarShowsFirmwareUpdateAndUpgradeOnlyWhenLoggedIn() {
        BluetoothDevice smart = device("MIOPS A601 SMART", "00:11:22:33:44:05");
        search(smart);
        // The drawer stays locked until a device is connected.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) view(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        assertTrue(clickAvatar(smart).containsAll(Arrays.asList("Firmware update", "Upgrade")));
        openMenu("Log out");
        assertTrue(menuTitles().contains("Firmware update"));
        // Logging out takes only Upgrade away.
        assertFalse(menuTitles().contains("Upgrade"));
        openMenu("Search devices");
        scan(smart);
        List<String> items = clickAvatar(smart);
        assertTrue(items.contains("Firmware update"));
        assertFalse(items.contains("Upgrade"));
    }

    @Test
    public void clickingAnotherAvatarShowsNeither() {
        BluetoothDevice other = device("MIOPS A601", "00:11:22:33:44:06");
        search(other);
        List<String> items = clickAvatar(other);
        assertFalse(items.contains("Firmware update") || items.contains("Upgrade"));
    }
}
