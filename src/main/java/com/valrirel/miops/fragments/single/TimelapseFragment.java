/*
 * Provides the timelapse settings screen: interval, exposure and limit tabs that share one tuner
 * through a TabClickListener, following the same pattern as SoundFragment. Values are held in
 * static fields shared by all instances and by the static preference methods. saveValues pulls
 * them from the tabs, and getDataForSend packs them into a ten-byte payload with the timelapse
 * indicator. Interval and exposure use the time tab listener, while limit uses the base listener.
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

public class TimelapseFragment extends BaseSingleFragment {

    /**
     * Fourth byte of the payload; SoundFragment uses 0x01 in the same position.
     */
    private static final byte NERO_TIMELAPSE_INDICATOR = 0x02;

    // set initial values
    private static Object interval = "1";
    /**
     * Each of these must hold an integer string, because getDataForSend parses all three.
     */
    private static Object exposure = "0";
    private static Object limit = "0";

    private DKTunerView tuner;

    private TabRelativeLayout intervalTab;
    private TabRelativeLayout exposureTab;
    private TabRelativeLayout limitTab;

    private TabClickListener tabClickListener;

    // Factory method
    public static TimelapseFragment newInstance() {
        TimelapseFragment fragment = new TimelapseFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }


    public TimelapseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_single_timelapse, container, false);

        View indicatorView = view.findViewById(R.id.tab_indicator);

        intervalTab = (TabRelativeLayout) view.findViewById(R.id.tab_interval);
        exposureTab = (TabRelativeLayout) view.findViewById(R.id.tab_exposure);
        limitTab = (TabRelativeLayout) view.findViewById(R.id.tab_limit);

        // The tabs are seeded from the static fields, so a recreated view shows the last saved or
        // loaded values.
        intervalTab.setValue(interval);
        exposureTab.setValue(exposure);
        limitTab.setValue(limit);

        tuner = (DKTunerView) view.findViewById(R.id.tuner);
        tabClickListener = new TabClickListener(indicatorView, new TabRelativeLayout[]{intervalTab, exposureTab, limitTab}, tuner);


        // The time listener is attached only to the two time-valued tabs; limit is a plain count
        // edited through the base listener.
        intervalTab.setTabActivityListener(timeTabActivityListener);
        exposureTab.setTabActivityListener(timeTabActivityListener);

        limitTab.setTabActivityListener(baseTabActivityListener);


        handleButtons(view);
        return view;
    }

    // Refresh View on resume
    @Override
    public void onResume() {
        // An AsyncTask can execute only once, so each resume creates a new one.
        new LoadTabAsync(tabClickListener, intervalTab).execute();
        super.onResume();
    }

    // Getters
    @Override
    public DKTunerView getTuner() {
        return tuner;
    }


    @Override
    public void saveValues() {
        interval = getValueForTab(intervalTab);
        exposure = getValueForTab(exposureTab);
        limit = getValueForTab(limitTab);
    }

    @Override
    Object getValueForTab(TabRelativeLayout tabRelativeLayout) {
        // The active tab is being edited on the tuner, so its live value is read from there. The
        // other tabs return the value they last stored, which keeps unsaved tuner changes from
        // being lost when saving.
        return (tabRelativeLayout.isActive()) ? tuner.getCurrentValue() : tabRelativeLayout.getValue();
    }


    @Override
    protected byte[] getDataForSend() {

        // parseInt throws NumberFormatException if any of the three values is not an integer
        // string.
        ValueTransformUtil.Base255 intervalBase255 = ValueTransformUtil.toBase255(Integer.parseInt(interval.toString()));
        ValueTransformUtil.Base255 exposureBase255 = ValueTransformUtil.toBase255(Integer.parseInt(exposure.toString()));
        ValueTransformUtil.Base255 limitBase255 = ValueTransformUtil.toBase255(Integer.parseInt(limit.toString()));

        // Same ten-byte layout as SoundFragment: three constant bytes, indicator 0x02, then
        // interval, exposure and limit as primo/secundo pairs.
        return new byte[]{88, 8, 70, NERO_TIMELAPSE_INDICATOR, intervalBase255.primo, intervalBase255.secundo, exposureBase255.primo, exposureBase255.secundo, limitBase255.primo, limitBase255.secundo};
    }


    // Static method to write values into preferences
    public static void saveToPreferences(MainActivity mainActivity) {
        Logger.debug("Writing to preferences!");

        SharedPreferences.Editor editor = mainActivity.getSharedPreferences(mainActivity.getString(R.string.timelapse_pref), Context.MODE_PRIVATE).edit();

        // Limit is stored under the pref_lmt key, which readFromPreferences reads back under the
        // same key.
        editor.putString(mainActivity.getString(R.string.pref_interval), interval.toString());
        editor.putString(mainActivity.getString(R.string.pref_exposure), exposure.toString());
        editor.putString(mainActivity.getString(R.string.pref_lmt), limit.toString());

        editor.apply();
    }

    // Static method to read values from preferences
    public static void readFromPreferences(MainActivity mainActivity) {
        Logger.debug("Reading from preferences!");

        SharedPreferences sp = mainActivity.getSharedPreferences(mainActivity.getString(R.string.timelapse_pref), Context.MODE_PRIVATE);

        // Missing keys give interval "1", exposure "1" and limit "0".
        interval = sp.getString(mainActivity.getString(R.string.pref_interval), "1");
        exposure = sp.getString(mainActivity.getString(R.string.pref_exposure), "1");
        limit = sp.getString(mainActivity.getString(R.string.pref_lmt), "0");
    }


}
