/*
 * Drives a row of TabRelativeLayout tabs. Both constructors register the same instance as click
 * listener on every tab, and each click slides an indicator view under the chosen tab, activates
 * it and deactivates the previous one. In tuner mode, the tuner's value is written back to the tab
 * being left and the tuner is reloaded from the new tab. In list mode, each click rebuilds the
 * scenario steps list from the chosen tab's steps, with swipe-to-delete, drag-and-drop reordering
 * and item clicks that open a step's fragment. mLastTab is the state carried between clicks and
 * anchors both the indicator slide and the tuner hand-off.
 */
package com.valrirel.miops.listeners;

import android.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.valrirel.miops.R;
import com.valrirel.miops.arrayadapters.ScenarioStepsListAdapter;
import com.valrirel.miops.customview.DKTunerView;
import com.valrirel.miops.customview.TabRelativeLayout;
import com.valrirel.miops.customview.scenariolistview.DragListener;
import com.valrirel.miops.customview.scenariolistview.DropListener;
import com.valrirel.miops.customview.scenariolistview.ExpandedListView;
import com.valrirel.miops.customview.scenariolistview.RemoveListener;
import com.valrirel.miops.customview.scenariolistview.SwipeDismissListViewTouchListener;
import com.valrirel.miops.fragments.scenario.BaseScenarioFragment;
import com.valrirel.miops.fragments.scenario.EmptyStep;
import com.valrirel.miops.fragments.scenario.ScenarioFragment;
import com.valrirel.miops.fragments.scenario.Step;
import com.valrirel.miops.utils.Logger;

import java.util.List;

/**
 * This is listener for make click activation/deactivation actions for TabRelativeLayout
 */
public class TabClickListener implements View.OnClickListener {

    private final View tabIndicatorView;
    /**
     * Replaced on every list-mode click and null until the first one. While it is null, the drop,
     * remove and drag listeners skip their adapter work, because instanceof is false for null.
     */
    private ScenarioStepsListAdapter adapter;

    /**
     * Tab chosen by the previous click, or null before the first click.
     */
    private TabRelativeLayout mLastTab;

    /**
     * Set by the first constructor, then looked up again from the clicked view's root in every
     * prepareSteps call.
     */
    private ExpandedListView listView;
    private LayoutInflater inflater;
    private FragmentManager fragmentManager;

    private DKTunerView tuner;

    /**
     * List mode: tuner stays null, so a click moves the indicator and rebuilds the steps list.
     */
    public TabClickListener(View tabIndicatorView, TabRelativeLayout[] tabs, ExpandedListView listView, LayoutInflater inflater, FragmentManager fragmentManager) {
        this.tabIndicatorView = tabIndicatorView;
        this.listView = listView;
        this.inflater = inflater;
        this.fragmentManager = fragmentManager;

        for (TabRelativeLayout trl : tabs) {
            trl.setOnClickListener(this);
        }
    }

    /**
     * Tuner mode: listView, inflater and fragmentManager stay null, so prepareSteps is never
     * reached.
     */
    public TabClickListener(View tabIndicatorView, TabRelativeLayout[] tabs, DKTunerView tuner) {
        this.tabIndicatorView = tabIndicatorView;
        this.tuner = tuner;

        for (TabRelativeLayout trl : tabs) {
            trl.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        TabRelativeLayout current = (TabRelativeLayout) view;

        float parentWidth = ((ViewGroup) tabIndicatorView.getParent()).getWidth();

        float currentX = current.getX();
        // Offset of the tab from where a view of the same width would sit when centered in the
        // indicator's parent. For example, parent width 900 and a tab of width 300 at x 600 give
        // 600 - 300 = 300.
        float cx = currentX - (parentWidth - current.getWidth()) / 2;

        // The slide starts from the previous tab's offset, so the indicator moves from the old tab
        // to the new one. On the first click it starts from 0.
        float oldX = mLastTab == null ? 0 : mLastTab.getX();
        float ox = mLastTab == null ? 0 : oldX - (parentWidth - mLastTab.getWidth()) / 2;
        TranslateAnimation translateAnimation = new TranslateAnimation(ox, cx, 0, 0);
        translateAnimation.setDuration(500);
        // fillAfter holds the indicator at cx, since the view itself is never moved. The next
        // click starts from this same offset, recomputed from mLastTab.
        translateAnimation.setFillAfter(true);
        tabIndicatorView.startAnimation(translateAnimation);

        if (tuner != null) {
            // The tuner value belongs to the tab being left, so it is saved into mLastTab before
            // the tuner is loaded from the new tab.
            String val = tuner.getCurrentValue();
            if (mLastTab != null) {
                mLastTab.setValue(val);
            }

            tuner.refreshFromTab(current);
        }

        if (listView != null) {
            prepareSteps(inflater, view.getRootView(), current.getList());
        }

        // Activate before deactivating the old tab; clicking the active tab again keeps it active.
        current.activate();
        if (mLastTab != null && mLastTab != current) {
            mLastTab.deactivate();
        }

        mLastTab = current;
    }

    /**
     * The anonymous listeners below are built when the object is constructed, before any adapter
     * exists, so they read the current fields through these accessors each time they are called.
     */
    private AbsListView getListView() {
        return listView;
    }

    private ListAdapter getListAdapter() {
        return adapter;
    }

    /**
     * Creates a fresh adapter over the tab's stepList on every call. The rollback callback writes
     * into stepList directly, so it edits the list that the tab handed over.
     */
    private void prepareSteps(LayoutInflater inflater, View container, final List<Step> stepList) {
        listView = (ExpandedListView) container.findViewById(R.id.list);
        adapter = new ScenarioStepsListAdapter(inflater, stepList);
        adapter.setListView(listView);
        listView.setAdapter(adapter);
        listView.setDropListener(mDropListener);
        listView.setRemoveListener(mRemoveListener);
        listView.setDragListener(mDragListener);

        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(listView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position) {
                // Empty steps cannot be swiped away.
                return !((Step) adapter.getItem(position)).isEmpty();
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                // Positions arrive highest first, so deleting one does not shift the indices of
                // those still waiting to be deleted.
                for (int position : reverseSortedPositions) {
                    adapter.deleteStepAt(position);
                }

                // The data is refreshed once, after all deletions are done.
                adapter.refreshData();
            }
        });

