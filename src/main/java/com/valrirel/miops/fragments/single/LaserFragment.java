/*
 * Holds the laser threshold, delay and frame values in static fields shared across instances,
 * shows them in three tabs sharing one tuner, and builds the ten-byte packet for laser mode.
 * saveValues copies the tabs into the statics, and getDataForSend encodes the statics.
 * saveToPreferences and readFromPreferences persist the statics in their own preferences file.
 * Unlike the HDR screen, the values are sent without any offset.
 */
package com.valrirel.miops.fragments.single;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrirel.miops.R;
import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.async.LoadTabAsync;
import com.valrirel.miops.customview.DKTunerView;
import com.valrirel.miops.customview.TabRelativeLayout;
import com.valrirel.miops.listeners.TabClickListener;
import com.valrirel.miops.utils.Logger;
import com.valrirel.miops.utils.ValueTransformUtil;

/**
 * Fragment for the laser settings (threshold, delay and frame count).
 */
public class LaserFragment extends BaseSingleFragment {

    /**
     * Mode byte in the fourth slot of the packet, distinguishing laser from the HDR (0x04) and
     * lightning (0x00) packets.
     */
    private static final byte NERO_LASER_INDICATOR = 0x03;

    private DKTunerView tuner;
    private TabClickListener tabClickListener;

    /**
     * Static, so the settings survive view and fragment recreation; they default to "1", as
     * readFromPreferences does, and must hold integer strings or parseInt throws.
     */
    private static Object threshold = "1", delay = "1", frame = "1";
    private TabRelativeLayout thresholdTab, delayTab, frameTab;


    public LaserFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Creates a new laser fragment.
     *
     * @return the laser fragment
     */
    public static LaserFragment newInstance() {
        LaserFragment fragment = new LaserFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frg_single_laser, container, false);

        View tabIndicator = rootView.findViewById(R.id.tab_indicator);

        thresholdTab = (TabRelativeLayout) rootView.findViewById(R.id.tab_threshold);
        delayTab = (TabRelativeLayout) rootView.findViewById(R.id.tab_delay);
        frameTab = (TabRelativeLayout) rootView.findViewById(R.id.tab_frame);

        // A recreated view starts from the stored statics rather than from layout defaults.
        thresholdTab.setValue(threshold);
        delayTab.setValue(delay);
        frameTab.setValue(frame);

        tuner = (DKTunerView) rootView.findViewById(R.id.tuner);

        // Tab order here is threshold, delay, frame, which need not match the byte order of the
        // packet.
        tabClickListener = new TabClickListener(tabIndicator, new TabRelativeLayout[]{thresholdTab, delayTab, frameTab}, tuner);

        thresholdTab.setTabActivityListener(baseTabActivityListener);
        delayTab.setTabActivityListener(baseTabActivityListener);
        frameTab.setTabActivityListener(baseTabActivityListener);

        handleButtons(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        // Loads the first tab, threshold, through LoadTabAsync before the base class resumes.
        new LoadTabAsync(tabClickListener, thresholdTab).execute();
        super.onResume();
    }

    @Override
    public DKTunerView getTuner() {
        return tuner;
    }

    @Override
    protected byte[] getDataForSend() {

        // Values go to toBase255 as stored: a threshold of "1" is encoded from 1, with no shift.
        ValueTransformUtil.Base255 delay255 = ValueTransformUtil.toBase255(Integer.parseInt(delay.toString()));
        ValueTransformUtil.Base255 threshold255 = ValueTransformUtil.toBase255(Integer.parseInt(threshold.toString()));
        ValueTransformUtil.Base255 frame255 = ValueTransformUtil.toBase255(Integer.parseInt(frame.toString()));

        // Although delay is converted first, the packet places threshold before delay. The layout
        // is 'X', 0x08 (the eight bytes that follow), 'F', mode byte, then two bytes each for
        // threshold, delay and frame.
        return new byte[]{'X', 0x08, 'F', NERO_LASER_INDICATOR, threshold255.primo, threshold255.secundo, delay255.primo, delay255.secundo, frame255.primo,
                frame255.secundo};
    }

    @Override
    public void saveValues() {
        // Only after this do tab edits reach the packet and preferences, since both read the
        // statics.
        threshold = getValueForTab(thresholdTab);
        delay = getValueForTab(delayTab);
        frame = getValueForTab(frameTab);
    }

    public static void saveToPreferences(MainActivity activity) {
        Logger.debug("Writing to preferences!");
        // A separate preferences file from HDR's keeps the shared pref_frm key from colliding.
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.laser_pref), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(activity.getString(R.string.pref_threshold), threshold.toString());
        editor.putString(activity.getString(R.string.pref_delay), delay.toString());
        editor.putString(activity.getString(R.string.pref_frm), frame.toString());
        // Asynchronous commit; the call does not wait for the disk write.
        editor.apply();
    }

    public static void readFromPreferences(MainActivity activity) {
        Logger.debug("Reading from preferences!");
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.laser_pref), Context.MODE_PRIVATE);
        // Absent keys yield "1", the same as the initial field values, so a first run sends 1 for
        // each setting.
        threshold = sharedPref.getString(activity.getString(R.string.pref_threshold), "1");
        delay = sharedPref.getString(activity.getString(R.string.pref_delay), "1");
        frame = sharedPref.getString(activity.getString(R.string.pref_frm), "1");
    }
}
