package com.valrirel.miops.listeners;

import com.valrirel.miops.customview.TabRelativeLayout;

/**
 * This is listener for making activation actions for TabRelativeLayout
 */
public interface TabActivityListener {

    /**
     * Called to activate the given tab instance.
     */
    void onActivate(TabRelativeLayout instance);

}
