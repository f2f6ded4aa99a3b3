/*
 * Editor fragment for a delay step, with a single time tab on the center slider tuner. newInstance
 * keeps the step's details as summary, and onCreateView seeds the tab from its delay value.
 * onResume loads the tab in the background. getDetails packs the current value into JSON, with
 * both a delay entry and a 20-byte cdata string.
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

/**
 * A Scenario Delay {@link BaseScenarioFragment} stepDetails.
 */
public class ScenarioDelayFragment extends BaseScenarioFragment {

    private ScenarioFragment.ScenarioCommitCallbacks commitCallbacks;
    private ScenarioFragment.ScenarioRollbackCallbacks rollbackCallbacks;

    private TabRelativeLayout delayTab;
    private TabClickListener tabClickListener;
    private JSONObject summary;
    private DKTunerView tuner;

    public static ScenarioDelayFragment newInstance(JSONObject details) {
        ScenarioDelayFragment fragment = new ScenarioDelayFragment();
        Bundle args = new Bundle();
        // The details go into a field rather than into the arguments Bundle, which stays empty.
        fragment.summary = details;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public BaseScenarioFragment setCommitCallbacks(ScenarioFragment.ScenarioCommitCallbacks callbacks) {
        this.commitCallbacks = callbacks;
        return this;
    }

    @Override
    public BaseScenarioFragment setRollbackCallbacks(ScenarioFragment.ScenarioRollbackCallbacks callbacks) {
        this.rollbackCallbacks = callbacks;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_scenario_delay, container, false);

        View tabIndicator = rootView.findViewById(R.id.tab_indicator);

        delayTab = (TabRelativeLayout) rootView.findViewById(R.id.tab_delay);
        TabRelativeLayout[] tabs = new TabRelativeLayout[]{
                delayTab
        };

        // Fallback when summary is null or has no delay entry: the broad catch covers both cases,
        // so a new step starts at "0".
        Object delayDefault = "0";

        try {
            delayDefault = summary.get("delay");
        } catch (Exception e) {
            /*NOP This is OK - we tried to get from summary, it wasn't there, so will work with defaults*/
        }

        delayTab.setValue(delayDefault);
        tuner = ((DKTunerView) rootView.findViewById(R.id.tuner));
        // Ties the tab indicator, the one tab and the tuner together; onResume passes this
        // listener to LoadTabAsync.
        tabClickListener = new TabClickListener(tabIndicator, tabs, tuner);

        // Time text sizes apply whenever the delay tab is activated.
        delayTab.setTabActivityListener(timeTabActivityListener);

        super.handleButtons(rootView);

        return rootView;
    }

    @Override
    public void applyDetails(JSONObject jsonObject) {
        summary = jsonObject;
    }

    @Override
    public void onResume() {
        // tab is loaded in background
        new LoadTabAsync(tabClickListener, delayTab).execute();
        super.onResume();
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
    public JSONObject getDetails() {
        JSONObject detailsJSON = new JSONObject();
        try {
            // The value's text must be an integer for Integer.parseInt below; a
            // NumberFormatException is not caught by the JSONException handler.
            Object value = getValueForTab(delayTab);
            // On a fresh object, accumulate stores the value as it is, so delay holds whatever the
            // tab or tuner returned.
            detailsJSON.accumulate("delay", value);

            // delay value is stored as two base-255 bytes in the 20-byte cdata block
            ValueTransformUtil.Base255 number = ValueTransformUtil.toBase255(Integer.parseInt(value.toString()));
            // Twenty bytes: fourteen leading constants at indexes 0 to 13, the two delay bytes at
            // 14 and 15, and four zeros at 16 to 19; FullStep.appendCData copies all twenty.
            byte[] cdata = new byte[]{
                    1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1,
                    number.primo,
                    number.secundo,
                    0, 0, 0, 0
            };
            // ISO-8859-1 here and in appendCData maps each byte to one char and back, so bytes of
            // 128 or more survive (the default UTF-8 would replace them).
            detailsJSON.accumulate("cdata", new String(cdata, Charset.forName("ISO-8859-1")));

        } catch (JSONException ignore) {
        }
        return detailsJSON;
    }

    @Override
    public ScenarioFragment.ScenarioCommitCallbacks getCommitCallbacks() {
        return commitCallbacks;
    }

    @Override
    public Object getValueForTab(TabRelativeLayout tabLayout) {
        // Same rule as the base method, reading the tuner field directly.
        return tabLayout.isActive() ? tuner.getCurrentValue() : tabLayout.getValue();
    }
}
