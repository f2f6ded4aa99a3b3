package com.valrirel.miops.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The app's DFU service; its notification opens NotificationActivity.
 */
public class DfuService extends DfuBaseService {
    /**
     * DfuBaseService asks this for the activity its notification opens.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
