/*
 * Turns seconds into mm:ss text and adds clock parts up into milliseconds.
 */
package com.valrirel.miops.utils;

public class TimeUtils {
    public static String secondsToMinutesSecondText(long timeSeconds) {
        // Whole hours are dropped, so 3725 s gives 02:05.
        int min = (int) ((timeSeconds % 3600) / 60);
        long sec = (timeSeconds % 60);
        return (min < 10 ? "0" + min : min) + ":" + (sec < 10 ? "0" + sec : sec);
    }

    public static long toMillisecond(int hour, int min, int second, long millisecond) {
        return millisecond + second * 1000 + min * 60 * 1000 + hour * 60 * 60 * 1000;
    }

}
