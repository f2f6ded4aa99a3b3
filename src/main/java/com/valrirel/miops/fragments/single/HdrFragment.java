/*
 * Holds the HDR center, EV and frame values in static fields that every instance shares. It shows
 * them in three tabs driven by one tuner and builds the ten-byte packet sent for HDR mode.
 * saveValues moves values from the tabs into the statics, and getDataForSend turns the statics
 * into a packet. saveToPreferences and readFromPreferences move the statics to and from a private
 * preferences file. Because the fields are static, they outlive any one view, so a new view starts
 * from whatever was last saved or read.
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
 * Fragment for the HDR settings (center, EV and frame count).
 */
public class HdrFragment extends BaseSingleFragment {

    /**
     * Fourth byte of the packet; the laser and lightning screens put 0x03 and 0x00 in the same
     * slot.
     */
    private static final byte NERO_HDR_INDICATOR = 0x04;

    private DKTunerView tuner;
    private TabClickListener tabClickListener;

    /**
     * Held as Objects carrying strings from preferences or the tabs. Each must parse as an int
     * when a packet is built, or parseInt throws NumberFormatException. The "0" defaults match
     * those of readFromPreferences.
     */
    private static Object center = "0", ev = "0", frame = "0";

    private TabRelativeLayout centerTab, evTab, frameTab;


    public HdrFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Creates a new HDR fragment.
     *
     * @return the HDR fragment
     */
    public static HdrFragment newInstance() {
        HdrFragment fragment = new HdrFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frg_single_hdr, container, false);

        View tabIndicator = rootView.findViewById(R.id.tab_indicator);

        centerTab = (TabRelativeLayout) rootView.findViewById(R.id.tab_center);
        evTab = (TabRelativeLayout) rootView.findViewById(R.id.tab_ev);
        frameTab = (TabRelativeLayout) rootView.findViewById(R.id.tab_frame);

        // Tabs are seeded from the static values, so a recreated view shows the last stored
        // settings.
        centerTab.setValue(center);
        evTab.setValue(ev);
        frameTab.setValue(frame);

        tuner = (DKTunerView) rootView.findViewById(R.id.tuner);

        // One listener ties the indicator, the shared tuner and the tabs together in the order
        // center, EV, frame.
        tabClickListener = new TabClickListener(tabIndicator, new TabRelativeLayout[]{centerTab, evTab, frameTab}, tuner);

        centerTab.setTabActivityListener(baseTabActivityListener);
        evTab.setTabActivityListener(baseTabActivityListener);
        frameTab.setTabActivityListener(baseTabActivityListener);

        handleButtons(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        // Starts LoadTabAsync with the listener and the center tab before the base class resumes.
        new LoadTabAsync(tabClickListener, centerTab).execute();
        super.onResume();
    }

    @Override
    public DKTunerView getTuner() {
        return tuner;
    }

    @Override
    protected byte[] getDataForSend() {

        // tab values are shifted by fixed offsets before sending
        ValueTransformUtil.Base255 center255 = ValueTransformUtil.toBase255(Integer.parseInt(center.toString()) + 1);
        // With every value at "0", the shifts give 1, 11 and 15, so those are what toBase255
        // receives rather than zero.
        ValueTransformUtil.Base255 ev255 = ValueTransformUtil.toBase255(Integer.parseInt(ev.toString()) + 11);
        ValueTransformUtil.Base255 frame255 = ValueTransformUtil.toBase255(Integer.parseInt(frame.toString()) + 15);

        // Ten bytes: 'X', then 0x08, which equals the count of bytes after it, then 'F', the mode
        // indicator, and the primo and secundo bytes of center, EV and frame in that order. The
        // bytes come from the static fields, not the tabs.
        return new byte[]{'X', 0x08, 'F', NERO_HDR_INDICATOR, center255.primo, center255.secundo, ev255.primo, ev255.secundo, frame255.primo,
                frame255.secundo};
    }

    @Override
    public void saveValues() {
        // Copies each tab's current value into the shared statics; getDataForSend and
        // saveToPreferences read only these, so tab edits reach them only after this runs.
        center = getValueForTab(centerTab);
        ev = getValueForTab(evTab);
        frame = getValueForTab(frameTab);
    }

    public static void saveToPreferences(MainActivity activity) {
        Logger.debug("Writing to preferences!");
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.hdr_pref), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(activity.getString(R.string.pref_center), center.toString());
        editor.putString(activity.getString(R.string.pref_ev), ev.toString());
        editor.putString(activity.getString(R.string.pref_frm), frame.toString());
        // apply returns without waiting for the write to reach storage.
        editor.apply();
    }

    public static void readFromPreferences(MainActivity activity) {
        Logger.debug("Reading from preferences!");
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.hdr_pref), Context.MODE_PRIVATE);
        // Missing keys fall back to "0", matching the field defaults. The pref_frm key is also
        // used by the laser screen, but each screen reads its own preferences file.
        center = sharedPref.getString(activity.getString(R.string.pref_center), "0");
        ev = sharedPref.getString(activity.getString(R.string.pref_ev), "0");
        frame = sharedPref.getString(activity.getString(R.string.pref_frm), "0");
    }

}
