/*
 * Runs a single shared listener for the device-search animation. When the animation starts it
 * hides the troubleshooting views, starts a scan through the activity, shows the central image,
 * removes the avatars drawn last time and clears the activity's device list. When it ends it stops
 * the scan and draws up to four device avatars around the central image. setActivity and
 * setContainer must be called before the animation runs, because every callback uses both fields.
 * Each avatar carries a numeric tag so that later removal can find it, and both the avatar and its
 * name label open the device through a DeviceOnClickListener.
 */
package com.valrirel.miops.animations;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrirel.miops.Constants;
import com.valrirel.miops.R;
import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.fragments.SearchDevicesFragment;
import com.valrirel.miops.listeners.DeviceOnClickListener;
import com.valrirel.miops.utils.DeviceWrapper;

import java.util.List;

/**
 * Listens to the search animation: scans for devices while it runs and
 * places the found devices on the search screen when it ends.
 */
public final class BlteSearchAnimationListener implements Animation.AnimationListener {
    /**
     * One instance serves all callers through getInstance, so mActivity and mContainer keep
     * whatever was set last until they are set again.
     */
    private static final BlteSearchAnimationListener INSTANCE = new BlteSearchAnimationListener();

    private MainActivity mActivity;
    private ViewGroup mContainer;
    /**
     * Avatar tags are counter + 50, so the shown device at index i carries tag i + 51; removal,
     * one tag per found device, and adding both depend on this offset.
     */
    private static final int PERIPHERAL_TAG = 50;

    private BlteSearchAnimationListener() {
    }

    public static BlteSearchAnimationListener getInstance() {
        return INSTANCE;
    }

    public List<DeviceWrapper> getFoundDevices() {
        return mActivity.getFoundDevices();
    }

    public void setContainer(ViewGroup container) {
        mContainer = container;
    }

    public void setActivity(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if((SearchDevicesFragment.viewTroubleshooting != null))
            SearchDevicesFragment.viewTroubleshooting.setVisibility(View.GONE);
        if((SearchDevicesFragment.linearLayoutTroubleshooting != null))
            SearchDevicesFragment.linearLayoutTroubleshooting.setVisibility(View.GONE);

        mActivity.startScan();

        RelativeLayout searchFragment = (RelativeLayout) mContainer.findViewById(R.id.frg_search_devices);
        View centralImage = searchFragment.findViewById(R.id.a_central);
        centralImage.setVisibility(View.VISIBLE);

        // Removal must run before clearDevices, because removeDeviceAvatars counts the found
        // devices to decide how many tags to look up; clearing first would leave every old avatar
        // on screen.
        removeDeviceAvatars(searchFragment, null);
        mActivity.clearDevices();

        MainActivity.setDrawerEnabled(false);
    }

    /**
     * Does the same cleanup as the start of the animation, but leaves the scan, the drawer and the
     * troubleshooting views untouched.
     */
    public void removeDeviceAvatarOnScreen() {
        RelativeLayout searchFragment = (RelativeLayout) mContainer.findViewById(R.id.frg_search_devices);
        removeDeviceAvatars(searchFragment, null);
        mActivity.clearDevices();
    }

