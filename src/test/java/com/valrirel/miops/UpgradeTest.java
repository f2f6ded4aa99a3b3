package com.valrirel.miops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrirel.miops.activities.FragmentSearchDFU;
import com.valrirel.miops.api.Api;
import com.valrirel.miops.dfu.DfuService;
import com.valrirel.miops.fragments.NavigationDrawerFragment;
import com.valrirel.miops.fragments.single.FragmentFirmwareUpdate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import no.nordicsemi.android.dfu.DfuBaseService;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/** The firmware update and the upgrade coupon of a device whose name says SMART. */
public class UpgradeTest extends AppTest {

    /** Logged in as this user, finds the device on the search screen and clicks its avatar. */
    private BluetoothGatt startWithSmartDevice(String email, String address) {
        startLoggedIn(email);
        view(R.id.a_central).performClick();
        while (shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        BluetoothDevice device = device("MIOPS SMART", address);
        scanFinds(device);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ArrayList<View> names = new ArrayList<>();
        view(R.id.frg_search_devices).findViewsWithText(names, "MIOPS SMART", View.FIND_VIEWS_WITH_TEXT);
        ((View) names.get(0).getParent()).performClick();
        BluetoothGatt gatt = connect(device); // the device's side, while the avatar slides to the centre

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return gatt;
    }

    private static void scanFinds(BluetoothDevice device) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    private static AlertDialog waitForDialog(String message) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /************************************************** firmware update **************************************************/

    @Test
    public void newerFirmwareIsDownloadedAndHandedToDfuForTheUpgradeDevice() throws IOException {
        BluetoothGatt gatt = startWithSmartDevice("fw@example.com", "0C:0C:0C:0C:0B:01");
        openMenu("Firmware update");
        assertTrue(shown() instanceof FragmentSearchDFU);
        written();
        view(R.id.btn_update).performClick();
        assertArrayEquals(Constants.prepareNewSmartGetFirmware(), Arrays.copyOf(written(), 3));

        deviceSends(gatt, new byte[]{'D', 'V', 'N', 8});
        waitForDialog(activity.getString(R.string.firmware_update_is_available, "0.8", "0.9"))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.ll_search).getVisibility());
        BluetoothDevice upgradeDevice = device(Constants.MIOPS_SMART_UPGRADE_NAME, "0C:0C:0C:0C:0B:02");
        scanFinds(upgradeDevice);
        idle();
        assertTrue(shown() instanceof FragmentFirmwareUpdate);
        assertEquals("Device firmware version: 0.8", text(R.id.textview_current));
        assertEquals("Available firmware version: 0.9", text(R.id.textview_available));

        while (shadowOf(app).getNextStartedService() != null) {
            // only the services started from here on count
        }
        view(R.id.button_download_and_install).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent dfu = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(upgradeDevice.getAddress(), dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertArrayEquals(read(new URL(SERVER.url() + "firmware.zip").openStream()),
                read(new FileInputStream(new File(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)))));

        // the service aborts: the dialog's button comes back, so it can be closed
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_ABORTED)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, upgradeDevice.getAddress()));
        idle();
        assertEquals(View.VISIBLE, ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void withoutAnUpdateTheUpdateButtonComesBackAndNothingIsScanned() {
        BluetoothGatt gatt = startWithSmartDevice("fw2@example.com", "0C:0C:0C:0C:0B:03");
        openMenu("Firmware update");
        Object[][] cases = {
                // the device's version, the dialog, the button pressed
                {9, activity.getString(R.string.firmware_is_up_to_date, "0.9", "0.9"), DialogInterface.BUTTON_POSITIVE},
                {8, activity.getString(R.string.firmware_update_is_available, "0.8", "0.9"), DialogInterface.BUTTON_NEGATIVE}};
        for (Object[] c : cases) {
            view(R.id.btn_update).performClick();
            assertEquals(View.GONE, view(R.id.btn_update).getVisibility());
            deviceSends(gatt, new byte[]{'D', 'V', 'N', (byte) (int) c[0]});
            waitForDialog((String) c[1]).getButton((int) c[2]).performClick();
            idle();
            assertEquals(View.VISIBLE, view(R.id.btn_update).getVisibility());
            assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        }
    }

    /************************************************** upgrade coupon **************************************************/

    private int icon() {
        return shadowOf(((ImageView) view(R.id.smart_plus_status_icon)).getDrawable()).getCreatedFromResId();
    }

    private void openUpgrade() {
        openMenu("Upgrade");
        waitFor(() -> view(R.id.progressbar_smart_upgrade).getVisibility() == View.GONE);
    }

    @Test
    public void upgradeShowsTheCouponThenRefusesASecondOneForTheDevice() throws IOException {
        Api.getTheServiceInstance().register("register", "Eve", "Ho", "eve@example.com", "pw", "DE", "en-US", "mobile").execute();
        startWithSmartDevice("eve@example.com", "0C:0C:0C:0C:0A:01");
        openUpgrade();
        assertEquals(R.drawable.success, icon());
        assertTrue(text(R.id.smart_plus_discount_coupon_code).matches("SMART-[0-9A-F]{8}"));
        assertEquals(View.VISIBLE, view(R.id.rl_coupon_code_area).getVisibility());
        assertEquals(activity.getString(R.string.smart_plus_coupon_success_button_text), text(R.id.smart_plus_general_button_text));

        openUpgrade();
        assertEquals(R.drawable.error, icon());
        assertEquals("This device has already received a coupon code", text(R.id.smart_plus_text_area_main));
        assertEquals(View.GONE, view(R.id.rl_coupon_code_area).getVisibility());
        assertEquals(activity.getString(R.string.smart_plus_coupon_failure_button_text), text(R.id.smart_plus_general_button_text));
    }

    @Test
    public void upgradeForAnUnknownAccountShowsTheNotice() {
        startWithSmartDevice("stranger@example.com", "0C:0C:0C:0C:0A:02");
        openUpgrade();
        assertEquals(R.drawable.exclamation, icon());
        assertEquals("Log in with a registered account to get a coupon code", text(R.id.smart_plus_text_area_main));
        assertEquals(View.GONE, view(R.id.smart_plus_general_button).getVisibility());
    }

    /**
     * The server can't be reached: the app's HTTP client is sent through a proxy address that refuses connections (a
     * port held bound but not listening), and forgets the connections it keeps open, as after a change of network.
     */
    @Test
    public void upgradeSaysServiceErrorWhenTheServerCannotBeReached() throws Exception {
        startWithSmartDevice("far@example.com", "0C:0C:0C:0C:0A:03");
        Object handler = Proxy.getInvocationHandler(Api.getTheServiceInstance());
        Field retrofit = handler.getClass().getDeclaredField("this$0");
        retrofit.setAccessible(true);
        OkHttpClient client = (OkHttpClient) ((Retrofit) retrofit.get(handler)).callFactory();
        client.connectionPool().evictAll();
        try (Socket refusing = new Socket()) {
            refusing.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + refusing.getLocalPort());
            System.setProperty("http.nonProxyHosts", "");
            openUpgrade();
            assertEquals("Service Error", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, view(R.id.ll_coupon_code_main_area).getVisibility());
            // the user leaves before the failure arrives: nothing is shown
            ShadowToast.reset();
            activity.onNavigationDrawerItemSelected(NavigationDrawerFragment.ITEM_UPGRADE);
            activity.getFragmentManager().executePendingTransactions();
            activity.onNavigationDrawerItemSelected(0);
            activity.getFragmentManager().executePendingTransactions();
            waitFor(() -> client.dispatcher().runningCallsCount() == 0);
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }
}
