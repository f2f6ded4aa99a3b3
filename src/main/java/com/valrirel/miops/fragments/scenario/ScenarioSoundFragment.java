/*
 * Shows a three-tab editor for a sound-triggered scenario step, and turns the chosen values into a
 * JSON object with a packed byte string. The step's stored summary is read only in onCreateView,
 * where it fills the sensitivity, delay and lock tabs. All three tabs share one tuner through a
 * TabClickListener. getDetails reads each tab through getValueForTab, so the tab now being tuned
 * reports the tuner's live value. The base class's handleButtons wires the buttons that use the
 * commit and rollback callbacks.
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

public class ScenarioSoundFragment extends BaseScenarioFragment {
	/**
	 * Fallbacks used when the summary lacks a key. They are typed Object because JSONObject.get
	 * can return any JSON type.
	 */
	private Object sensitivity = "1";
	private Object delay = "0";
	private Object lock = "";

	private TabClickListener tabClickListener;
	private TabRelativeLayout sensitivityTab;
	private TabRelativeLayout delayTab;
	private TabRelativeLayout lockTab;
	private DKTunerView tuner;

	private ScenarioFragment.ScenarioCommitCallbacks commitCallbacks;
	private ScenarioFragment.ScenarioRollbackCallbacks rollbackCallbacks;

	private JSONObject summary;

	/**
	 * The summary is held in a field, and the arguments bundle stays empty. The summary has to be
	 * set before onCreateView runs, because that method dereferences it.
	 */
	public static ScenarioSoundFragment newInstance(JSONObject summary) {
		ScenarioSoundFragment fragment = new ScenarioSoundFragment();
		Bundle args = new Bundle();

		fragment.summary = summary;

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns this so a caller can chain the two setters after newInstance.
	 */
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
		View result = inflater.inflate(R.layout.frg_scenario_sound, container, false);

		View indicator = result.findViewById(R.id.tab_indicator);

		sensitivityTab = (TabRelativeLayout) result.findViewById(R.id.tab_sensitivity);
		delayTab = (TabRelativeLayout) result.findViewById(R.id.tab_delay);
		lockTab = (TabRelativeLayout) result.findViewById(R.id.tab_lock);

		// JSONObject.get throws on the first missing key, so the reads stop there and every later
		// field keeps its previous value. A null summary is caught by the same block.
		try {
			sensitivity = summary.get("sensitivity");
			delay = summary.get("delay");
			lock = summary.get("lock");
		} catch (Exception e) {

		}

		sensitivityTab.setValue(sensitivity);
		delayTab.setValue(delay);
		lockTab.setValue(lock);

		tuner = (DKTunerView) result.findViewById(R.id.tuner);

		tabClickListener = new TabClickListener(indicator,
				new TabRelativeLayout[] {sensitivityTab, delayTab, lockTab}, tuner);

		lockTab.setTabActivityListener(switchTabActivityListener);
		sensitivityTab.setTabActivityListener(baseTabActivityListener);
		delayTab.setTabActivityListener(baseTabActivityListener);

		super.handleButtons(result);

		return result;
	}

	@Override
	public void applyDetails(JSONObject details) {
		this.summary = details;
	}

	@Override
	public void onResume() {
		// Started on every resume with the first tab, before the superclass resume.
		new LoadTabAsync(tabClickListener, sensitivityTab).execute();

		super.onResume();
	}

	@Override
	public Object getValueForTab(TabRelativeLayout tab) {
		// The active tab's stored value can be behind while the user drags the tuner, so the
		// tuner's current value is used for it instead.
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
			Object sensitivity = getValueForTab(sensitivityTab);
			Object delay = getValueForTab(delayTab);
			Object lock = getValueForTab(lockTab);

			result.accumulate("sensitivity", sensitivity);
            result.accumulate("delay", delay);
            result.accumulate("lock", lock);

            // Delay and sensitivity must be decimal integer strings. A NumberFormatException from
            // parseInt is not caught by the JSONException handler below. Lock is passed on only as
            // a boolean: true when its text is empty.
            ValueTransformUtil.Base255 dVal = ValueTransformUtil.toBase255(Integer.parseInt(delay.toString()));
            ValueTransformUtil.Base255 sVal = ValueTransformUtil.toBase255(Integer.parseInt(sensitivity.toString()));
            ValueTransformUtil.Base255 lVal = ValueTransformUtil.toBase255(lock.toString().equals(""));

            // 20 bytes: sensitivity at indexes 7–8, delay at 9–10, lock at 12–13. Each value takes
            // two bytes, primo then secundo.
            byte[] cdata = new byte[]{
                    0x00, 0x02, 0x00, 0x00,
                    0x03, 0x00, 0x00, sVal.primo, sVal.secundo, dVal.primo, dVal.secundo, 0x00,
                    lVal.primo, lVal.secundo, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00};
			// ISO-8859-1 maps each byte 0–255 to exactly one char, so the byte array can be stored
			// as a JSON string without loss.
			result.accumulate("cdata", new String(cdata, Charset.forName("ISO-8859-1")));

		} catch (JSONException e) {

		}

		return result;
	}
}
