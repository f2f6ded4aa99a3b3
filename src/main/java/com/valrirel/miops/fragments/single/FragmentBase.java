/*
 * Small base fragment with helpers that reach the app's main activity through its static
 * mainActivity field, show toasts through it, and log at warn or error level under the tag "TAG1".
 */
package com.valrirel.miops.fragments.single;

import android.app.Fragment;

import com.valrirel.miops.R;
import com.valrirel.miops.activities.MainActivity;

public class FragmentBase extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the static field, not getActivity(), so this works only after that field has been set.
     */
    protected MainActivity getMA() {
        return MainActivity.mainActivity;
    }

    protected void showInternetConnectionError() {
        showToast(getString(R.string.internet_connection_error));
    }

    protected void showToast(String msg) {
        getMA().showToast(msg);
    }

    protected void Log (String msg) {
        android.util.Log.w("TAG1", msg);
    }

    void Loge (String msg) {
        android.util.Log.e("TAG1", msg);
    }

    /**
     * Empty by default, for subclasses to override.
     */
    public void onBack() {

    }
}
