/*
 * Listens for wired headset plug broadcasts and records the plug state in a static flag that other
 * code reads through the class.
 */
package com.valrirel.miops.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

public class HeadSetReceiver extends BroadcastReceiver {

    /**
     * Shared across the process; stays false until the first plug broadcast arrives.
     */
    public static Boolean isHeadSetPlugged = false;

    private static final String TAG = "HeadSetReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // Extra 0 means unplugged and 1 plugged; a missing extra gives -1, which only logs and
            // leaves the flag unchanged.
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0:
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                    isHeadSetPlugged = false;
                    Log.d(TAG, "Headset is unplugged");
                    break;
                case 1:
                    isHeadSetPlugged = true;

                    break;
                default:
                    Log.d(TAG, "I have no idea what the headset state is");
            }
        }
    }
}
