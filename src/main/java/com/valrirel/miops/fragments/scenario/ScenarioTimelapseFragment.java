/*
 * Shows a three-tab editor for a timelapse scenario step, and turns the chosen values into a JSON
 * object with a packed byte string. The step's summary is read only in onCreateView, where it
 * fills the interval, exposure and limit tabs. All three tabs share one tuner through a
 * TabClickListener. getDetails reads each tab through getValueForTab, so the tab now being tuned
 * reports the tuner's live value. Interval and exposure use the time text sizes, and limit uses
 * the base sizes.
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

public class ScenarioTimelapseFragment extends BaseScenarioFragment {
	/**
	 * Fallbacks used when the summary lacks a key. They are typed Object because JSONObject.get
	 * can return any JSON type.
	 */
	private Object interval = "1";
	private Object exposure = "0";
	private Object limit = "0";

	private TabClickListener tabClickListener;
	private TabRelativeLayout intervalTab;
	private TabRelativeLayout exposureTab;
	private TabRelativeLayout limitTab;
	private DKTunerView tuner;

	private ScenarioFragment.ScenarioCommitCallbacks commitCallbacks;
	private ScenarioFragment.ScenarioRollbackCallbacks rollbackCallbacks;

	private JSONObject summary;

	/**
	 * The scenario is kept in a field, and the arguments bundle stays empty. It must be set before
	 * onCreateView, which dereferences it.
	 */
	public static ScenarioTimelapseFragment newInstance(JSONObject scenario) {
		ScenarioTimelapseFragment fragment = new ScenarioTimelapseFragment();
		Bundle args = new Bundle();

		fragment.summary = scenario;

		fragment.setArguments(args);
		return fragment;
	}

	public BaseScenarioFragment setCommitCallbacks(ScenarioFragment.ScenarioCommitCallbacks commitCallbacks) {
		this.commitCallbacks = commitCallbacks;
		return this;
	}

	public BaseScenarioFragment setRollbackCallbacks(
			ScenarioFragment.ScenarioRollbackCallbacks rollbackCallbacks) {
		this.rollbackCallbacks = rollbackCallbacks;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.frg_scenario_timelapse, container, false);

		View indicator = result.findViewById(R.id.tab_indicator);

		intervalTab = (TabRelativeLayout) result.findViewById(R.id.tab_interval);
		exposureTab = (TabRelativeLayout) result.findViewById(R.id.tab_exposure);
		limitTab = (TabRelativeLayout) result.findViewById(R.id.tab_limit);

		// The reads stop at the first missing key. Later fields keep their previous values, and a
		// null summary is caught here too.
		try {
			interval = summary.get("interval");
			exposure = summary.get("exposure");
			limit = summary.get("limit");
		} catch (Exception e) {

		}

		intervalTab.setValue(interval);
		exposureTab.setValue(exposure);
		limitTab.setValue(limit);

		tuner = (DKTunerView) result.findViewById(R.id.tuner);

		tabClickListener = new TabClickListener(indicator,
				new TabRelativeLayout[] {intervalTab, exposureTab, limitTab}, tuner);

		intervalTab.setTabActivityListener(timeTabActivityListener);
		exposureTab.setTabActivityListener(timeTabActivityListener);
		limitTab.setTabActivityListener(baseTabActivityListener);

		super.handleButtons(result);

		return result;
	}

	@Override
	public void applyDetails(JSONObject details) {
		this.summary = details;
	}

	@Override
	public void onResume() {
		new LoadTabAsync(tabClickListener, intervalTab).execute();

		super.onResume();
	}

	@Override
	public Object getValueForTab(TabRelativeLayout tab) {
		// Uses the tuner's live value for the tab being edited, and the tab's stored value for the
		// others.
		return (tab.isActive())
				? tuner.getCurrentValue()
				: tab.getValue();
	}

	@Override
	public DKTunerView getTuner() {
		return tuner;
	}

	@Override
	public ScenarioFragment.ScenarioRollbackCallbacks getRollbackCallbacks() {
		return rollbackCallbacks;
	}

	@Override
	public ScenarioFragment.ScenarioCommitCallbacks getCommitCallbacks() {
		return commitCallbacks;
	}

	@Override
	public JSONObject getDetails() {
		JSONObject result = new JSONObject();

		try {
			Object interval = getValueForTab(intervalTab);
			Object exposure = getValueForTab(exposureTab);
			Object limit = getValueForTab(limitTab);

			result.accumulate("interval", interval);
            result.accumulate("exposure", exposure);
            result.accumulate("limit", limit);

            // All three values must parse as decimal integers. A NumberFormatException propagates
            // past the JSONException handler.
            ValueTransformUtil.Base255 iVal = ValueTransformUtil.toBase255(Integer.parseInt(interval.toString()));
            ValueTransformUtil.Base255 eVal = ValueTransformUtil.toBase255(Integer.parseInt(exposure.toString()));
            ValueTransformUtil.Base255 lVal = ValueTransformUtil.toBase255(Integer.parseInt(limit.toString()));

            // 20 bytes: index 0 is 0x01, limit sits at 12–13, interval at 14–15 and exposure at
            // 16–17. Each value is stored as primo then secundo.
            byte[] cdata = new byte[]{
            		0x01,
				    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				    0x00, 0x00, 0x00, 0x00, lVal.primo, lVal.secundo,
				    iVal.primo, iVal.secundo, eVal.primo, eVal.secundo,
				    0x00, 0x00
			};

			// ISO-8859-1 keeps a one-to-one byte-to-char mapping, so the packed bytes survive
			// being stored as a JSON string.
			result.accumulate("cdata", new String(cdata, Charset.forName("ISO-8859-1")));

		} catch (JSONException e) {

		}

		return result;
	}
}
