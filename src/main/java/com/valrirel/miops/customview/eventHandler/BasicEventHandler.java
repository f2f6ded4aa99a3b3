/*
 * Turns drags around the view's centre into an integer value. The change in touch angle between
 * events is added to an accumulated angle, which is clamped between min and max times the
 * interval. The value is that angle divided by the interval, rounded, and it is sent to the tuner
 * view. The image is then turned to the finger's angle.
 */
package com.valrirel.miops.customview.eventHandler;

import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.valrirel.miops.customview.DKTunerView;

public class BasicEventHandler implements EventHandler {
    private final DKTunerView tunerView;
    private final Integer mMin;
    private final Integer mMax;
    private final float mAngleInterval;
    /**
     * Accumulated dial angle, kept between mMin and mMax times mAngleInterval.
     */
    private float _lastAngle;

    public BasicEventHandler(DKTunerView tunerView, Integer mMin, Integer mMax, float mAngleInterval) {
        this.tunerView = tunerView;
        this.mMin = mMin;
        this.mMax = mMax;
        this.mAngleInterval = mAngleInterval;
    }

    private float prevAngle;

    @Override
    public boolean handle(MotionEvent event) {

        // Coordinates are measured from the centre. Width and height are ints, so the halving
        // rounds down.
        float x = event.getX() - (tunerView.getWidth() / 2);
        float y = event.getY() - (tunerView.getHeight() / 2);

        float angle;
        // atan2 gives -180 to 180 degrees, and negatives are shifted into 0 to 360. A point
        // straight below the centre gives 90.
        angle = (float) (Math.atan2(y, x) / Math.PI * 180.0 % 360.0);

        if (angle < 0) angle += 360;

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                updateCurrentValue(angle);
                break;
        }

        // Updated on every action, including down, so the first move is measured from where the
        // finger landed.
        prevAngle = angle;

        return true;
    }

    private void updateCurrentValue(float angle) {
        float diff = angle - prevAngle;

        // Steps of 200 degrees or more come from crossing the 0/360 seam and are skipped; for
        // example, 359 to 1 gives -358.
        if (Math.abs(diff) < 200) {
            _lastAngle += diff;
            if (_lastAngle > fromValueToAngle(mMax)) {
                _lastAngle = fromValueToAngle(mMax);
            } else if (_lastAngle < fromValueToAngle(mMin)) {
                _lastAngle = fromValueToAngle(mMin);
            }
            // With an interval of 60 and an accumulated angle of 95, round(95/60) gives 2.
            tunerView.updateCurrentValue(Integer.toString(fromAngleToValue(_lastAngle)));
            rotate(angle);
        }
    }

    @Override
    public void setCurrentValue(String currentValue) {
        Integer val = Integer.parseInt(currentValue);

        if (val > mMax) {
            val = mMax;
        } else if (val < mMin) {
            val = mMin;
        }

        tunerView.updateCurrentValue(Integer.toString(val));

        // Derived from the value the view just stored. With interval 1, max 100 and input 150, the
        // value is clamped to 100 and the angle becomes 100 degrees.
        _lastAngle = fromValueToAngle(Integer.parseInt(tunerView.getCurrentValue()));
    }

    private int fromAngleToValue(float angle) {
        return Math.round(angle / mAngleInterval);
    }

    private float fromValueToAngle(int value) {
        return mAngleInterval * value;
    }

    private void rotate(float angle) {
        RotateAnimation rotateAnimation = new RotateAnimation(0, angle,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(0);
        rotateAnimation.setFillAfter(false);
        tunerView.startAnimation(rotateAnimation);
    }
}
