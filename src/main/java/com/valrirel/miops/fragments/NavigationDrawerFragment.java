/*
 * Builds the drawer menu as a ListView from the R.array.navigation_items titles and the matching
 * ICONS, leaving out rows that are switched off. fillMenu rebuilds the adapter and records in
 * mShownItems which array index each visible row came from. Clicks therefore reach
 * NavigationDrawerCallbacks with the full-array index, not the row position. The activity must
 * implement the callbacks. setUp must be called before selectItem can close the drawer or
 * isDrawerOpen can report true.
 */
package com.valrirel.miops.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrirel.miops.Constants;
import com.valrirel.miops.R;
import com.valrirel.miops.arrayadapters.MenuList;

import java.util.ArrayList;

/**
 * The drawer's menu. Items are reported by their index in R.array.navigation_items, whichever of
 * them are shown: 14 firmware update and 15 upgrade follow changeMenuItems, 17 test DEBUG_MODE.
 */
public class NavigationDrawerFragment extends Fragment {

    public static final int ITEM_FIRMWARE_UPDATE = 14;
    public static final int ITEM_UPGRADE = 15;
    public static final int ITEM_TEST = 17;

    /**
     * Indexed like the titles array, so ICONS[i] is the icon of title i. Both must keep the same
     * order, and ICONS needs an entry for every title index.
     */
    private static final int[] ICONS = {R.drawable.ic_launcher, R.drawable.ssi_cat_sensor,
            R.drawable.ssi_cat_lightning, R.drawable.ssi_cat_sound, R.drawable.ssi_cat_laser,
            R.drawable.ssi_cat_timelapse, R.drawable.ssi_cat_hdr, R.drawable.ssi_st_external,
            R.drawable.ssi_dt_rising, R.drawable.ssi_cat_delay, R.drawable.ssi_st_light,
            R.drawable.ssi_lt_active_unlocked, R.drawable.ssi_lt_active_locked, R.drawable.ssi_st_sound,
            R.drawable.exclamation, R.drawable.success, R.drawable.error, R.drawable.ic_launcher};

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    public DrawerLayout mDrawerLayout;
    public View mFragmentContainerView;
    private ListView mDrawerListView;
    private NavigationDrawerCallbacks mCallbacks;
    private final ArrayList<Integer> mShownItems = new ArrayList<>();
    private boolean mShowFirmwareUpdate, mShowUpgrade;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity doesn't implement NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the row back to its array index. With firmware update hidden and upgrade
                // shown, row 14 reports 15.
                selectItem(mShownItems.get(position));
            }
        });
        // The first fill happens here, once mDrawerListView exists.
        fillMenu();
        return mDrawerListView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied the drawer.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Must come after onCreateView, since fillMenu sets the adapter on mDrawerListView.
     */
    public void changeMenuItems(boolean showFirmwareUpdate, boolean showUpgrade) {
        mShowFirmwareUpdate = showFirmwareUpdate;
        mShowUpgrade = showUpgrade;
        fillMenu();
    }

    private void fillMenu() {
        String[] titles = getResources().getStringArray(R.array.navigation_items);
        ArrayList<String> shownTitles = new ArrayList<>();
        ArrayList<Integer> shownIcons = new ArrayList<>();
        // Cleared so a refill replaces the whole row-to-index mapping.
        mShownItems.clear();
        for (int i = 0; i < titles.length; i++) {
            // A hidden index gets no title, icon or mShownItems entry. ITEM_TEST follows
            // Constants.DEBUG_MODE, not changeMenuItems.
            if ((i == ITEM_FIRMWARE_UPDATE && !mShowFirmwareUpdate) || (i == ITEM_UPGRADE && !mShowUpgrade)
                    || (i == ITEM_TEST && !Constants.DEBUG_MODE)) {
                continue;
            }
            mShownItems.add(i);
            shownTitles.add(titles[i]);
            shownIcons.add(ICONS[i]);
        }
        mDrawerListView.setAdapter(new MenuList(getActivity(), shownTitles, shownIcons));
    }

    private void selectItem(int item) {
        if (mDrawerLayout != null) {
            // Skipped when setUp hasn't run; the callback still fires.
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        mCallbacks.onNavigationDrawerItemSelected(item);
    }
}
