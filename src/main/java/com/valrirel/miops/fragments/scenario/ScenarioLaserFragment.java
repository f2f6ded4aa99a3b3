/*
 * Edits a laser scenario through three tabs (threshold, delay and frame) and turns them back into
 * JSON. When onCreateView builds the view, the summary JSON from newInstance or applyDetails seeds
 * the tab values. A TabClickListener ties the tabs to one shared DKTunerView, and getDetails reads
 * each tab back through getValueForTab. It also packs the three values into a 20-byte ISO-8859-1
 * string stored under "cdata". onCreateView must run before onResume or getDetails, because both
 * use the tabs, tuner and listener it creates.
 */
package com.valrirel.miops.fragments.scenario;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrirel.miops.R;
import com.valrirel.miops.async.LoadTabAsync;
import com.valrirel.miops.customview.DKTunerView;
import com.valrirel.miops.customview.TabRelativeLayout;
import com.valrirel.miops.listeners.TabClickListener;
import com.valrirel.miops.utils.Logger;
import com.valrirel.miops.utils.ValueTransformUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class ScenarioLaserFragment  extends BaseScenarioFragment {
    private JSONObject summary;
	
	private ScenarioFragment.ScenarioCommitCallbacks commitCallbacks;
	private ScenarioFragment.ScenarioRollbackCallbacks rollbackCallbacks;

	private TabRelativeLayout thresholdTab, delayTab, frameTab;
	private TabClickListener tabClickListener;
	
	/**
	 * Defaults used when the summary lacks a key. Because these are fields, a later onCreateView
	 * keeps whatever the previous one read for keys that fail.
	 */
	private Object threshold = "1", delay = "0", frame = "1";
	
	private DKTunerView tuner;

	/**
	 * The summary is kept only in the field; the Bundle set as arguments stays empty.
	 */
	public static ScenarioLaserFragment newInstance(final JSONObject scenarioSummary) {
	   final ScenarioLaserFragment v = new ScenarioLaserFragment();
	   final Bundle b = new Bundle();
	   v.summary = scenarioSummary;
	   v.setArguments(b);
	   return v;
	}
	
	@Override
	public BaseScenarioFragment setCommitCallbacks(ScenarioFragment.ScenarioCommitCallbacks callbacks) {
		commitCallbacks = callbacks;
		return this;
	}
	
	@Override
	public BaseScenarioFragment setRollbackCallbacks(ScenarioFragment.ScenarioRollbackCallbacks callbacks) {
		rollbackCallbacks = callbacks;
		return this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup rootView, 
						Bundle savedInstanceState) {

		View inflatedview = inflater.inflate(R.layout.frg_scenario_laser, rootView, false);
		View rootTabBar = inflatedview.findViewById(R.id.tab_indicator);
		thresholdTab = (TabRelativeLayout) inflatedview.findViewById(R.id.tab_threshold);
		delayTab = (TabRelativeLayout) inflatedview.findViewById(R.id.tab_delay);
		frameTab = (TabRelativeLayout) inflatedview.findViewById(R.id.tab_frame);
		//get threshold, delay and frame values
		try {
			threshold = summary.get("threshold");
			delay = summary.get("delay");
			frame = summary.get("frame");
		} catch (Exception e) {
			Logger.error("Unimportant error occurred.", e);
		}
		
		thresholdTab.setValue(threshold);
		delayTab.setValue(delay);
		frameTab.setValue(frame);
		tuner = (DKTunerView) inflatedview.findViewById(R.id.tuner);
		
		// The tabs are passed in display order together with the shared tuner, so the listener can
		// move the tuner between them.
		tabClickListener = new TabClickListener(rootTabBar, new TabRelativeLayout[] {
				thresholdTab, delayTab, frameTab}, tuner);
		
		thresholdTab.setTabActivityListener(baseTabActivityListener);
		delayTab.setTabActivityListener(baseTabActivityListener);
		frameTab.setTabActivityListener(baseTabActivityListener);
		
		super.handleButtons(inflatedview);
		return inflatedview;
	}
	
	@Override
	public void applyDetails(JSONObject summary) {
		this.summary = summary;
	}
	
	@Override
	public void onResume() {
		// Relies on tabClickListener and thresholdTab, which onCreateView sets up before onResume
		// in the fragment lifecycle.
		new LoadTabAsync(tabClickListener, thresholdTab).execute();
		super.onResume();
	}

	@Override
	public DKTunerView getTuner() {
		return tuner;
	}

	@Override
	public ScenarioFragment.ScenarioRollbackCallbacks getRollbackCallbacks() {
		return this.rollbackCallbacks;
	}

	@Override
	public JSONObject getDetails() {
		final JSONObject scenario = new JSONObject();
		// Each value must be an integer string. Integer.parseInt throws NumberFormatException,
		// which the JSONException catch does not handle. On a JSONException, the object is
		// returned with whatever keys were already added.
		try {
			final Object threshold = getValueForTab(thresholdTab);
			final Object delay = getValueForTab(delayTab);
			final Object frame = getValueForTab(frameTab);
			
			scenario.accumulate("threshold", threshold);
			scenario.accumulate("delay", delay);
			scenario.accumulate("frame", frame);
			
			final ValueTransformUtil.Base255 bDelay = ValueTransformUtil.toBase255(Integer.parseInt(delay.toString()));
			final ValueTransformUtil.Base255 bThreshold = ValueTransformUtil.toBase255(Integer.parseInt(threshold.toString()));
			final ValueTransformUtil.Base255 bFrame = ValueTransformUtil.toBase255(Integer.parseInt(frame.toString()));
			// A 20-byte payload of fixed bytes, with the two Base255 bytes of threshold, delay and
			// frame in set slots. ISO-8859-1 maps each byte to exactly one char, so the string
			// keeps the exact bytes.
			String s = new String(new byte[] {
					0x00, 0x01, 0x00, 0x00,
					0x04, bThreshold.primo, bThreshold.secundo, 0x00,
					0x32, bDelay.primo, bDelay.secundo, 0x00, 
					bFrame.primo, bFrame.secundo, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00}, Charset.forName("ISO-8859-1"));
			scenario.accumulate("cdata", s);
		} catch (JSONException je) {}
		return scenario;
	}

	@Override
	public ScenarioFragment.ScenarioCommitCallbacks getCommitCallbacks() {
		return this.commitCallbacks;
	}

	@Override
	public Object getValueForTab(TabRelativeLayout tab) {
		// The active tab is being edited live on the shared tuner, so its value comes from there.
		// Inactive tabs return the value last stored on them.
		return tab.isActive() ? tuner.getCurrentValue() : tab.getValue();
	}
}
