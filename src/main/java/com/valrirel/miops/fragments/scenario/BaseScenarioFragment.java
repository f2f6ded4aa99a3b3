/*
 * Base for the fragments that edit one scenario step: it supplies tab listeners that set up the
 * shared center slider tuner when a tab is activated, reads a tab's value from the tuner or the
 * tab, and wires the save and cancel buttons. Subclasses supply the tuner, the callbacks and the
 * step's details as JSON. On save, the subclass's getDetails result goes to the commit callbacks
 * and the fragment is marked saved. On cancel, the rollback callbacks run only if the step was
 * never saved, either by a save click or by makeSaved.
 */
package com.valrirel.miops.fragments.scenario;

import android.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.valrirel.miops.R;
import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.customview.DKTunerView;
import com.valrirel.miops.customview.TabRelativeLayout;
import com.valrirel.miops.listeners.TabActivityListener;

import org.json.JSONObject;

/**
 * Abstract fragment that represents a step in a scenario.
 */
public abstract class BaseScenarioFragment extends Fragment {

    /**
     * Set by a save click or by makeSaved and never cleared here; once it is true, cancel skips
     * the rollback callbacks.
     */
    private boolean savedBefore = false;

    /**
     * Default listener, which uses the plain center slider text sizes; the desc, switch and time
     * listeners below take the same steps and differ only in which dimension resources they read.
     */
    final TabActivityListener baseTabActivityListener = new TabActivityListener() {
        @Override
        public void onActivate(TabRelativeLayout layout) {
            // Each activation hides the sensor selector and shows the center slider, then sets the
            // unit, description and value text sizes on the tuner before refreshFromTab loads the
            // activated tab into it.
            hideSensorLayout(layout);
            layout.getRootView().findViewById(R.id.centerslider).setVisibility(View.VISIBLE);
            float centerSliderUnittextSize = getResources().getDimension(R.dimen.center_slider_unit_textsize);
            float centerSliderDescriptionTextsize = getResources().getDimension(R.dimen.center_slider_description_textsize);
            float centerSliderValueTextsize = getResources().getDimension(R.dimen.center_slider_value_textsize);
            getTuner().setUnitTextSize(centerSliderUnittextSize);
            getTuner().setDescTextSize(centerSliderDescriptionTextsize);
            getTuner().setValueTextSize(centerSliderValueTextsize);
            getTuner().refreshFromTab(layout);

        }
    };

    /**
     * A specific Tab listener for simple "value-only" tabs for center slider with description
     */
    protected TabActivityListener descTabActivityListener = new TabActivityListener() {
       @Override
       public void onActivate(TabRelativeLayout layout) {
           hideSensorLayout(layout);
           layout.getRootView().findViewById(R.id.centerslider).setVisibility(View.VISIBLE);
           float centerSliderUnittextSize = getResources().getDimension(R.dimen.center_slider_unit_textsize_desc);
           float centerSliderDescriptionTextsize = getResources().getDimension(R.dimen.center_slider_description_textsize_desc);
           float centerSliderValueTextsize = getResources().getDimension(R.dimen.center_slider_value_textsize_desc);
           getTuner().setUnitTextSize(centerSliderUnittextSize);
           getTuner().setDescTextSize(centerSliderDescriptionTextsize);
           getTuner().setValueTextSize(centerSliderValueTextsize);
           getTuner().refreshFromTab(layout);

       }
   };

