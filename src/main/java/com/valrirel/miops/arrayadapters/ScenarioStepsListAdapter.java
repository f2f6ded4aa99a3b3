/*
 * Backs a list view of scenario steps held in a list that the caller owns and that is edited in
 * place without changing its length. A filled step shows its icon, name, summary and approval
 * tick. The first empty slot shows an add row with a category catalogue, and any later empty slot
 * shows a blank row. Choosing a category replaces that empty slot with a FullStep. Every edit
 * (add, delete, drop) then refreshes the view, clears all approvals and recomputes which step is
 * last. setListView must be called before a category is chosen, because the click handlers report
 * the choice through listView.performItemClick.
 */
package com.valrirel.miops.arrayadapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrirel.miops.R;
import com.valrirel.miops.fragments.scenario.EmptyStep;
import com.valrirel.miops.fragments.scenario.FullStep;
import com.valrirel.miops.fragments.scenario.Step;

import java.util.Collections;
import java.util.List;

public class ScenarioStepsListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Step> stepList;

    /**
     * Stays null until setListView is called; it is used only to fire an item click after a
     * category is chosen.
     */
    private ListView listView;



    public ScenarioStepsListAdapter(LayoutInflater layoutInflater, List<Step> stepList) {
        inflater = layoutInflater;
        this.stepList = stepList;
    }

    /**
     * Redraws the list after its steps have changed.
     */
    public void refreshData(){
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return stepList.size();
    }

    @Override
    public Object getItem(int i) {
        return stepList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Item ids are positions, so a step's id changes when it moves.
        return i;
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {

        Step step = stepList.get(position);
        View row;

        // convertView is never reused; every call inflates a new row, so no row keeps listeners or
        // visibility from another step.
        if (!step.isEmpty()) { // Step with detail

            row = inflater.inflate(R.layout.frg_scenario_step, null);

            ImageView img = (ImageView) row.findViewById(R.id.img);
            TextView title = (TextView) row.findViewById(R.id.title);
            TextView info = (TextView) row.findViewById(R.id.summary);
            ImageView tick = (ImageView) row.findViewById(R.id.tick);

            img.setImageResource(step.getImgResource());
            title.setText(step.getName());
            // The summary comes from getUFDetails, called with the step's own name.
            info.setText(step.getUFDetails(step.getName()));
            if (step.isApproved()) {
                tick.setVisibility(View.VISIBLE);
                // The checkmark of the last step is faded out
                if (step.isLast()) {

                    Animation anim = AnimationUtils.loadAnimation(tick.getContext(), R.anim.fade_out);
                    anim.setFillAfter(true); // Needed to keep the result of the animation
                    tick.startAnimation(anim);

                }

            }
        }

        else { // Step with add button

            // Only the first empty position shows the add button, however often or in whatever
            // order the list asks for its rows.
            boolean addBtnPut = false;
            // For steps [Full, Empty, Empty], position 1 finds no empty step before it and gets
            // the add row, while position 2 finds index 1 empty and gets a blank row.
            for (int i = 0; i < position; i++) {
                addBtnPut |= stepList.get(i).isEmpty();
            }
            if(addBtnPut) {

                row = inflater.inflate(R.layout.frg_scenario_step_empty, null);

            } else {
                // Only the first empty step gets the add button

                final View addRow = inflater.inflate(R.layout.frg_scenario_step_add, null);

                final View showCatalogView = addRow.findViewById(R.id.show_catalog);
                final View scenarioCatalogView = addRow.findViewById(R.id.scenario_catalog);

                ImageView img = (ImageView) addRow.findViewById(R.id.img);
                ImageView cancel = (ImageView) addRow.findViewById(R.id.cancel);

                View.OnClickListener onClickListener;

                ImageView sensor = (ImageView) addRow.findViewById(R.id.sensor);
                ImageView timelapse = (ImageView) addRow.findViewById(R.id.timelapse);
                ImageView delay = (ImageView) addRow.findViewById(R.id.delay);
                ImageView hdr = (ImageView) addRow.findViewById(R.id.hdr);
                ImageView laser = (ImageView) addRow.findViewById(R.id.laser);
                ImageView lightning = (ImageView) addRow.findViewById(R.id.lightning);
                ImageView sound = (ImageView) addRow.findViewById(R.id.sound);

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCatalogView.setVisibility(View.INVISIBLE);
                        scenarioCatalogView.setVisibility(View.VISIBLE);
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCatalogView.setVisibility(View.VISIBLE);
                        scenarioCatalogView.setVisibility(View.INVISIBLE);

                    }
                });

                // Each category listener follows the same pattern. It replaces the empty step at
                // this position with a FullStep of that category's name and icon, keeping the
                // replaced step's details. It then hides the catalogue again and tells the list
                // view about an item click at this position, after the new step is already in the
                // list.
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        addNewStep(position, new FullStep("Sensor", R.drawable.ssi_cat_sensor, stepList.get(position).getDetails()) );
                        showCatalogView.setVisibility(View.VISIBLE);
                        scenarioCatalogView.setVisibility(View.INVISIBLE);
                        listView.performItemClick(addRow, position, addRow.getId());

                    }
                };
                sensor.setOnClickListener(onClickListener);

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        addNewStep(position, new FullStep("Timelapse", R.drawable.ssi_cat_timelapse, stepList.get(position).getDetails()) );
                        showCatalogView.setVisibility(View.VISIBLE);
                        scenarioCatalogView.setVisibility(View.INVISIBLE);
                        listView.performItemClick(addRow, position, addRow.getId());

                    }

                };
                timelapse.setOnClickListener(onClickListener);

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        addNewStep(position, new FullStep("Delay", R.drawable.ssi_cat_delay, stepList.get(position).getDetails()));
                        showCatalogView.setVisibility(View.VISIBLE);
                        scenarioCatalogView.setVisibility(View.INVISIBLE);
                        listView.performItemClick(addRow, position, addRow.getId());

                    }
                };
                delay.setOnClickListener(onClickListener);

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        addNewStep(position, new FullStep("HDR", R.drawable.ssi_cat_hdr, stepList.get(position).getDetails()) );
                        showCatalogView.setVisibility(View.VISIBLE);
                        scenarioCatalogView.setVisibility(View.INVISIBLE);
                        listView.performItemClick(addRow, position, addRow.getId());

                    }
                };
                hdr.setOnClickListener(onClickListener);

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        addNewStep(position, new FullStep("Laser", R.drawable.ssi_cat_laser, stepList.get(position).getDetails()) );
                        showCatalogView.setVisibility(View.VISIBLE);
                        scenarioCatalogView.setVisibility(View.INVISIBLE);
                        listView.performItemClick(addRow, position, addRow.getId());

                    }
                };
                laser.setOnClickListener(onClickListener);

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        addNewStep(position, new FullStep("Lightning", R.drawable.ssi_cat_lightning, stepList.get(position).getDetails()) );
                        showCatalogView.setVisibility(View.VISIBLE);
                        scenarioCatalogView.setVisibility(View.INVISIBLE);
                        listView.performItemClick(addRow, position, addRow.getId());

                    }
                };
                lightning.setOnClickListener(onClickListener);

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        addNewStep(position, new FullStep("Sound", R.drawable.ssi_cat_sound, stepList.get(position).getDetails()) );
                        showCatalogView.setVisibility(View.VISIBLE);
                        scenarioCatalogView.setVisibility(View.INVISIBLE);
                        listView.performItemClick(addRow, position, addRow.getId());

                    }
                };
                sound.setOnClickListener(onClickListener);

                row = addRow;

            }
        }

		// For example, a parent 510 px tall gives (510 - 10) / 5 = 100 px per row; Math.ceil
		// rounds any fraction up.
		double itemHeight = (parent.getHeight() - 10.0) / 5.0; // Five rows fill the list
		row.setMinimumHeight((int) Math.ceil(itemHeight)); // In px
		return row;
    }

    /**
     * set replaces the slot rather than inserting, so the list keeps its length.
     */
    private void addNewStep(int position, Step newStep) {
	        stepList.set(position, newStep);
		refreshData();

		unApproveAll(stepList);
		assignLastStep(stepList);
	    }

    /**
     * After the loop, the last non-empty step is marked last, also when it is the only one, at
     * index 0.
     */
    public static void assignLastStep(List<Step> stepList) {

        // Index 0 is marked first, even when it is empty, and each later non-empty step takes the
        // mark from the step just before it. For example, [A, B, Empty, Empty, Empty] ends with
        // only B marked. The list must hold at least one entry, or get(0) throws.
        stepList.get(0).makeLast(true);
        for (int i = 1; i < stepList.size(); i++) {

            if (!stepList.get(i).isEmpty()) { // Not last if no steps further on
                stepList.get(i - 1).makeLast(false);
                stepList.get(i).makeLast(true);
            }
        }
    }

    /**
     * Callers run this after every edit, so each step must be approved again before its tick
     * shows.
     */
    private void unApproveAll(List<Step> stepList) {
        for (Step step : stepList)
            step.unapprove();
    }

    /**
     * Shifts the later entries left and puts a new EmptyStep in the last slot. For example,
     * deleting index 1 from [A, B, C, Empty, Empty] gives [A, C, Empty, Empty, Empty].
     */
    public void deleteStepAt(int position) {
	        // Shift all entries beyond target position leftward
	        for (int i = position; i < stepList.size() - 1; i++)
	            stepList.set(i, stepList.get(i + 1));

	        stepList.set(stepList.size() - 1, new EmptyStep());
	        refreshData();

	        unApproveAll(stepList);
	        assignLastStep(stepList);
	    }

	/**
	 * Like deleteStepAt: the lists keep their five entries.
	 */
	public void onRemove(int which) {
        Step stepToRemove = stepList.get(which);
        if (stepToRemove.isEmpty()) {
            // The view is empty. Don't need to remove.
            return;
        }
        if (which < 0 || which > stepList.size()) return;

        deleteStepAt(which);
    }

	/**
	 * Only moves between two real steps; the steps between shift by one, as a remove and add
	 * would do, without resizing the fixed-size list.
	 */
	public void onDrop(int from, int to) {
	        boolean fromEmpty = stepList.get(from).isEmpty();
	        boolean toEmpty = stepList.get(to).isEmpty();
	        if (fromEmpty || toEmpty) return;

	        // For example, on [A, B, C, D, E], from 1 to 3 rotates [B, C, D] by -1 and gives [A,
	        // C, D, B, E]; from 3 to 1 rotates by 1 and gives [A, D, B, C, E].
	        Collections.rotate(stepList.subList(Math.min(from, to), Math.max(from, to) + 1), from < to ? -1 : 1);

	        refreshData();

	        unApproveAll(stepList);
	        assignLastStep(stepList);
    }

    /**
     * Must be called before any category is chosen, because the click handlers call
     * performItemClick on this view.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public ListView getListView() {
        return this.listView;
    }
}
