/*
 * Touch strategy for DKTunerView: handle processes a touch event and setCurrentValue seeds the
 * value. The factory picks a dial or switch implementation from its arguments.
 */
package com.valrirel.miops.customview.eventHandler;

import android.view.MotionEvent;

import com.valrirel.miops.customview.DKTunerView;

import java.util.List;

public interface EventHandler {
    boolean handle(MotionEvent event);

    void setCurrentValue(String currentValue);

    final class EventHandlerFactory {
        public static EventHandler createEventHandler(DKTunerView tuner, Integer min, Integer max, float angleInterval) {
            return new BasicEventHandler(tuner, min, max, angleInterval);
        }

        public static EventHandler createEventHandler(DKTunerView tuner, String value1, String value2) {
            return new SwitchEventHandler(tuner, value1, value2);
        }

        /**
         * Lookup lists map to indexes 0 to size-1 at a fixed 60 degrees each, so four entries span
         * 0 to 180 degrees.
         */
        public static EventHandler createEventHandler(DKTunerView tuner, List<String> lookup, float angleInterval) {
            int max = lookup.size() - 1;
            return new BasicEventHandler(tuner, 0, max, 60f);
        }
    }
}
