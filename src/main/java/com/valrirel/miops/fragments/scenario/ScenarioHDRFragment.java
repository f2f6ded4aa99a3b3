/*
 * Edits one HDR step made of three values, center, EV and frame count, each shown on a tab that
 * shares one tuner. Its values start from defaults and are replaced in onCreateView by any values
 * found in the summary given to newInstance or applyDetails. getDetails turns the current values
 * into a JSON summary plus a 20-byte cdata record. The commit and rollback callbacks are only
 * stored here and handed out through getters.
 */
package com.valrirel.miops.fragments.scenario;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrirel.miops.async.LoadTabAsync;
import com.valrirel.miops.customview.DKTunerView;
import com.valrirel.miops.customview.TabRelativeLayout;
import com.valrirel.miops.listeners.TabClickListener;
import com.valrirel.miops.utils.ValueTransformUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class ScenarioHDRFragment extends BaseScenarioFragment {

    /**
     * Defaults that are used when the summary is null or lacks a key.
     */
    private Object center = "1/15";
    private Object ev = "1/3";
    private Object frame = "3";

    private JSONObject summary;

    private TabRelativeLayout centerTab;
    private TabRelativeLayout evTab;
    private TabRelativeLayout frameTab;

    private TabClickListener tabClickListener;

    private DKTunerView tuner;

    private ScenarioFragment.ScenarioCommitCallbacks commitCallbacks;
    private ScenarioFragment.ScenarioRollbackCallbacks rollbackCallbacks;

    public static ScenarioHDRFragment newInstance(JSONObject summary) {
        ScenarioHDRFragment fragment = new ScenarioHDRFragment();
        Bundle args = new Bundle();
        fragment.summary = summary;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public BaseScenarioFragment setCommitCallbacks(ScenarioFragment.ScenarioCommitCallbacks commitCallbacks) {
        this.commitCallbacks = commitCallbacks;
        return this;
    }

    @Override
    public BaseScenarioFragment setRollbackCallbacks(ScenarioFragment.ScenarioRollbackCallbacks rollbackCallbacks) {
        this.rollbackCallbacks = rollbackCallbacks;
        return this;
    }

    public ScenarioHDRFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(com.valrirel.miops.R.layout.frg_scenario_hdr, container, false);
        View indicator = v.findViewById(com.valrirel.miops.R.id.tab_indicator);
        centerTab = (TabRelativeLayout) v.findViewById(com.valrirel.miops.R.id.tab_center);
        evTab = (TabRelativeLayout) v.findViewById(com.valrirel.miops.R.id.tab_ev);
        frameTab = (TabRelativeLayout) v.findViewById(com.valrirel.miops.R.id.tab_frame);
        // JSONObject.get throws on a missing key, so reading stops at the first missing key and
        // the later fields keep their defaults. For example, with "ev" missing, center comes from
        // the summary while ev and frame keep "1/3" and "3". A null summary throws a
        // NullPointerException, which the catch also swallows, so all three defaults stay.
        try {
            center = summary.get("center");
            ev = summary.get("ev");
            frame = summary.get("frame");
        } catch (Exception ignored) {

        }
        centerTab.setLookupValue(center);
        evTab.setLookupValue(ev);
        frameTab.setLookupValue(frame);
        tuner = (DKTunerView) v.findViewById(com.valrirel.miops.R.id.tuner);

        tabClickListener = new TabClickListener(indicator, new TabRelativeLayout[]{centerTab, evTab, frameTab}, tuner);
        centerTab.setTabActivityListener(baseTabActivityListener);
        evTab.setTabActivityListener(baseTabActivityListener);
        frameTab.setTabActivityListener(baseTabActivityListener);
        super.handleButtons(v);
        return v;
    }

    /**
     * The summary is read only in onCreateView, so new details show only in a view created after
     * this call.
     */
    @Override
    public void applyDetails(JSONObject summary) {
        this.summary = summary;
    }

    @Override
    public void onResume() {
        // Always opens on the center tab, whichever tab was active before.
        new LoadTabAsync(tabClickListener, centerTab).execute();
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

    /**
     * A JSONException here is swallowed and the object is returned as filled so far, so callers
     * may get a summary without "cdata".
     */
    @Override
    public JSONObject getDetails() {
        JSONObject result = new JSONObject();
        try {
            Object c = getValueForTab(centerTab);
            Object e = getValueForTab(evTab);
            Object f = getValueForTab(frameTab);

            Object cIndex = getIndexValueForTab(centerTab);
            Object eIndex = getIndexValueForTab(evTab);
            Object fIndex = getIndexValueForTab(frameTab);

            result.accumulate("center", c);
            result.accumulate("ev", e);
            result.accumulate("frame", f);
            // The tuner indexes are offset into one shared range: center uses its index as is, EV
            // adds 10 and frame adds 14. For example, an EV index of 2 is encoded as 12. The index
            // values must be integer text, or parseInt throws.
            ValueTransformUtil.Base255 centerCData = ValueTransformUtil.toBase255(Integer.parseInt(cIndex.toString()));
            ValueTransformUtil.Base255 evCData = ValueTransformUtil.toBase255(Integer.parseInt(eIndex.toString()) + 10);
            ValueTransformUtil.Base255 frameCData = ValueTransformUtil.toBase255(Integer.parseInt(fIndex.toString()) + 14);
            byte[] cdata = new byte[20];
            // The record begins with 2, and only bytes 2, 3, 12 and 13 carry values. Center and EV
            // use only the secundo part of their encoding, while frame uses both parts.
            cdata[0] = 2;
            cdata[1] = 0;
            cdata[2] = centerCData.secundo;
            cdata[3] = evCData.secundo;
            cdata[4] = 0;
            cdata[5] = 0;
            cdata[6] = 0;
            cdata[7] = 0;
            cdata[8] = 0;
            cdata[9] = 0;
            cdata[10] = 0;
            cdata[11] = 0;
            cdata[12] = frameCData.primo;
            cdata[13] = frameCData.secundo;
            for (int i = 14; i < 20; i++) {
                cdata[i] = 0;
            }
            // ISO-8859-1 here and in appendCData maps each byte to one char and back, so bytes of
            // 128 or more survive (the default UTF-8 would replace them).
            result.accumulate("cdata", new String(cdata, Charset.forName("ISO-8859-1")));
        } catch (JSONException ignored) {

        }
        return result;
    }

    @Override
    public ScenarioFragment.ScenarioCommitCallbacks getCommitCallbacks() {
        return commitCallbacks;
    }

    /**
     * The active tab's value is the one being changed on the tuner, so it is read live from the
     * tuner. Inactive tabs return the value they stored.
     */
    @Override
    public Object getValueForTab(TabRelativeLayout tabRelativeLayout) {
        return tabRelativeLayout.isActive()? tuner.getCurrentLookupValue() : tabRelativeLayout.getLookupValue();
    }

    /**
     * Follows the same active-or-stored rule as getValueForTab, but returns the index that
     * getDetails encodes instead of the display value.
     */
    private Object getIndexValueForTab(TabRelativeLayout t) {
        return t.isActive()? tuner.getCurrentValue() : t.getValue();
    }
}
