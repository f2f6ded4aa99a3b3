/*
 * Base class for app tests. The server is started once, when the class loads, and every test
 * reuses it. Each test then gets fresh services, an enabled adapter, location permissions and a
 * receiver that fills writes, all before the activity exists. Tests call start or startLoggedIn,
 * act on views and wait with idle or waitFor. The device helpers connect a shadow device, feed it
 * notifications and read back what the app wrote.
 */
package com.valrirel.miops;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.services.AudioCameraControlService;
import com.valrirel.miops.services.BluetoothLeService;
import com.valrirel.miops.utils.DeviceWrapper;
import com.valrirel.miops.utils.MySP;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/**
 * Runs the app as Android would under Robolectric: the services bound, MainActivity started, the
 * web API played by stubs/server on this machine and a device played by Robolectric's Bluetooth
 * shadows. utils is instrumented so that MyTone's System.currentTimeMillis() follows Robolectric's clock;
 * every test shares this configuration, and so one sandbox and one server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valrirel.miops.utils")
public abstract class AppTest {

    protected static final int FIRMWARE_VERSION = 9;
    /**
     * Static, so any state the server keeps is shared by all tests in the JVM.
     */
    protected static final ApiServer SERVER = startServer();

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected BluetoothLeService bleService;
    protected AudioCameraControlService audioService;
    /** Every write to the device, one entry per 20-byte write, as BluetoothLeService reports them. */
    protected final List<byte[]> writes = new ArrayList<>();

    private static ApiServer startServer() {
        try {
            File zip = File.createTempFile("firmware", ".zip");
            // The temp file is deleted when the JVM exits.
            zip.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(zip)) {
                // A fixed byte content is written as the firmware file the server offers.
                out.write(new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            }
            ApiServer server = ApiServer.start(0, zip, FIRMWARE_VERSION);
            // Set before any test runs, so code that reads api.url finds this server.
            System.setProperty("api.url", server.url());
            return server;
        } catch (IOException e) {
            // An I/O failure is rethrown unchecked during class initialisation, so no test in the
            // class can run.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void bindServices() {
        app = RuntimeEnvironment.getApplication();
        // Makes AndroidUtils.isBluetoothEnable and isLocationPermissionGranted return true for the
        // app.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // setupService runs onCreate, so AudioCameraControlService already holds its MyTone.
        bleService = Robolectric.setupService(BluetoothLeService.class);
        audioService = Robolectric.setupService(AudioCameraControlService.class);
        // bindService for either intent is answered with the service's own binder, so the activity
        // gets the same instances the test holds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService.class),
                new ComponentName(app, BluetoothLeService.class), bleService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCameraControlService.class),
                new ComponentName(app, AudioCameraControlService.class), audioService.onBind(null));
        // Every broadcast with the EXTRA_DATA action adds its GIRAY_DATA1 byte array to writes.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                writes.add(intent.getByteArrayExtra(BluetoothLeService.GIRAY_DATA1));
            }
        }, new IntentFilter(BluetoothLeService.EXTRA_DATA));
    }

    @After
    public void stopActivity() {
        if (controller != null) {
            // Runs only when a test started the activity.
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity start() {
        // setup() drives the activity through create, start and resume; the idle then runs work
        // posted meanwhile.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected MainActivity startLoggedIn(String email) {
        // Written before start, so MainActivity sees the user from its first lifecycle call.
        new MySP(app).putString(MySP.LOGGED_IN_AS, email);
        return start();
    }

    protected static void idle() {
        // Runs every task queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for replies that come from the server's thread. */
    protected static void waitFor(BooleanSupplier condition) {
        // Each round idles to deliver posted callbacks, checks, then sleeps 20 ms of wall-clock
        // time. Throws AssertionError once ten seconds pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected Fragment shown() {
        // Looks in the framework fragment manager, not the support one used for the country
        // picker.
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    protected <T extends View> T view(int id) {
        // The cast is unchecked; a wrong type fails where the caller uses the result.
        return (T) activity.findViewById(id);
    }

    /** Clicks the drawer's menu row with this title. */
    protected void openMenu(String title) {
        ViewGroup list = (ViewGroup) activity.mNavigationDrawerFragment.getView();
        android.widget.ListView listView = (android.widget.ListView) list;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Matches only when the adapter's items are the title strings. Rows hidden by fillMenu
            // aren't in the adapter, so asking for one throws.
            if (title.equals(listView.getAdapter().getItem(i))) {
                // The drawer's listener maps this row position through mShownItems before calling
                // the activity.
                listView.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    protected List<String> menuTitles() {
        android.widget.ListView listView = (android.widget.ListView) activity.mNavigationDrawerFragment.getView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Only the titles of rows currently shown, in row order.
            titles.add((String) listView.getAdapter().getItem(i));
        }
        return titles;
    }

    /************************************************** the device **************************************************/

    protected BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Connects the app to this device as a click on its avatar does, then plays the device's side:
     * it has the general, DVN, dongle and battery services and accepts the connection.
     */
    protected BluetoothGatt connect(BluetoothDevice device) {
        // makeConnection must leave bleService.mBluetoothGatt set, since the shadow below is taken
        // from it. The services are added before notifyConnection, so they are in place when the
        // connection is reported.
        activity.makeConnection(new DeviceWrapper(device));
        BluetoothGatt gatt = bleService.mBluetoothGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service(Constants.BLE_SERVICE_GENERAL, Constants.BLE_SERVICE_GENERAL_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null));
        BluetoothGattService dvn = service(Constants.BLE_SERVICE_DVN, Constants.BLE_SERVICE_DVN_CHAR_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
        dvn.addCharacteristic(characteristic(Constants.BLE_SERVICE_DVN_CHAR_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                Constants.BLE_SERVICE_DVN_CHAR_NOTIFY_DESC));
        shadowGatt.addDiscoverableService(dvn);
        BluetoothGattService dongle = service(Constants.BLE_SERVICE_DONGLE, Constants.BLE_SERVICE_DONGLE_CHAR_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, Constants.BLE_SERVICE_DONGLE_CHAR_NOTIFY_DESC);
        shadowGatt.addDiscoverableService(dongle);
        BluetoothGattService battery = service(Constants.BLE_SERVICE_BATTERY, Constants.BLE_SERVICE_BATTERY_CHAR_READ,
                BluetoothGattCharacteristic.PROPERTY_READ, null);
        // The battery characteristic gets a fixed one-byte value to return on reads.
        battery.getCharacteristic(Constants.BLE_SERVICE_BATTERY_CHAR_READ).setValue(new byte[]{77});
        shadowGatt.addDiscoverableService(battery);
        // Notifications are allowed only on the DVN and dongle notify characteristics.
        shadowGatt.allowCharacteristicNotification(dvn.getCharacteristic(Constants.BLE_SERVICE_DVN_CHAR_NOTIFY));
        shadowGatt.allowCharacteristicNotification(dongle.getCharacteristic(Constants.BLE_SERVICE_DONGLE_CHAR_NOTIFY));
        // Lists the device as a connected GATT server, so the BluetoothManager reports it as
        // connected.
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, gatt.getDevice());
        shadowGatt.notifyConnection(device.getAddress());
        idle();
        return gatt;
    }

    private static BluetoothGattService service(UUID uuid, UUID characteristic, int properties, UUID descriptor) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(characteristic, properties, descriptor));
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, UUID descriptor) {
        // Permissions are 0; a descriptor is added only when one is given, as for the DVN and
        // dongle notify characteristics.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        if (descriptor != null) {
            c.addDescriptor(new BluetoothGattDescriptor(descriptor, 0));
        }
        return c;
    }

    /** The device notifies these bytes on its DVN characteristic. */
    protected void deviceSends(BluetoothGatt gatt, byte[] data) {
        // Calls the GATT callback directly, as an incoming notification would, then idles so
        // anything the app posts in response is handled.
        BluetoothGattCharacteristic c = gatt.getService(Constants.BLE_SERVICE_DVN).getCharacteristic(Constants.BLE_SERVICE_DVN_CHAR_NOTIFY);
        c.setValue(data);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        idle();
    }

    /** All writes since the last call, joined (each write is padded to 20 bytes). */
    protected byte[] written() {
        // Idles first so broadcasts still queued land in writes. Clearing afterwards makes the
        // next call return only newer writes: two writes give 40 bytes.
        idle();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] w : writes) {
            out.write(w, 0, w.length);
        }
        writes.clear();
        return out.toByteArray();
    }
}