    /**
     * Looks up one tag per found device, starting at 51. For example, three found devices remove
     * the views tagged 51, 52 and 53. With avoidTag null no tag matches, so every avatar is
     * removed.
     */
    public void removeDeviceAvatars(RelativeLayout searchFragment, Object avoidTag) {
        List<DeviceWrapper> devices = mActivity.getFoundDevices();
        for (int i = 0; i < devices.size(); ++i) {
            Integer tag = i + PERIPHERAL_TAG + 1;
            if (tag == avoidTag) {
                continue;
            }
            View peripheralImage = searchFragment.findViewWithTag(tag);
            searchFragment.removeView(peripheralImage);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The scan stops before the found list is read, so the avatars reflect the devices found
        // while the animation ran.
        mActivity.stopScan();

        List<DeviceWrapper> devices = mActivity.getFoundDevices();

        // Only the devices that are shown take a slot number, so filtered ones leave no gap.
        int shown = 0;
        for (DeviceWrapper device : devices) {
            if (addImageForDevice(device, shown + 1, mContainer, mActivity)) {
                shown++;
            }
        }

        // The troubleshooting view comes back only when the found list holds exactly one entry and
        // that entry's label is DEMO.
        if ((SearchDevicesFragment.viewTroubleshooting != null) && (devices.size() == 1) && (devices.get(0).getDeviceLabel().equals(DeviceWrapper.DEMO))) {
            SearchDevicesFragment.viewTroubleshooting.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when an avatar was added; onAnimationEnd uses this to decide whether to
     * advance the slot number. Labels other than DEMO must contain MIOPS_NAME, must differ from
     * MIOPS_SMART_UPGRADE_NAME and must not contain "MOBILE". The DEMO entry skips all three
     * checks.
     */
    private boolean addImageForDevice(final DeviceWrapper device, int counter,
                                      final ViewGroup container, Activity activity) {
        String deviceName = device.getDeviceLabel();
        System.out.println("founded device name: " + deviceName);

        if (!deviceName.equals(DeviceWrapper.DEMO)) {
            if (deviceName.equals(Constants.MIOPS_SMART_UPGRADE_NAME)) {
                return false;
            } else if (!deviceName.contains(Constants.MIOPS_NAME)) {
                return false;
            } else if (deviceName.contains("MOBILE")) {
                return false;
            }
        }

        // Only four slots exist around the central image, so devices past the fourth shown one
        // are not drawn.
        if (counter > 4) {
            return false;
        }

        RelativeLayout searchFragment = (RelativeLayout) container.findViewById(R.id.frg_search_devices);

        RelativeLayout.LayoutParams params = decidePosition(counter);

        View deviceAvatar = activity.getLayoutInflater().inflate(R.layout.peripheral, container, false);
        // Slot 1 gets tag 51, which matches the first tag removeDeviceAvatars looks up (index 0
        // plus 51).
        deviceAvatar.setTag(counter + PERIPHERAL_TAG);

        TextView deviceNameTextView = (TextView) deviceAvatar.findViewById(R.id.peripheralnametxt);

        // The shown label drops every occurrence of MIOPS_NAME and MIOPS_NAME_POSTFIX, then puts
        // "MIOPS " in front of the trimmed remainder. The DEMO label is shown unchanged.
        if (!deviceName.equals(DeviceWrapper.DEMO)) {
            deviceName = deviceName.replace(Constants.MIOPS_NAME, "");
            deviceName = deviceName.replace(Constants.MIOPS_NAME_POSTFIX, "");
            deviceName = "MIOPS " + deviceName.trim();
        }

        deviceNameTextView.setText(deviceName);

        // Typeface.create looks the font up by family name and falls back to the default family if
        // no such family exists.
        Typeface font = Typeface.create("MyriadPro", Typeface.NORMAL);

        deviceNameTextView.setTypeface(font);
        deviceNameTextView.setTextColor(Color.WHITE);
        // The single-argument setTextSize takes the value in sp.
        deviceNameTextView.setTextSize(8);
        deviceNameTextView.setClickable(true);

        // The label and the avatar each get their own listener, so tapping either one opens the
        // same device.
        deviceNameTextView.setOnClickListener(new DeviceOnClickListener(container, mContainer, device, mActivity));

        deviceAvatar.setOnClickListener(new DeviceOnClickListener(container, mContainer, device, mActivity));

        searchFragment.addView(deviceAvatar, params);
        return true;
    }

    /**
     * Slot 1 is right of the central image, 2 above, 3 left and 4 below. The vertical slots get a
     * 50 px margin away from the centre. Any other counter gets wrap_content params with no rules,
     * but addImageForDevice only passes values from 1 to 4.
     */
    private RelativeLayout.LayoutParams decidePosition(int counter) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        switch (counter) {
            case 1:
                params.addRule(RelativeLayout.CENTER_VERTICAL, R.id.circle_2);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.a_central);
                break;
            case 2:
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, R.id.circle_2);
                params.addRule(RelativeLayout.ABOVE, R.id.a_central);
                params.setMargins(0, 0, 0, 50);
                break;
            case 3:
                params.addRule(RelativeLayout.CENTER_VERTICAL, R.id.circle_2);
                params.addRule(RelativeLayout.LEFT_OF, R.id.a_central);
                break;
            case 4:
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, R.id.circle_2);
                params.addRule(RelativeLayout.BELOW, R.id.a_central);
                params.setMargins(0, 50, 0, 0);
                break;
        }
        return params;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

}
