package com.valrirel.miops.utils;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

/**
 * Shows the seconds counted from a start value in a TextView (minutes:seconds) while running.
 */
public class TimerUtils {
    /**
     * Bound to the looper of the thread that constructs this, and the TextView is updated on that
     * thread.
     */
    private final Handler handler = new Handler();
    private final TextView textView;
    private final int startSeconds;
    private long startMillis;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - startMillis;
            textView.setText(TimeUtils.secondsToMinutesSecondText(startSeconds + elapsed / 1000));
            // next update at the next whole second
            handler.postDelayed(this, 1000 - elapsed % 1000);
        }
    };

    public TimerUtils(TextView textView, int startSeconds) {
        this.textView = textView;
        this.startSeconds = startSeconds;
    }

    public void start() {
        // Removing first keeps a second start from running two update chains.
        handler.removeCallbacks(tick);
        startMillis = SystemClock.uptimeMillis();
        tick.run();
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
