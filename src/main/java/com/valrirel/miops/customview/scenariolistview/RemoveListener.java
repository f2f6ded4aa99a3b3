package com.valrirel.miops.customview.scenariolistview;

/**
 * Told by ExpandedListView that a dragged row was dragged off to the side.
 */
public interface RemoveListener {

    /**
     * @param which adapter position of the dragged row
     */
    void onRemove(int which);
}
