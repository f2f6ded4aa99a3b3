/*
 * Static helpers for the on-screen keyboard, delayed scrolling and the device's country. The
 * keyboard methods each fetch the InputMethodManager from the given Activity, and the country
 * methods read the first locale of the resource configuration, choosing the API by SDK level.
 */
package com.valrirel.miops.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

public class DeviceUtil {
    public static boolean isKeyboardOpen(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Reports whether some view holds an active input connection, which is how this method
        // judges the keyboard to be open.
        return imm.isAcceptingText();
    }

    public static void openKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling this while the keyboard is already
        // shown hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }

    public static void closeKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token hides the keyboard whichever view in the window has focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void focusEditText(Activity activity,EditText editText){
        // Focus must come first, since showSoftInput acts on the focused view.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void scrollToEdittext(ScrollView scrollView, int editTextAnchorY, long delayMilis) {
        // Posting with a delay lets layout or a keyboard resize settle before the scroll; the
        // horizontal target is always 0.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0,editTextAnchorY );
            }
        }, delayMilis);
    }

    public static String getDeviceLocalISO2(Context context) {
        String locale;
        // From API 24 the configuration holds a locale list, and only its first entry is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            locale = context.getResources().getConfiguration().locale.getCountry();
        }

        // If no country was found, the SIM's country code is tried, and after that an empty
        // string, so the result is never null.
        if (locale == null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            locale = tm.getSimCountryIso();
        }
        if (locale == null) {
            locale = "";
        }

        return locale;
    }

    public static String getDisplayCountry(Context context) {
        String deviceCountry;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceCountry = context.getResources().getConfiguration().getLocales().get(0).getDisplayCountry();
        } else {
            deviceCountry = context.getResources().getConfiguration().locale.getDisplayCountry();
        }
        if (deviceCountry == null) deviceCountry = "";
        return deviceCountry;
    }
}
