/*
 * Handles a tap on a device avatar in the search screen. It asks MainActivity to connect to the
 * wrapped device, slides the tapped view toward the center of its container, and hides the central
 * marker and the other avatars. When the one-second slide ends, the view is pinned to the center
 * through layout rules. The navigation drawer is then locked open and enabled, the activity's DFU
 * flag and drawer menu are set from the device name, and the activity is asked to send user and
 * device data.
 */
package com.valrirel.miops.listeners;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.valrirel.miops.R;
import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.animations.BlteSearchAnimationListener;
import com.valrirel.miops.utils.DeviceWrapper;

public class DeviceOnClickListener implements View.OnClickListener {

    private final ViewGroup container; // container relative layout of device view
    private final ViewGroup masterContainer;
    private final DeviceWrapper mDevice;
    private final MainActivity mainActivity;

    public DeviceOnClickListener(ViewGroup container, ViewGroup masterContainer, DeviceWrapper deviceWrapper, MainActivity activity) {
        this.container = container;
        this.masterContainer = masterContainer;
        this.mDevice = deviceWrapper;
        this.mainActivity = activity;
    }

    @Override
    public void onClick(final View view) {
        mainActivity.makeConnection(mDevice);

        float cWidth = container.getWidth();
        float cHeight = container.getHeight();

        float oldX = view.getX();
        float oldY = view.getY();

        // Offset of the view from the centered position. For example, with container width 1000,
        // view width 200 and x 600, cx = 600 - 400 = 200, so translating by -200 puts the view at
        // x 400, which is centered.
        float cx = oldX - (cWidth - view.getWidth()) / 2;
        float cy = oldY - (cHeight - view.getHeight()) / 2;

        final TranslateAnimation translateAnimation = new TranslateAnimation(0, -cx, 0, -cy);
        translateAnimation.setDuration(1000);
        // The translation is not kept. onAnimationEnd moves the view for real with
        // CENTER_IN_PARENT, so it stays centered once the animation is cleared.
        translateAnimation.setFillAfter(false);

        view.startAnimation(translateAnimation);

        RelativeLayout parent = (RelativeLayout) masterContainer.findViewById(R.id.frg_search_devices);
        removeCentral();
        // The other avatars are removed at once, while the tapped view is still sliding; its tag
        // is passed along with the search layout.
        BlteSearchAnimationListener.getInstance().removeDeviceAvatars(parent, view.getTag());

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is cleared before the new layout params are applied.
                view.clearAnimation();

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                view.setLayoutParams(lp);

                final DrawerLayout drawer = (DrawerLayout) container.getRootView().findViewById(R.id.drawer_layout);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                MainActivity.setDrawerEnabled(true);

                // DFU support depends only on whether the device name contains SMART. The second
                // menu flag also requires a logged-in user.
                mainActivity.mDeviceWrapper.isDeviceSupportDFU = mDevice.getDeviceName().contains("SMART");
                mainActivity.mNavigationDrawerFragment.changeMenuItems(mainActivity.mDeviceWrapper.isDeviceSupportDFU, mainActivity.mDeviceWrapper.isDeviceSupportDFU && mainActivity.isLoggedIn() );

                MainActivity.mainActivity.requestSetUserAndDevice();


            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void removeCentral() {
        container.findViewById(R.id.a_central).setVisibility(View.INVISIBLE);
    }

}
