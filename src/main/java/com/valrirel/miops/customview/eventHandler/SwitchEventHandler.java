/*
 * Two-state toggle that flips between two strings on each touch event it receives and reports the
 * result to the tuner.
 */
package com.valrirel.miops.customview.eventHandler;

import android.view.MotionEvent;

import com.valrirel.miops.customview.DKTunerView;

public class SwitchEventHandler implements EventHandler {
    private final DKTunerView tuner;
    private final String trueString;
    private final String falseString;

    public SwitchEventHandler(DKTunerView tuner, String trueString, String falseString) {
        this.tuner = tuner;
        this.trueString = trueString;
        this.falseString = falseString;
    }

    /**
     * Null until setCurrentValue runs, which must happen before the first touch.
     */
    private String currentValue;

    @Override
    public boolean handle(MotionEvent event) {
        if (currentValue.equals(trueString)) {
            currentValue = falseString;
        } else {
            currentValue = trueString;
        }

        tuner.updateCurrentValue(currentValue);

        // The event is left unconsumed, so the view is not sent the rest of the gesture and one
        // press toggles once.
        return false;
    }

    @Override
    public void setCurrentValue(String currentValue) {
        if (currentValue.equals(trueString) || currentValue.equals(falseString)) {

            this.currentValue = currentValue;
        } else {
            // Any other input falls back to the first string.
            this.currentValue = trueString;
        }

        tuner.updateCurrentValue(this.currentValue);
    }
}
