/*
 * Edits a lightning scenario with a single sensitivity tab bound to a DKTunerView. onCreateView
 * seeds the tab from the summary JSON, and getDetails turns it back into JSON. getDetails also
 * adds a 20-byte ISO-8859-1 "cdata" string holding the sensitivity's two Base255 bytes.
 * onCreateView must run before onResume or getDetails.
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
import com.valrirel.miops.utils.ValueTransformUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class ScenarioLightningFragment extends BaseScenarioFragment {
    private JSONObject summary;
	
	private ScenarioFragment.ScenarioCommitCallbacks commitCallbacks;
	private ScenarioFragment.ScenarioRollbackCallbacks rollbackCallbacks;

	private TabRelativeLayout sensitivityTab;
	private TabClickListener tabClickListener;
	
	/**
	 * Default sensitivity. The empty catch in onCreateView keeps this value, or whatever a
	 * previous view read, when the summary is null or has no "sensitivity" key.
	 */
	private Object sensitivity = "1";
	
	private DKTunerView tuner;

	public static ScenarioLightningFragment newInstance(final JSONObject scenarioSummary) {
	   final ScenarioLightningFragment v = new ScenarioLightningFragment();
	   final Bundle b = new Bundle();
	   // The summary lives only in this field; the arguments Bundle is left empty.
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

		View inflatedview = inflater.inflate(R.layout.frg_scenario_lightning, rootView, false);
		View rootTabBar = inflatedview.findViewById(R.id.tab_indicator);
		sensitivityTab = (TabRelativeLayout) inflatedview.findViewById(R.id.tab_sensitivity);
		//get sensitivity value
		try {
			sensitivity = summary.get("sensitivity");
		} catch (Exception e) {
		}
		
		sensitivityTab.setValue(sensitivity);
		tuner = (DKTunerView) inflatedview.findViewById(R.id.tuner);
		
		// The listener manages a one-element tab array, so the shared tuner is bound only to the
		// sensitivity tab.
		tabClickListener = new TabClickListener(rootTabBar, new TabRelativeLayout[] {
				sensitivityTab}, tuner);
		
		sensitivityTab.setTabActivityListener(baseTabActivityListener);
		
		super.handleButtons(inflatedview);
		return inflatedview;
	}
	
	@Override
	public void applyDetails(JSONObject summary) {
		this.summary = summary;
	}
	
	@Override
	public void onResume() {
		// Needs tabClickListener and sensitivityTab from onCreateView, which runs earlier in the
		// fragment lifecycle.
		new LoadTabAsync(tabClickListener, sensitivityTab).execute();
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
		// Sensitivity must be an integer string, since a NumberFormatException from parseInt is
		// not caught here. A JSONException returns the object as filled so far.
		try {
			final Object sensitivity = getValueForTab(sensitivityTab);
			
			scenario.accumulate("sensitivity", sensitivity);
			
			final ValueTransformUtil.Base255 bSensitivity = ValueTransformUtil.toBase255(Integer.parseInt(sensitivity.toString()));
			// 20 bytes of fixed values, with the two Base255 bytes of sensitivity in the eighth
			// and ninth slots. ISO-8859-1 keeps one char per byte, so the bytes survive inside the
			// string.
			String s = new String(new byte[] {
					0x00, 0x01, 0x00, 0x00,
					0x03, 0x00, 0x00, bSensitivity.primo, bSensitivity.secundo, 0x00, 
					0x00, 0x00, 0x00, 0x01,
					0x00, 0x00, 0x00, 0x00,
					0x00, 0x00}, Charset.forName("ISO-8859-1"));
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
		// While the tab is active, the tuner holds the value being edited. Otherwise the tab's
		// stored value is returned.
		return tab.isActive() ? tuner.getCurrentValue() : tab.getValue();
	}
}