    /**
     * A specific Tab listener for simple "value-only" tabs for center slider with description as switch view.
     */
    final TabActivityListener switchTabActivityListener = new TabActivityListener() {
        @Override
        public void onActivate(TabRelativeLayout layout) {
            hideSensorLayout(layout);
            layout.getRootView().findViewById(R.id.centerslider).setVisibility(View.VISIBLE);
            float centerSliderUnittextSize = getResources().getDimension(R.dimen.center_slider_unit_textsize_switch);
            float centerSliderDescriptionTextsize = getResources().getDimension(R.dimen.center_slider_description_textsize_switch);
            float centerSliderValueTextsize = getResources().getDimension(R.dimen.center_slider_value_textsize_switch);
            getTuner().setUnitTextSize(centerSliderUnittextSize);
            getTuner().setDescTextSize(centerSliderDescriptionTextsize);
            getTuner().setValueTextSize(centerSliderValueTextsize);
            getTuner().refreshFromTab(layout);

        }
    };
    /**
     * A specific Tab listener for time tabs in center slider
     */
    final TabActivityListener timeTabActivityListener = new TabActivityListener() {
        @Override
        public void onActivate(TabRelativeLayout layout) {

            hideSensorLayout(layout);
            layout.getRootView().findViewById(R.id.centerslider).setVisibility(View.VISIBLE);
            // Set on the single tab of the delay step fragment.
            float centerSliderUnittextSize = getResources().getDimension(R.dimen.center_slider_unit_textsize_time);
            float centerSliderDescriptionTextsize = getResources().getDimension(R.dimen.center_slider_description_textsize_time);
            float centerSliderValueTextsize = getResources().getDimension(R.dimen.center_slider_value_textsize_time);
            getTuner().setUnitTextSize(centerSliderUnittextSize);
            getTuner().setDescTextSize(centerSliderDescriptionTextsize);
            getTuner().setValueTextSize(centerSliderValueTextsize);
            getTuner().refreshFromTab(layout);

        }
    };

    /**
     * INVISIBLE rather than GONE keeps the selector's place in the layout; the null check lets
     * layouts without a sensorSelector view pass through.
     */
    private void hideSensorLayout(TabRelativeLayout layout) {
        View sensorLayout = layout.getRootView().findViewById(R.id.sensorSelector);
        if (sensorLayout != null) {
            sensorLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the tuner's current value if the tab is active, otherwise the tab's own value
     */
    public Object getValueForTab(TabRelativeLayout tabLayout) {

        // The tuner shows only the active tab, so its value is taken for that tab; any other tab
        // answers with the value it stores itself.
        return tabLayout.isActive() ? getTuner().getCurrentValue() : tabLayout.getValue();
    }

    public abstract BaseScenarioFragment setCommitCallbacks(ScenarioFragment.ScenarioCommitCallbacks callbacks);

    public abstract BaseScenarioFragment setRollbackCallbacks(ScenarioFragment.ScenarioRollbackCallbacks callbacks);

    /**
     * Called to tell this fragment to not forget changes! If explicitly saved, a fragment
     * will never allow you to run callbacks on rollback.
     */
    public void makeSaved() {
        // FullStep calls this for steps restored from saved JSON, so cancelling an edit of such a
        // step does not roll it back.
        savedBefore = true;
    }

    /**
     * The view must contain save_btn and cancel_btn, and the casts below require the host activity
     * to be a MainActivity.
     */
    void handleButtons(View view) {
        Button saveBtn = (Button) view.findViewById(R.id.save_btn);
        Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDetails is called before navigating away, so the committed JSON reflects the
                // tabs and tuner as they are at the click; both buttons then select navigation
                // drawer item 1.
                getCommitCallbacks().onScenarioStepCommit(getDetails());
                ((MainActivity) getActivity()).onNavigationDrawerItemSelected(1);
                savedBefore = true;
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onNavigationDrawerItemSelected(1);
                // Rollback runs only for a step never saved; for example, a step loaded from JSON
                // and then cancelled keeps its details.
                if (!savedBefore) {
                    getRollbackCallbacks().onScenarioStepRollback();
                }

            }
        });
    }

    public abstract void applyDetails(JSONObject jsonObject);

    protected abstract ScenarioFragment.ScenarioCommitCallbacks getCommitCallbacks();

    protected abstract ScenarioFragment.ScenarioRollbackCallbacks getRollbackCallbacks();

    /**
     * Must return the tuner of the inflated view, because the tab listeners and getValueForTab
     * call it on every use.
     */
    protected abstract DKTunerView getTuner();

    /**
     * Builds the JSON handed to the commit callbacks when save is clicked.
     */
    protected abstract JSONObject getDetails();
}
