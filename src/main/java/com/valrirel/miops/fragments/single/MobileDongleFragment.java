/*
 * Binds to AudioCameraControlService as soon as it is constructed and keeps the on/off button in
 * an endless animation. Incoming 'T' messages open the shutter for the number of seconds in the
 * second character and shake the other button once per second. A countdown toast appears on each
 * repeat, and the shutter closes when the animation ends. Any other message restarts the looping
 * on/off animation. onDestroy must be called to release the service binding.
 */
package com.valrirel.miops.fragments.single;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.valrirel.miops.R;
import com.valrirel.miops.services.AudioCameraControlService;
import com.valrirel.miops.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class MobileDongleFragment {

    /**
     * Button that shakes for the length of a trigger.
     */
    private final Button btnFake;
    /**
     * Button kept in a looping animation while listening.
     */
    private final ImageButton btnOnOff;
    private final Activity act;
    private AudioCameraControlService mBoundService;
    private static final int SHORT_DELAY = 1000;

    private boolean mIsBound;
    /**
     * mBoundService stays null until the connection arrives, so trigger calls made before then do
     * not reach the service.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder inBinder) {
            mBoundService = ((AudioCameraControlService.AudioCameraBinder) inBinder).getService();
            mIsBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            // mIsBound is left set so onDestroy still unbinds.
            mBoundService = null;
        }
    };
    /**
     * Seconds left in the current trigger, decremented once per animation repeat.
     */
    private final AtomicInteger countDown = new AtomicInteger();

    public MobileDongleFragment(final Activity act_, Context applicationContext, ImageButton btnOnOff_, Button btnFake_) {
        act = act_;
        btnFake = btnFake_;
        btnOnOff = btnOnOff_;
        // Runs on the calling thread, not a new one; it starts the on/off animation directly.
        new AnimationRunnable().run();
        doBindService();
    }

    private void doBindService() {
        Intent i = new Intent(act, AudioCameraControlService.class);
        // Set at once, so an unbind before the connection completes still releases the binding.
        mIsBound = act.getApplicationContext().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        if (mIsBound) {
            // The application context is used for both bind and unbind, so the same context
            // releases the binding.
            act.getApplicationContext().unbindService(mConnection);
            mIsBound = false;
        }
    }

    public void onReceiveData(String data) {
        // An empty string throws StringIndexOutOfBoundsException here; a 'T' message also needs a
        // second character.
        if (data.charAt(0) == 'T') {
            // the second character carries the trigger duration in seconds
            int duration = data.charAt(1);
            // For a second character with code 3, duration is 3 and the countdown starts at 3.
            countDown.set(duration);
            Logger.debug("MobileDongleFragment > onReceiveData: 0x54" + ", duration: " + duration);
            // Opens the shutter for duration seconds, or for 0.25 s when duration is 0.
            playSound(duration);
            final Toast toast = Toast.makeText(act.getApplicationContext(), "Triggered for " + duration + "/" + duration + " seconds", Toast.LENGTH_SHORT);
            toast.show();
            // new Handler() binds to the current thread's looper, so this method must run on a
            // looper thread such as the UI thread. Each toast is cut off after SHORT_DELAY / 2,
            // that is 500 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                }
            }, SHORT_DELAY / 2);

            Animation shakeAnimation;
            shakeAnimation = AnimationUtils.loadAnimation(btnFake.getContext(), R.anim.listening_animation);

            // With repeatCount = duration, the animation plays duration + 1 times. For duration 3
            // the toasts read 3/3 at start, then 2/3, 1/3 and 0/3 on the three repeats.
            shakeAnimation.setRepeatCount(duration);
            btnFake.startAnimation(shakeAnimation);

            shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The shutter closes only when the whole animation has finished.
                    stopSound();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // decrementAndGet yields the already-reduced count, so the first repeat shows
                    // duration - 1.
                    final Toast toast = Toast.makeText(act.getApplicationContext(), "Triggered for " + String.valueOf(getAndDecreaseWaitTime()) + "/" + duration + " seconds", Toast.LENGTH_SHORT);
                    toast.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toast.cancel();
                        }
                    }, SHORT_DELAY / 2);
                }
            });
            btnFake.startAnimation(shakeAnimation);
        } else {
            Animation shakeAnimation;
            shakeAnimation = AnimationUtils.loadAnimation(act, R.anim.listening_animation);

            // Integer.MAX_VALUE repeats keeps the on/off button animating indefinitely.
            shakeAnimation.setRepeatCount(Integer.MAX_VALUE);
            btnOnOff.startAnimation(shakeAnimation);
        }
    }

    public class AnimationRunnable implements Runnable {

        @Override
        public void run() {
            // The constructor runs this on the UI thread, whose priority must stay as it is.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Background priority applies only when run off the main looper; a run from the
                // constructor on the UI thread leaves priority unchanged.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            }
            Animation shakeAnimation;
            shakeAnimation = AnimationUtils.loadAnimation(act, R.anim.listening_animation);

            shakeAnimation.setRepeatCount(Integer.MAX_VALUE);
            btnOnOff.startAnimation(shakeAnimation);
        }
    }

    private void stopSound() {
        if (mBoundService != null) {
            mBoundService.closeShutter();
        }
    }

    private void playSound(int duration) {
        if (mBoundService != null) {
            // The float overload lets a zero-second trigger still open the shutter briefly.
            mBoundService.openShutter(duration == 0 ? 0.25f : duration);
        }
    }

    private Integer getAndDecreaseWaitTime() {
        // Atomic, so the count stays consistent however the animation callbacks interleave with
        // onReceiveData resetting it.
        return countDown.decrementAndGet();
    }

    public void onDestroy() {
        // Unbinds only if a bind was recorded, so repeated calls are harmless.
        doUnbindService();
    }
}
