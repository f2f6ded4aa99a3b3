package com.valrirel.miops.fragments;

import android.app.Fragment;

/**
 * Subclasses must tolerate saveValues running more than once, since onPause and onDestroyView each
 * call it.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * When a fragment is paused or the displayed view is destroyed, it is time to persist the user's choices.  
     */
	@Override
	public void onDestroyView() {
        // Saving comes before super so the views are still available when values are read from
        // them.
        saveValues();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
        saveValues();
        super.onPause();
    }

    /**
     * Saves those values from the fragment that were not saved yet, e.g. some UI values or temporary variables.
     */
    protected abstract void saveValues();
}
