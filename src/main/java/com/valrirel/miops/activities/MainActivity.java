/*
 * Hosts every screen of the app in one container, runs the drawer menu, binds BluetoothLeService
 * and turns its broadcasts into app behaviour. onCreate binds the service, registers the
 * receivers, restores saved mode settings and shows login on a first start. After services are
 * discovered, enableNextNotification subscribes to two notifications one descriptor write at a
 * time, continued by onDescriptorWriteReceived; it then requests device statistics and starts a
 * battery poll on mHandler. onDataReceived routes each incoming packet by its content: to the
 * firmware search screen, to onDeviceStatistics (which uploads once per device) or to the dongle
 * or shown fragment.
 */
package com.valrirel.miops.activities;

import android.Manifest;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valrirel.miops.Constants;
import com.valrirel.miops.R;
import com.valrirel.miops.animations.BlteSearchAnimationListener;
import com.valrirel.miops.api.Api;
import com.valrirel.miops.fragments.NavigationDrawerFragment;
import com.valrirel.miops.fragments.SearchDevicesFragment;
import com.valrirel.miops.fragments.registerlogin.FragmentLogin;
import com.valrirel.miops.fragments.scenario.ScenarioFragment;
import com.valrirel.miops.fragments.single.CableReleaseFragment;
import com.valrirel.miops.fragments.single.DiyFragment;
import com.valrirel.miops.fragments.single.FragmentBase;
import com.valrirel.miops.fragments.single.FragmentBulbRampingTimelapse;
import com.valrirel.miops.fragments.single.FragmentTest;
import com.valrirel.miops.fragments.single.HdrFragment;
import com.valrirel.miops.fragments.single.LaserFragment;
import com.valrirel.miops.fragments.single.LightningFragment;
import com.valrirel.miops.fragments.single.MobileDongleFragment;
import com.valrirel.miops.fragments.single.PressNHoldFragment;
import com.valrirel.miops.fragments.single.PressNLockFragment;
import com.valrirel.miops.fragments.single.SmartPlusUpgradeFragment;
import com.valrirel.miops.fragments.single.SoundFragment;
import com.valrirel.miops.fragments.single.TimedReleaseFragment;
import com.valrirel.miops.fragments.single.TimelapseFragment;
import com.valrirel.miops.services.BluetoothLeService;
import com.valrirel.miops.services.HeadSetReceiver;
import com.valrirel.miops.utils.AndroidUtils;
import com.valrirel.miops.utils.DeviceUtil;
import com.valrirel.miops.utils.DeviceWrapper;
import com.valrirel.miops.utils.Logger;
import com.valrirel.miops.utils.MyException;
import com.valrirel.miops.utils.MySP;
import com.valrirel.miops.utils.UtilsNumber;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app's only activity: hosts every screen in R.id.container, the drawer menu, the Bluetooth
 * LE service and the routing of what the device sends.
 */
