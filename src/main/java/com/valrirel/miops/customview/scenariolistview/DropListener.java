package com.valrirel.miops.customview.scenariolistview;

/**
 * Told by ExpandedListView where a dragged row was dropped.
 */
public interface DropListener {

    /**
     * @param from adapter position of the dragged row
     * @param to   adapter position of the row under the finger when it was lifted
     */
    void onDrop(int from, int to);
}
