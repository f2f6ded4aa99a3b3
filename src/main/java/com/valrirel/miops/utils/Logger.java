/*
 * Sends each message to the Android log under one fixed tag, at the level the method's name gives.
 */
package com.valrirel.miops.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "MIOPS";

    public static void debug(byte[] b) {
        StringBuilder s = new StringBuilder("");
        // Bytes are appended as signed decimals with no separator, so {1, -2} logs as b: 1-2.
        for(byte bb:b){
            s.append(String.valueOf(bb));
        }
        debug( "b: "+ s.toString());
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