public class MainActivity extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult recognise their own
     * answers.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_LOCATION = 2;
    /**
     * Drawer position of the dongle screen; it decides both the dongle layout's visibility and
     * which switch case builds it.
     */
    private static final int ITEM_MOBILE_DONGLE = 13;

    /**
     * Set in onCreate to the newest instance; static helpers such as setDrawerEnabled read it, so
     * they must not run before onCreate.
     */
    public static MainActivity mainActivity;

    public MySP mySP;
    public BluetoothLeService mBluetoothLeService;
    public DeviceWrapper mDeviceWrapper;
    public NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * When non-null, onDataReceived hands it every packet whose text begins with "DVN"; otherwise
     * such packets are dropped.
     */
    public FragmentSearchDFU fragmentSearchDFU;
    /**
     * Run after the Bluetooth-enable screen and after the location permission dialog return,
     * whatever the user chose.
     */
    public Runnable searchDevicesCallback;

    private BluetoothAdapter mBluetoothAdapter;
    private DrawerLayout mDrawerLayout;
    /**
     * Written from the scan callback and from clearDevices, both synchronized on the list itself;
     * getFoundDevices returns this same list.
     */
    private final List<DeviceWrapper> mFoundDevices = new ArrayList<>();
    /**
     * Triples of service, characteristic and descriptor UUIDs still to be subscribed; only
     * enableNextNotification consumes them.
     */
    private final LinkedList<UUID[]> mPendingNotifications = new LinkedList<>();
    /**
     * Created with the activity, so posted runnables such as the battery poll run on the
     * activity's thread.
     */
    private final Handler mHandler = new Handler();
    private final HeadSetReceiver mHeadSetReceiver = new HeadSetReceiver();
    /**
     * Non-null only while the dongle item is selected; it then receives incoming text before any
     * fragment does.
     */
    private MobileDongleFragment mMobileDongle;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Until this runs, mBluetoothLeService is null, so makeConnection, disconnect and the
            // battery poll depend on the bind having completed.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialize is only logged; the service reference stays set.
            if (!mBluetoothLeService.initialize()) {
                Logger.error("Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Cleared so entries left from an earlier discovery are not enabled again; DVN is
                // queued before the dongle service, and that is the order of subscription.
                mPendingNotifications.clear();
                mPendingNotifications.add(new UUID[]{Constants.BLE_SERVICE_DVN, Constants.BLE_SERVICE_DVN_CHAR_NOTIFY, Constants.BLE_SERVICE_DVN_CHAR_NOTIFY_DESC});
                mPendingNotifications.add(new UUID[]{Constants.BLE_SERVICE_DONGLE, Constants.BLE_SERVICE_DONGLE_CHAR_NOTIFY, Constants.BLE_SERVICE_DONGLE_CHAR_NOTIFY_DESC});
                // Only the first step runs here; each later step is started by
                // onDescriptorWriteReceived.
                enableNextNotification();
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // Polling stops on disconnect and starts again only when a later discovery
                // finishes the notification chain.
                mHandler.removeCallbacks(mBatteryReader);
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // The extra may be missing; onDataReceived returns early on null.
                onDataReceived(intent.getByteArrayExtra(BluetoothLeService.GIRAY_DATA1));
            }
        }
    };

    private final Runnable mBatteryReader = new Runnable() {
        @Override
        public void run() {
            try {
                // The value arrives asynchronously in onCharacteristicReadReceived, not here.
                mBluetoothLeService.read(Constants.BLE_SERVICE_BATTERY, Constants.BLE_SERVICE_BATTERY_CHAR_READ);
            } catch (MyException e) {
                Logger.warn(e.getDescription());
            }
            // Rescheduled even after a failed read, so the poll runs until removeCallbacks is
            // called on disconnect, in onDestroy or before a restart.
            mHandler.postDelayed(this, Constants.BATTERY_READ_INTERVAL_MILIS);
        }
    };

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // A new wrapper per advertisement; whether a repeated advertisement is added again
            // depends on DeviceWrapper.equals, used by contains.
            DeviceWrapper deviceWrapper = new DeviceWrapper(device);
            // Locks the same object as clearDevices so a clear and an add cannot interleave.
            synchronized (mFoundDevices) {
                if (!mFoundDevices.contains(deviceWrapper)) {
                    mFoundDevices.add(deviceWrapper);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        mySP = new MySP(getApplicationContext());
        setContentView(R.layout.activity_main);

        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout);
        // Gives the search animation a reference to this activity.
        BlteSearchAnimationListener.getInstance().setActivity(this);
        // Starts the found list with only the demo entry.
        clearDevices();

        // Binding is asynchronous; the service is usable only after onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        // ACTION_GATT_CONNECTED is registered but the receiver acts only on the other three
        // actions.
        registerReceiver(mGattUpdateReceiver, filter);
        registerReceiver(mHeadSetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // Saved mode settings are restored before any screen is created, mirroring the saves in
        // onPause.
        readPreferences();
        // On recreation the fragment manager restores the previous screen, so login is shown only
        // on a fresh start.
        if (savedInstanceState == null) {
            changeFragment(FragmentLogin.class, FragmentLogin.newInstance());
        }
        // A push message's URL is opened both when the activity is created and, through
        // onNewIntent, when it already exists.
        openPushUrl(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openPushUrl(intent);
    }

    /**
     * MyFirebaseMessagingService puts title, body and web_url on the intent that opens this.
     */
    private void openPushUrl(Intent intent) {
        // Either extra may be absent, which is logged as "null".
        Logger.debug("push title: " + intent.getStringExtra("title") + ", body: " + intent.getStringExtra("body"));
        // Only a non-null web_url opens a page; title and body are just logged.
        String webUrl = intent.getStringExtra("web_url");
        if (webUrl != null) {
            AndroidUtils.openURL(this, webUrl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause saves all modes; the scenario save is last and caught on its own, so a JSON
        // failure loses only scenarios.
        DiyFragment.saveToPreferences(this);
        HdrFragment.saveToPreferences(this);
        LaserFragment.saveToPreferences(this);
        LightningFragment.saveToPreferences(this);
        SoundFragment.saveToPreferences(this);
        TimelapseFragment.saveToPreferences(this);
        FragmentBulbRampingTimelapse.saveToPreferences(this);
        TimedReleaseFragment.saveToPreferences(this);
        try {
            ScenarioFragment.saveToPreferences(this);
        } catch (JSONException e) {
            Logger.error("Scenarios are not saved", e);
        }
    }

    private void readPreferences() {
        DiyFragment.readFromPreferences(this);
        HdrFragment.readFromPreferences(this);
        LaserFragment.readFromPreferences(this);
        LightningFragment.readFromPreferences(this);
        SoundFragment.readFromPreferences(this);
        TimelapseFragment.readFromPreferences(this);
        FragmentBulbRampingTimelapse.readFromPreferences(this);
        TimedReleaseFragment.readFromPreferences(this);
        try {
            ScenarioFragment.readFromPreferences(this);
        } catch (JSONException e) {
            Logger.error("Scenarios are not read", e);
        }
    }

    @Override
    protected void onDestroy() {
        // The poll is removed first so no queued read runs against a service being unbound;
        // receivers are unregistered before unbinding.
        mHandler.removeCallbacks(mBatteryReader);
        unregisterReceiver(mGattUpdateReceiver);
        unregisterReceiver(mHeadSetReceiver);
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A FragmentBase screen handles back itself; any other screen gets the default, which
        // finishes the activity when nothing is stacked.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof FragmentBase) {
            ((FragmentBase) fragment).onBack();
        } else {
            super.onBackPressed();
        }
    }

    /************************************************** screens **************************************************/

    public static void setDrawerEnabled(boolean enabled) {
        // Locked mode also keeps the drawer closed, so a screen can hide the menu entirely.
        mainActivity.mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void changeFragment(Class fragmentClass, Fragment fragment) {
        // The class name becomes the tag, so a screen can be looked up by class; committing with
        // state loss lets changes happen after the state is saved, though such a change may not
        // survive recreation.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, fragmentClass.getName())
                .commitAllowingStateLoss();
    }

    public void goToSearchScreen() {
        changeFragment(SearchDevicesFragment.class, SearchDevicesFragment.newInstance(mNavigationDrawerFragment));
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Any previous dongle controller is destroyed first, and the dongle layout is visible only
        // for the dongle item.
        View mobileDongle = findViewById(R.id.mobile_dongle);
        Button btnFake = (Button) findViewById(R.id.btn_fake);
        if (mMobileDongle != null) {
            mMobileDongle.onDestroy();
            mMobileDongle = null;
        }
        mobileDongle.setVisibility(position == ITEM_MOBILE_DONGLE ? View.VISIBLE : View.GONE);

        // A position that matches no case only destroys the dongle controller and hides its
        // layout.
        switch (position) {
            case 0: goToSearchScreen(); break;
            case 1: changeFragment(ScenarioFragment.class, ScenarioFragment.newInstance(this, btnFake)); break;
            case 2: changeFragment(LightningFragment.class, LightningFragment.newInstance()); break;
            case 3: changeFragment(SoundFragment.class, SoundFragment.newInstance()); break;
            case 4: changeFragment(LaserFragment.class, LaserFragment.newInstance()); break;
            case 5: changeFragment(TimelapseFragment.class, TimelapseFragment.newInstance()); break;
            case 6: changeFragment(HdrFragment.class, HdrFragment.newInstance()); break;
            case 7: changeFragment(DiyFragment.class, DiyFragment.newInstance()); break;
            case 8: changeFragment(FragmentBulbRampingTimelapse.class, FragmentBulbRampingTimelapse.newInstance()); break;
            case 9: changeFragment(TimedReleaseFragment.class, TimedReleaseFragment.newInstance()); break;
            case 10: changeFragment(CableReleaseFragment.class, CableReleaseFragment.newInstance()); break;
            case 11: changeFragment(PressNHoldFragment.class, PressNHoldFragment.newInstance()); break;
            case 12: changeFragment(PressNLockFragment.class, PressNLockFragment.newInstance()); break;
            case ITEM_MOBILE_DONGLE:
                // The dongle screen is a layout, not a container fragment, so the current screen
                // is removed to leave the container empty.
                Fragment shown = getFragmentManager().findFragmentById(R.id.container);
                if (shown != null) {
                    getFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
                }
                // Built directly rather than through the fragment manager, which is why its
                // onDestroy is called by hand above.
                mMobileDongle = new MobileDongleFragment(this, getApplicationContext(), (ImageButton) findViewById(R.id.btn_dongle_on_off), btnFake);
                break;
            case NavigationDrawerFragment.ITEM_FIRMWARE_UPDATE: changeFragment(FragmentSearchDFU.class, FragmentSearchDFU.newInstance()); break;
            case NavigationDrawerFragment.ITEM_UPGRADE:
                // The upgrade screen gets the connected address, or null when no real device is
                // chosen.
                changeFragment(SmartPlusUpgradeFragment.class, SmartPlusUpgradeFragment.newInstance(getConnectedAddress()));
                break;
            case 16:
                // Position 16 logs out: the stored login is removed, the menu is rebuilt with the
                // device's DFU flag, and login is shown.
                mySP.remove(MySP.LOGGED_IN_AS);
                mNavigationDrawerFragment.changeMenuItems(mDeviceWrapper != null && mDeviceWrapper.isDeviceSupportDFU, false);
                changeFragment(FragmentLogin.class, FragmentLogin.newInstance());
                break;
            case NavigationDrawerFragment.ITEM_TEST: changeFragment(FragmentTest.class, FragmentTest.newInstance()); break;
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showInternetConnectionError() {
        showToast(getString(R.string.internet_connection_error));
    }

    public void showProgressbar() {
        findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
    }

    public void hideProgressbar() {
        findViewById(R.id.progressbar).setVisibility(View.GONE);
    }

    public void exitApp() {
        finish();
    }

    /************************************************** account **************************************************/

    public boolean isLoggedIn() {
        // Logged in means only that a LOGGED_IN_AS value is stored.
        return mySP.getString(MySP.LOGGED_IN_AS, null) != null;
    }

    private String getConnectedAddress() {
        // Null when nothing is chosen or when the wrapper holds no BluetoothDevice.
        return mDeviceWrapper == null || mDeviceWrapper.getBluetoothDevice() == null ? null : mDeviceWrapper.getBluetoothDevice().getAddress();
    }

    public void requestSetUserAndDevice() {
        // Sends login, push token, device address, language, country, OS release and model; the
        // two nulls fill parameters this call leaves empty, and the answer is only logged.
        Api.getTheServiceInstance().setUserAndDevice("setUserAndDevice", mySP.getString(MySP.LOGGED_IN_AS, null),
                FirebaseInstanceId.getInstance().getToken(), getConnectedAddress(),
                AndroidUtils.toBcp47Language(Locale.getDefault()), DeviceUtil.getDeviceLocalISO2(this),
                null, null, Build.VERSION.RELEASE, Build.MODEL).enqueue(new LoggingCallback<>("setUserAndDevice"));
    }

    /**
     * A failure of these background calls is only logged.
     */
    private static class LoggingCallback<T> implements Callback<T> {
        /**
         * Prefix for the log lines, naming the call.
         */
        private final String name;

        LoggingCallback(String name) {
            this.name = name;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // Retrofit gives a null body for an unsuccessful HTTP status, so those responses are
            // logged as "null" rather than as failures.
            Logger.debug(name + " response: " + response.body());
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            Logger.error(name + " failed", t);
        }
    }

    /************************************************** bluetooth **************************************************/

    public BluetoothLeService getBluetoothLeService() {
        return mBluetoothLeService;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public void openBluetooth() {
        // The answer returns to onActivityResult under REQUEST_ENABLE_BT.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    public void requestLocationPermission() {
        // The answer returns to onRequestPermissionsResult under REQUEST_LOCATION.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so the callback runs whether or not Bluetooth was enabled and
        // has to check the state itself.
        if (requestCode == REQUEST_ENABLE_BT && searchDevicesCallback != null) {
            searchDevicesCallback.run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults are not checked; the callback runs for grants and refusals alike.
        if (requestCode == REQUEST_LOCATION && searchDevicesCallback != null) {
            searchDevicesCallback.run();
        }
    }

    public void startScan() {
        scanLeDevice(true, mLeScanCallback);
    }

    public void stopScan() {
        scanLeDevice(false, mLeScanCallback);
    }

    public void scanLeDevice(boolean enable, BluetoothAdapter.LeScanCallback callback) {
        if (enable) {
            // The same callback object must be passed to stop, which is why startScan and stopScan
            // share mLeScanCallback.
            mBluetoothAdapter.startLeScan(callback);
        } else {
            mBluetoothAdapter.stopLeScan(callback);
        }
    }

    public List<DeviceWrapper> getFoundDevices() {
        // The live list, not a copy; readers share it with the scan callback.
        return mFoundDevices;
    }

    /**
     * The demo entry is always found.
     */
    public void clearDevices() {
        synchronized (mFoundDevices) {
            mFoundDevices.clear();
            // Added right after the clear, so the list is never empty once this has run.
            mFoundDevices.add(new DeviceWrapper());
        }
    }

    public void makeConnection(DeviceWrapper deviceWrapper) {
        // Stored before connecting so data, battery and statistics attach to it; a demo wrapper
        // connects nothing and gets no GATT events.
        mDeviceWrapper = deviceWrapper;
        if (!deviceWrapper.isDemo()) {
            mBluetoothLeService.connect(deviceWrapper.getBluetoothDevice().getAddress());
        }
    }

    public void disconnect() {
        mBluetoothLeService.disconnect();
    }

    /**
     * Notifications are enabled one descriptor write at a time; each write's result continues
     * with the next, and after the last the device is asked for its statistics and the battery
     * reads begin.
     */
    private void enableNextNotification() {
        // A true from setNotification means a write started, so the method returns and waits for
        // its callback; on false the next entry is tried at once. Example: DVN returns true and
        // waits, its write callback calls again, dongle returns false, and the queue empties into
        // the steps below.
        while (!mPendingNotifications.isEmpty()) {
            UUID[] next = mPendingNotifications.poll();
            if (mBluetoothLeService.setNotification(mBluetoothLeService.mBluetoothGatt, next[0], next[1], next[2])) {
                return;
            }
        }
        // The device answers this request with "DU" packets handled by onDeviceStatistics.
        mBluetoothLeService.writeCharacteristic(Constants.prepareSmartStatisticsData(), Constants.BLE_SERVICE_DVN, Constants.BLE_SERVICE_DVN_CHAR_WRITE);
        // Removed before posting so a second discovery does not start a second polling loop.
        mHandler.removeCallbacks(mBatteryReader);
        mHandler.post(mBatteryReader);
    }

    public void onDescriptorWriteReceived(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The queue is only touched on the main thread; status is ignored, so a failed write still
        // moves the chain on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableNextNotification();
            }
        });
    }

    public void onCharacteristicReadReceived(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        // Failed reads and any characteristic other than battery level are ignored.
        if (status != BluetoothGatt.GATT_SUCCESS || !Constants.BLE_SERVICE_BATTERY_CHAR_READ.equals(characteristic.getUuid())) {
            return;
        }
        // The first byte, read unsigned, is the percentage in the range 0 to 255.
        final Integer level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDeviceWrapper != null) {
                    mDeviceWrapper.batteryLevel = level;
                }
                // A level of 87 shows as "87%" under the title.
                getActionBar().setSubtitle(level + "%");
            }
        });
    }

    private void onDataReceived(byte[] data) {
        if (data == null) {
            return;
        }
        // Decoded with the platform default charset only to test prefixes and pass text on.
        String text = new String(data);
        // Firmware-search packets go only to that screen and stop here.
        if (text.startsWith("DVN")) {
            if (fragmentSearchDFU != null) {
                fragmentSearchDFU.checkCharacteristicChanged(data);
            }
            return;
        }
        // Statistics are tested before routing, so "DU" packets never reach a fragment.
        int[] statistics = calculateDeviceStatistics(data);
        if (statistics != null) {
            onDeviceStatistics(statistics);
            return;
        }
        Fragment shown = getFragmentManager().findFragmentById(R.id.container);
        // The dongle takes precedence; otherwise only the scenario and lightning screens receive
        // text, and all others drop it.
        if (mMobileDongle != null) {
            mMobileDongle.onReceiveData(text);
        } else if (shown instanceof ScenarioFragment) {
            ((ScenarioFragment) shown).onReceiveData(text);
        } else if (shown instanceof LightningFragment) {
            ((LightningFragment) shown).onReceiveData(text);
        }
    }

    /**
     * fn is the mode's indicator: 0 lightning, 1 sound, 2 timelapse, 3 laser, 4 HDR, 5 DIY,
     * 6 scenario, 7 bulb ramping. They are sent once, when 0 to 6 have arrived.
     */
    private void onDeviceStatistics(int[] statistics) {
        // Without a chosen device the packet is discarded.
        if (mDeviceWrapper == null) {
            return;
        }
        // Rows are indexed by fn 0 to 7, each holding count then duration.
        int[][] s = mDeviceWrapper.arrDeviceStatistics;
        boolean[] arrived = mDeviceWrapper.arrDeviceStatisticsIsArrived;
        // A later packet for the same fn overwrites the earlier values.
        s[statistics[0]][0] = statistics[1];
        s[statistics[0]][1] = statistics[2];
        arrived[statistics[0]] = true;
        // Only fn 0 to 6 are required; fn 7 is optional.
        for (int fn = 0; fn < 7; fn++) {
            if (!arrived[fn]) {
                return;
            }
        }
        // Sent at most once per DeviceWrapper; packets after that update the arrays but are not
        // uploaded.
        if (mDeviceWrapper.isDeviceStatisticsSent) {
            return;
        }
        mDeviceWrapper.isDeviceStatisticsSent = true;
        // Argument order is fn 0 to 5, then fn 7 (null each if it has not arrived), then fn 6,
        // followed by login, country and language.
        Api.getTheServiceInstance().smartDeviceStatistics("smartDeviceStatistics", Constants.SMART_STATISTICS_DEVICE_OS_ANDROID,
                getConnectedAddress(), s[0][0], s[0][1], s[1][0], s[1][1], s[2][0], s[2][1], s[3][0], s[3][1],
                s[4][0], s[4][1], s[5][0], s[5][1], arrived[7] ? s[7][0] : null, arrived[7] ? s[7][1] : null,
                s[6][0], s[6][1], mySP.getString(MySP.LOGGED_IN_AS, null), DeviceUtil.getDeviceLocalISO2(this),
                AndroidUtils.toBcp47Language(Locale.getDefault())).enqueue(new LoggingCallback<>("smartDeviceStatistics"));
    }

    /**
     * A "DU" packet: fn (1 byte), count and duration (4 bytes each, big-endian). Gives
     * {fn, count, duration}, or null for anything else.
     */
    public static int[] calculateDeviceStatistics(byte[] data) {
        // 0x44 and 0x55 are ASCII "D" and "U"; bytes are signed, so negative fn values are
        // rejected like those above 7, and 11 bytes is the minimum, with any extra ignored.
        if (data == null || data.length < 11 || data[0] != 0x44 || data[1] != 0x55 || data[2] < 0 || data[2] > 7) {
            return null;
        }
        // Bytes 3 to 6 give the count and bytes 7 to 10 the duration; for example an 11-byte
        // packet "D", "U", 2, … gives fn 2 with those two decoded values.
        return new int[]{data[2], UtilsNumber.byteArrToDecimal(Arrays.copyOfRange(data, 3, 7)),
                UtilsNumber.byteArrToDecimal(Arrays.copyOfRange(data, 7, 11))};
    }
}
