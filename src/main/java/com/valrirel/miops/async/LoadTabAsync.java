/*
 * Runs a tab click through an AsyncTask. The background step does no work and returns null, so the
 * only effect is passing the tab to the listener's onClick afterwards.
 */
package com.valrirel.miops.async;

import android.os.AsyncTask;

import com.valrirel.miops.customview.TabRelativeLayout;
import com.valrirel.miops.listeners.TabClickListener;

public class LoadTabAsync extends AsyncTask<String, Integer, String> {

    private final TabClickListener tabClickListener;
    private final TabRelativeLayout tab;

    public LoadTabAsync(TabClickListener tabClickListener, TabRelativeLayout tab) {
        this.tabClickListener = tabClickListener;
        this.tab = tab;
    }

    @Override
    protected void onPostExecute(String result) {
        // onPostExecute runs on the main thread, so onClick may safely update views.
        tabClickListener.onClick(tab);
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(String... strings) {
        return null;
    }
}
