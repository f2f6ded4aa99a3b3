package com.valrirel.miops.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Static helpers for dialogs, Bluetooth and permission state, links, firmware version names and
 * temp files.
 */
public class AndroidUtils {

    /**
     * Shows and returns an alert; a null title or button text leaves that part out. Each Runnable
     * (may be null) runs when its button is pressed.
     */
    public static Dialog showAlertDialog(Activity activity, String title, String message, String positive, String negative,
                                         final Runnable onPositive, final Runnable onNegative, boolean cancelable) {
        // The message is always set; only the title and buttons are optional.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(cancelable);
        if (title != null) {
            builder.setTitle(title);
        }
        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A null Runnable leaves the button to just close the dialog.
                    if (onPositive != null) {
                        onPositive.run();
                    }
                }
            });
        }
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onNegative != null) {
                        onNegative.run();
                    }
                }
            });
        }
        // The returned dialog is already showing.
        return builder.show();
    }

    /**
     * Firmware version number as text, the last digit being the minor version: 12 gives "1.2".
     */
    public static String versionToVersionName(int version) {
        // Integer division: 9 gives "0.9" and 105 gives "10.5".
        return (version / 10) + "." + (version % 10);
    }

    public static boolean isBluetoothEnable(BluetoothAdapter adapter) {
        // A null adapter counts as Bluetooth off.
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isLocationPermissionGranted(Context context) {
        // Either fine or coarse location is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void openURL(Activity activity, String url) {
        // Throws ActivityNotFoundException when no app can open the link.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The locale as a BCP 47 tag, e.g. "en-US".
     */
    public static String toBcp47Language(Locale locale) {
        // Before Lollipop only language and country are kept. With no country the result is just
        // the language, e.g. "en".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return locale.toLanguageTag();
        }
        String country = locale.getCountry();
        return locale.getLanguage() + (country.isEmpty() ? "" : "-" + country);
    }

    /**
     * A file of that name in the cache folder, created if missing; null when it can't be made.
     */
    public static File getTempFile(Context context, String name) {
        File file = new File(context.getCacheDir(), name);
        try {
            // An existing file is kept as it is, not emptied.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }
}
