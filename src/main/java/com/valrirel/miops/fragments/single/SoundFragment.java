/*
 * Provides the sound-trigger settings screen: three tabs (sensitivity, delay, lock) that take
 * turns editing one shared tuner through a TabClickListener. The current values live in static
 * fields, so every instance and the static preference methods read and write the same values.
 * saveValues copies the tab values into those fields, and getDataForSend packs them into the byte
 * payload that the inherited sending logic uses. saveToPreferences and readFromPreferences move
 * the same fields to and from a private preferences file.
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

public class SoundFragment extends BaseSingleFragment {

    /**
     * Fourth byte of the payload; TimelapseFragment uses 0x02 in the same position with the same
     * byte layout.
     */
    private static final byte NERO_SOUND_INDICATOR = 0x01;

    // set initial values
    private static Object sensitivity = "1";
    /**
     * Kept as Object because tab values are Objects. Sensitivity and delay must still hold integer
     * strings, since getDataForSend parses them.
     */
    private static Object delay = "0";
    private static Object lock = "ON";

    private DKTunerView tuner;

    private TabRelativeLayout sensitivityTab;
    private TabRelativeLayout delayTab;
    private TabRelativeLayout lockTab;

    private TabClickListener tabClickListener;

    // Factory method
    public static SoundFragment newInstance() {
        SoundFragment fragment = new SoundFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }


    public SoundFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_single_sound, container, false);

        View indicatorView = view.findViewById(R.id.tab_indicator);

        sensitivityTab = (TabRelativeLayout) view.findViewById(R.id.tab_sensitivity);
        delayTab = (TabRelativeLayout) view.findViewById(R.id.tab_delay);
        lockTab = (TabRelativeLayout) view.findViewById(R.id.tab_lock);

        // The tabs are seeded from the static fields, so a recreated view shows the last saved or
        // loaded values.
        sensitivityTab.setValue(sensitivity);
        delayTab.setValue(delay);
        lockTab.setValue(lock);

        tuner = (DKTunerView) view.findViewById(R.id.tuner);

        tabClickListener = new TabClickListener(indicatorView, new TabRelativeLayout[]{sensitivityTab, delayTab, lockTab}, tuner);


        // Lock uses the switch listener because it holds an ON/OFF value; the two numeric tabs
        // share the base listener.
        lockTab.setTabActivityListener(switchTabActivityListener);
        sensitivityTab.setTabActivityListener(baseTabActivityListener);
        delayTab.setTabActivityListener(baseTabActivityListener);

        handleButtons(view);
        return view;
    }

    // Refresh View on resume
    @Override
    public void onResume() {
        // An AsyncTask instance can run only once, so each resume creates a new one.
        new LoadTabAsync(tabClickListener, sensitivityTab).execute();
        super.onResume();
    }

    @Override
    public DKTunerView getTuner() {
        return tuner;
    }

    @Override
    protected byte[] getDataForSend() {

        // parseInt throws NumberFormatException if delay or sensitivity is not an integer string.
        // Lock becomes true only for exactly "ON"; any other text, such as "OFF", is encoded as
        // false.
        ValueTransformUtil.Base255 delayBase255 = ValueTransformUtil.toBase255(Integer.parseInt(delay.toString()));
        ValueTransformUtil.Base255 sensitivityBase255 = ValueTransformUtil.toBase255(Integer.parseInt(sensitivity.toString()));
        ValueTransformUtil.Base255 lockBase255 = ValueTransformUtil.toBase255(lock.toString().equals("ON"));

        // Ten bytes: three constant bytes, the indicator, then sensitivity, delay and lock as two
        // bytes each (primo then secundo). Sensitivity comes before delay here, even though delay
        // is converted first.
        return new byte[]{88, 8, 70, NERO_SOUND_INDICATOR, sensitivityBase255.primo, sensitivityBase255.secundo, delayBase255.primo, delayBase255.secundo, lockBase255.primo, lockBase255.secundo};
    }

    @Override
    public void saveValues() {
        // Values come from the inherited getValueForTab; call this before getDataForSend or
        // saveToPreferences so they see what the tabs currently show.
        sensitivity = getValueForTab(sensitivityTab);
        delay = getValueForTab(delayTab);
        lock = getValueForTab(lockTab);
    }


    // Static method to write values into preferences
    public static void saveToPreferences(MainActivity mainActivity) {
        Logger.debug("Writing to preferences!");

        // A private preferences file; apply writes asynchronously.
        SharedPreferences.Editor editor = mainActivity.getSharedPreferences(mainActivity.getString(R.string.sound_pref), Context.MODE_PRIVATE).edit();

        editor.putString(mainActivity.getString(R.string.pref_sensitivity), sensitivity.toString());
        editor.putString(mainActivity.getString(R.string.pref_delay), delay.toString());
        editor.putString(mainActivity.getString(R.string.pref_lock), lock.toString());

        editor.apply();
    }

    // Static method to read values from preferences
    public static void readFromPreferences(MainActivity mainActivity) {
        Logger.debug("Reading from preferences!");

        SharedPreferences sp = mainActivity.getSharedPreferences(mainActivity.getString(R.string.sound_pref), Context.MODE_PRIVATE);

        // These defaults match the field initializers, so a missing file or key gives the same
        // values as a fresh start.
        sensitivity = sp.getString(mainActivity.getString(R.string.pref_sensitivity), "1");
        delay = sp.getString(mainActivity.getString(R.string.pref_delay), "0");
        lock = sp.getString(mainActivity.getString(R.string.pref_lock), "ON");

    }


}
