package com.valrirel.miops.customview.scenariolistview;

import android.view.View;
import android.widget.ListView;

/**
 * Follows a row drag in ExpandedListView.
 */
public interface DragListener {

    /**
     * Called when a drag is about to start on the row view; false cancels the drag.
     */
    boolean onStartDrag(View itemView);

    /**
     * Called for every finger move while dragging, with the list's own coordinates.
     */
    void onDrag(int x, int y, ListView listView);

    /**
     * Called with the dragged row view when the finger is lifted, before the drop or remove.
     */
    void onStopDrag(View itemView);
}