        listView.setOnTouchListener(touchListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Step step = (Step) adapter.getItem(position);
                BaseScenarioFragment fragment = step.getFragment();
                // Steps with no fragment ignore the click. Otherwise the fragment gets the step's
                // details and replaces whatever is shown in R.id.container.
                if (fragment != null) {
                    fragment.applyDetails(step.getDetails());
                    fragment.setRollbackCallbacks(new ScenarioFragment.ScenarioRollbackCallbacks() {
                        @Override
                        public void onScenarioStepRollback() {
                            // position is captured when the item is clicked, and that slot becomes
                            // an EmptyStep when the fragment reports a rollback.
                            stepList.set(position, new EmptyStep());
                        }
                    });
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment)
                            .commit();
                }
            }
        });

        // The swipe listener supplies the scroll listener used alongside its touch handling.
        listView.setOnScrollListener(touchListener.makeScrollListener());
    }

    /**
     * This will intercept droping item
     */
    private final DropListener mDropListener =
            new DropListener() {
                @Override
                public void onDrop(int from, int to) {
                    ListAdapter adapter = getListAdapter();
                    if (adapter instanceof ScenarioStepsListAdapter) {
                        ScenarioStepsListAdapter ad = ((ScenarioStepsListAdapter) adapter);
                        // The adapter reorders first and then refreshes, and all rows are redrawn
                        // because their positions changed.
                        ad.onDrop(from, to);
                        ad.refreshData();
                        getListView().invalidateViews();
                        Logger.debug("ON DROP");
                    }
                }
            };

    /**
     * This will intercept removing item
     */
    private final RemoveListener mRemoveListener =
            new RemoveListener() {
                @Override
                public void onRemove(int which) {
                    ListAdapter adapter = getListAdapter();
                    if (adapter instanceof ScenarioStepsListAdapter) {
                        ScenarioStepsListAdapter ad = ((ScenarioStepsListAdapter) adapter);

                        // Unlike a drop, no refreshData call follows; only the rows are redrawn.
                        ad.onRemove(which);
                        getListView().invalidateViews();

                        Logger.debug("ON REMOVE");
                    }
                }
            };

    /**
     * This will intercept moving item
     */
    private final DragListener mDragListener =
            new DragListener() {

                // Tint shown on a row while it is dragged. defaultBackgroundColor holds the color
                // to restore in onStopDrag.
                final int backgroundColor = 0xE0103010;
                int defaultBackgroundColor;

                @Override
                public void onDrag(int x, int y, ListView listView) {
                    Logger.debug("Dragging");
                }

                @Override
                public boolean onStartDrag(View itemView) {
                    if (itemView instanceof RelativeLayout) {
                        // Rows with fewer than four children count as empty cells, and returning
                        // false rejects the drag.
                        if (((RelativeLayout) itemView).getChildCount() < 4) {
                            Logger.debug("Empty cell cannot be moved!");
                            return false;
                        }

                        itemView.setVisibility(View.INVISIBLE);
                        // Saved before the row is tinted so onStopDrag can restore it. It is a
                        // single field, so it holds the value from the most recent drag.
                        defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
                        itemView.setBackgroundColor(backgroundColor);
                        Logger.debug("started dragging");
                        return true;
                    }else {
                        return false;
                    }
                }

                @Override
                public void onStopDrag(View itemView) {
                    // Undoes the hiding and tinting done in onStartDrag, then refreshes the
                    // adapter so the rows show the final order.
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setBackgroundColor(defaultBackgroundColor);
                    Logger.debug("stopped dragging");

                    ListAdapter adapter = getListAdapter();
                    if (adapter instanceof ScenarioStepsListAdapter) {
                        ((ScenarioStepsListAdapter) adapter).refreshData();
                    }
                }
            };
}
