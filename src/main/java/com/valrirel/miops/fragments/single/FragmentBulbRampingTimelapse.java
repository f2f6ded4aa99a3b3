/*
 * Edits four bulb-ramping timelapse settings (interval, initial exposure, final exposure and frame
 * count) in tabs driven by one shared tuner view, and turns them into a command packet. The four
 * values live in static fields, so every instance of the fragment and each recreation of its view
 * share them. onCreateView copies the fields into the tabs, saveValues copies them back, and
 * readFromPreferences and saveToPreferences load and store them as strings in SharedPreferences.
 * Because getDataForSend and saveToPreferences read only the static fields, saveValues must run
 * first for the latest tuner edits to be included.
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

public class FragmentBulbRampingTimelapse extends BaseSingleFragment {

    /**
     * Static, so the values outlive the view and the fragment instance; the defaults "1", "0",
     * "0", "0" match the fallbacks in readFromPreferences. They are Objects because they hold
     * either these strings or whatever the tuner returns.
     */
    private static Object interval = "1";
    private static Object initialExposure = "0";
    private static Object finalExposure = "0";
    private static Object frame = "0";

    private TabRelativeLayout intervalTab;
    private TabRelativeLayout initialExposureTab;
    private TabRelativeLayout finalExposureTab;
    private TabRelativeLayout frameTab;

    private DKTunerView tuner;
    private TabClickListener tabClickListener;


    /**
     * The arguments bundle is empty; the fragment takes its state from the static fields, not from
     * arguments.
     */
    public static FragmentBulbRampingTimelapse newInstance() {
        FragmentBulbRampingTimelapse fragment = new FragmentBulbRampingTimelapse();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_single_bulb_ramping_timelapse, container, false);

        View indicatorTab = view.findViewById(R.id.tab_indicator);
        intervalTab = view.findViewById(R.id.tab_interval);
        initialExposureTab = view.findViewById(R.id.tab_exposure);
        finalExposureTab = view.findViewById(R.id.tab_limit);
        // The layout's generic ids tab_exposure, tab_limit and tab_4 hold initial exposure, final
        // exposure and frame count respectively.
        frameTab = view.findViewById(R.id.tab_4);


        //Устанавливаем значения табов которые были сохранены ранее (либо просто создаем 1 раз)
        intervalTab.setValue(interval);
        initialExposureTab.setValue(initialExposure);
        finalExposureTab.setValue(finalExposure);
        frameTab.setValue(frame);


        tuner = view.findViewById(R.id.tuner);

        // The array order (interval, initial exposure, final exposure, frame) sets which tab the
        // listener handles at each position.
        tabClickListener = new TabClickListener(indicatorTab, new TabRelativeLayout[]{intervalTab, initialExposureTab, finalExposureTab, frameTab}, tuner);

        // The two exposure tabs share one listener, the interval tab uses the time listener and
        // the frame tab the base one.
        intervalTab.setTabActivityListener(timeTabActivityListener);
        initialExposureTab.setTabActivityListener(timeMillisTabActivityListener);
        finalExposureTab.setTabActivityListener(timeMillisTabActivityListener);
        frameTab.setTabActivityListener(baseTabActivityListener);

        handleButtons(view);

        return view;
    }

    @Override
    public void onResume() {
        //Загружаем изначально первый таб как основной
        new LoadTabAsync(tabClickListener, intervalTab).execute();

        super.onResume();
    }


    @Override
    public DKTunerView getTuner() {
        return tuner;
    }

    @Override
    public void saveValues() {
        // Each field takes the tuner's reading if its tab is the active one, or the tab's stored
        // value otherwise.
        interval = getValueForTab(intervalTab);
        initialExposure = getValueForTab(initialExposureTab);
        finalExposure = getValueForTab(finalExposureTab);
        frame = getValueForTab(frameTab);
    }

    @Override
    Object getValueForTab(TabRelativeLayout t) {
        // The active tab is being edited on the tuner, so the tuner's current value is newer than
        // the value stored on the tab.
        if (t.isActive()) {
            return tuner.getCurrentValue();
        } else {
            return t.getValue();
        }
    }

    @Override
    protected byte[] getDataForSend() {
        // Each value goes through toString and Integer.parseInt, so it must be a plain integer
        // string: "12" becomes 12, while "1.5" or "" would throw NumberFormatException. Each int
        // is then split into two base-255 bytes.
        ValueTransformUtil.Base255 intervalBase = ValueTransformUtil.toBase255(Integer.parseInt(interval.toString()));
        ValueTransformUtil.Base255 frameBase = ValueTransformUtil.toBase255(Integer.parseInt(frame.toString()));
        ValueTransformUtil.Base255 initialExposureBase = ValueTransformUtil.toBase255(Integer.parseInt(initialExposure.toString()));
        ValueTransformUtil.Base255 finalExposureBase = ValueTransformUtil.toBase255(Integer.parseInt(finalExposure.toString()));



        //Four header bytes, then interval, frame, initial exposure and final exposure as two base-255 bytes each
        return new byte[]{88, 10, 70,
                0x07, intervalBase.primo, intervalBase.secundo, frameBase.primo, frameBase.secundo, initialExposureBase.primo,
                initialExposureBase.secundo, finalExposureBase.primo, finalExposureBase.secundo};
    }

    public static void saveToPreferences(MainActivity mainActivity) {
        Logger.debug("Writing to preferences!");
        // Uses the private preferences file named by the timelapse_pref string; apply() writes to
        // disk asynchronously, so the call returns before the data is stored.
        SharedPreferences.Editor editor = mainActivity.getSharedPreferences(mainActivity.getString(R.string.timelapse_pref), Context.MODE_PRIVATE).edit();

        editor.putString(mainActivity.getString(R.string.pref_bulbramping_interval), interval.toString());
        editor.putString(mainActivity.getString(R.string.pref_bulbramping_initial_exposure), initialExposure.toString());
        editor.putString(mainActivity.getString(R.string.pref_bulbramping_final_exposure), finalExposure.toString());
        editor.putString(mainActivity.getString(R.string.pref_bulbramping_frame), frame.toString());

        editor.apply();
    }

    public static void readFromPreferences(MainActivity mainActivity) {
        Logger.debug("Reading from preferences!");

        SharedPreferences sharedPref = mainActivity.getSharedPreferences(mainActivity.getString(R.string.timelapse_pref), Context.MODE_PRIVATE);


        // Missing keys fall back to the same defaults as the static initializers, so a first run
        // shows interval "1" and zeros elsewhere.
        interval = sharedPref.getString(mainActivity.getString(R.string.pref_bulbramping_interval), "1");
        initialExposure = sharedPref.getString(mainActivity.getString(R.string.pref_bulbramping_initial_exposure), "0");
        finalExposure = sharedPref.getString(mainActivity.getString(R.string.pref_bulbramping_final_exposure), "0");
        frame = sharedPref.getString(mainActivity.getString(R.string.pref_bulbramping_frame), "0");

    }
}
