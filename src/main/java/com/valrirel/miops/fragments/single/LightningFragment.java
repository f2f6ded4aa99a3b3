/*
 * Holds one lightning sensitivity value in a static field, shows it in a single tab with its
 * tuner, and encodes it into a six-byte packet for lightning mode. The value moves tab to static
 * through saveValues, static to packet through getDataForSend, and static to and from its own
 * preferences file through the two static preference methods. Incoming data is only logged.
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
 * Fragment for the lightning settings (sensitivity).
 */
public class LightningFragment extends BaseSingleFragment {

    /**
     * Mode byte for lightning, placed fourth in the packet like the HDR and laser indicators.
     */
    private static final byte NERO_LIGHTNING_INDICATOR = 0x00;

    private DKTunerView tuner;
    private TabClickListener tabClickListener;

    /**
     * Static, so it outlives any view; it defaults to "1" and must parse as an int when a packet
     * is built.
     */
    private static Object sensitivity = "1";

    private TabRelativeLayout sensitivityTab;


    public LightningFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Creates a new lightning fragment.
     *
     * @return the lightning fragment
     */
    public static LightningFragment newInstance() {
        LightningFragment fragment = new LightningFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frg_single_lightning, container, false);

        View tabIndicator = rootView.findViewById(R.id.tab_indicator);

        sensitivityTab = (TabRelativeLayout) rootView.findViewById(R.id.tab_sensitivity);

        // The tab starts from the stored static value.
        sensitivityTab.setValue(sensitivity);

        tuner = (DKTunerView) rootView.findViewById(R.id.tuner);

        // The listener is given a one-element tab array, so the indicator and tuner only ever
        // serve sensitivity.
        tabClickListener = new TabClickListener(tabIndicator, new TabRelativeLayout[]{sensitivityTab}, tuner);

        sensitivityTab.setTabActivityListener(baseTabActivityListener);

        handleButtons(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        // The sole tab is passed to LoadTabAsync before the base class resumes.
        new LoadTabAsync(tabClickListener, sensitivityTab).execute();
        super.onResume();
    }

    @Override
    public DKTunerView getTuner() {
        return tuner;
    }

    @Override
    protected byte[] getDataForSend() {

        // Read from the static field, so the packet carries the value from the last saveValues or
        // readFromPreferences call.
        ValueTransformUtil.Base255 sensitivity255 = ValueTransformUtil.toBase255(Integer.parseInt(sensitivity.toString()));

        // Numerically the same header as the other screens: 88 is 'X' and 70 is 'F'. The length
        // byte is 4 because only the mode byte, 'F' and two value bytes follow it.
        return new byte[]{88, 4, 70, NERO_LIGHTNING_INDICATOR, sensitivity255.primo, sensitivity255.secundo};
    }

    @Override
    public void saveValues() {
        sensitivity = getValueForTab(sensitivityTab);
    }

    public void onReceiveData(String data) {
        // Incoming data has no effect beyond the log line.
        Logger.debug("Received Data :" + data);
    }

    public static void saveToPreferences(MainActivity activity) {
        Logger.debug("Writing to preferences!");
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.lightning_pref), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(activity.getString(R.string.pref_sensitivity), sensitivity.toString());
        editor.apply();
    }

    public static void readFromPreferences(MainActivity activity) {
        Logger.debug("Reading from preferences!");
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.lightning_pref), Context.MODE_PRIVATE);
        // Missing key yields "1", matching the field's initial value.
        sensitivity = sharedPref.getString(activity.getString(R.string.pref_sensitivity), "1");
    }
}
