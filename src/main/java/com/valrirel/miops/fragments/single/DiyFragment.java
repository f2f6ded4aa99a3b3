/*
 * Edits threshold, delay and mode on three tabs and sends them to the device as one 10-byte frame.
 * The values live in static fields, so they outlive each fragment instance. saveValues copies the
 * tabs into the fields, and getDataForSend encodes those fields. The start button in the base
 * class calls these two in that order. saveToPreferences and readFromPreferences persist the same
 * fields in a private SharedPreferences file, using the same defaults as the initializers.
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

public class DiyFragment extends BaseSingleFragment {
    private static final byte NERO_DIY_INDICATOR = 0x05;

	/**
	 * Static, so a new instance shows the last saved values. The fields are written only by
	 * saveValues and readFromPreferences.
	 */
	private static Object threshold = "1";
	private static Object delay = "1";
	private static Object mode = "0";

	private TabClickListener tabClickListener;
	private TabRelativeLayout thresholdTab;
	private TabRelativeLayout delayTab;
	private TabRelativeLayout modeTab;

	private DKTunerView tuner;

	public static DiyFragment newInstance() {
		DiyFragment fragment = new DiyFragment();
		Bundle args = new Bundle();

		fragment.setArguments(args);
		fragment.setHasOptionsMenu(true);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.frg_single_diy, container, false);

		View indicator = result.findViewById(R.id.tab_indicator);

		thresholdTab = (TabRelativeLayout) result.findViewById(R.id.tab_threshold);
		delayTab = (TabRelativeLayout) result.findViewById(R.id.tab_delay);
		modeTab = (TabRelativeLayout) result.findViewById(R.id.tab_mode);

		// Tabs start from the static values, not from preferences. readFromPreferences must
		// already have run for persisted values to appear.
		thresholdTab.setValue(threshold);
		delayTab.setValue(delay);
		modeTab.setValue(mode);

		tuner = (DKTunerView) result.findViewById(R.id.tuner);

		tabClickListener = new TabClickListener(indicator,
				new TabRelativeLayout[] {thresholdTab, delayTab, modeTab}, tuner);

		thresholdTab.setTabActivityListener(baseTabActivityListener);
		delayTab.setTabActivityListener(baseTabActivityListener);
		modeTab.setTabActivityListener(descTabActivityListener);

		handleButtons(result);

		return result;
	}

	@Override
	public void onResume() {
		new LoadTabAsync(tabClickListener, thresholdTab).execute();

		super.onResume();
	}

	@Override
	public DKTunerView getTuner() {
		return tuner;
	}

	@Override
	protected byte[] getDataForSend() {
		// Encodes the saved static fields, not the live tabs. The caller must run saveValues
		// first, as handleButtons does. Each field must parse as a decimal integer.
		ValueTransformUtil.Base255 tVal = ValueTransformUtil.toBase255(
				Integer.parseInt(threshold.toString()));
        ValueTransformUtil.Base255 dVal = ValueTransformUtil.toBase255(
                Integer.parseInt(delay.toString()));
        ValueTransformUtil.Base255 mVal = ValueTransformUtil.toBase255(
                Integer.parseInt(mode.toString()));

        // Layout: three fixed header bytes, the indicator, then threshold, delay and mode, each as
        // primo then secundo.
        return new byte[]{
                88,
                8,
                70,
                NERO_DIY_INDICATOR,
                tVal.primo,
                tVal.secundo,
                dVal.primo,
                dVal.secundo,
                mVal.primo,
                mVal.secundo
        };
	}

	@Override
	public void saveValues() {
		threshold = getValueForTab(thresholdTab);
		delay = getValueForTab(delayTab);
		mode = getValueForTab(modeTab);
	}

    /*
    Static methods to store user input when he goes to other fragments.
    */
	public static void saveToPreferences(MainActivity ma) {
		Logger.debug("Writing to preferences!");
		// Every value is written with toString and read back as a String, so the fields hold
		// Strings after a round trip.
		SharedPreferences prefs = ma.getSharedPreferences(ma.getString(R.string.diy_pref), Context.MODE_PRIVATE);

		// Writing values
		SharedPreferences.Editor edit = prefs.edit();

		edit.putString(ma.getString(R.string.pref_threshold), threshold.toString());
		edit.putString(ma.getString(R.string.pref_delay), delay.toString());
		edit.putString(ma.getString(R.string.pref_mode), mode.toString());

		// apply writes asynchronously; the static fields stay the live copy.
		edit.apply();
	}

	public static void readFromPreferences(MainActivity ma) {
		Logger.debug("Reading from preferences!");
		SharedPreferences prefs = ma.getSharedPreferences(ma.getString(R.string.diy_pref), Context.MODE_PRIVATE);

		// Reading values
		threshold = prefs.getString(ma.getString(R.string.pref_threshold), "1");
		delay = prefs.getString(ma.getString(R.string.pref_delay), "1");
		mode = prefs.getString(ma.getString(R.string.pref_mode), "0");
	}
}
