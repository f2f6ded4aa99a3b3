/*
 * Screen shown while searching for Bluetooth devices. Three circle views pulse with staggered
 * alpha animations, and a troubleshooting panel shows whether Bluetooth is on and location
 * permission is granted. onCreateView registers updateStatus as MainActivity's
 * searchDevicesCallback, wires up the views and starts the animation. Tapping the central image or
 * the menu's search-again item restarts it. The shared BlteSearchAnimationListener receives the
 * first circle's animation events and is handed the container. The troubleshooting views are
 * static fields, so they always point at the views of whichever instance inflated its layout last.
 */
package com.valrirel.miops.fragments;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrirel.miops.R;
import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.animations.BlteSearchAnimationListener;
import com.valrirel.miops.utils.AndroidUtils;

public class SearchDevicesFragment extends Fragment
{
	/**
	 * Singleton shared by every instance; onCreateView gives it the container, and
	 * startSearchingAnimation attaches it to the first circle's animation.
	 */
	private static final BlteSearchAnimationListener ANIMATION_LISTENER = BlteSearchAnimationListener.getInstance();
	public static LinearLayout linearLayoutTroubleshooting;
	public static View viewTroubleshooting;

	/**
	 * Assigned only in newInstance; onCreateOptionsMenu dereferences it, so a fragment built any
	 * other way would throw there.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private View[] mCircles;

	private TextView textviewCase2View, textviewCase3View;
	private View case2View, case3View;

	/**
	 * Enables the options menu and stores the drawer fragment, both of which the menu methods
	 * below depend on.
	 */
	public static SearchDevicesFragment newInstance(final NavigationDrawerFragment navigationDrawerFragment)
	{
		final SearchDevicesFragment fragment = new SearchDevicesFragment();
		fragment.setArguments(new Bundle());
		fragment.setHasOptionsMenu(true);
		fragment.mNavigationDrawerFragment = navigationDrawerFragment;
		return fragment;
	}

	/************************************************** Activity **************************************************/

	private MainActivity getMainActivity()
	{
		return (MainActivity) getActivity();
	}

	/************************************************** respond to events **************************************************/

	private void updateStatus()
	{
		Log.e("TAG1", "updateStatus()");
		if(getMainActivity() == null){
			Log.e("TAG1", "updateStatus() getMainActivity() is null");

			return;
		}

		// Both conditions are read fresh on each call, so the panel shows the state at the moment
		// of the refresh.
		final boolean isBluetoothEnable = AndroidUtils.isBluetoothEnable(getMainActivity().getBluetoothAdapter());
		final boolean isLocationPermissionGranted = AndroidUtils.isLocationPermissionGranted(getMainActivity());

		// The text and case views are assigned only in onCreateView, so a refresh before the
		// layout exists is skipped; only this one view is checked, since all four are set
		// together.
		if(textviewCase2View == null){
			Log.e("TAG1", "updateStatus() textviewCase2View is null");


			return;
		}

		textviewCase2View.setTextColor(isBluetoothEnable ? Color.GREEN : Color.RED);
		textviewCase3View.setTextColor(isLocationPermissionGranted ? Color.GREEN : Color.RED);

		textviewCase2View.setText("Current Status: " + (isBluetoothEnable ? "OK" : "NOK (Click to change)"));
		textviewCase3View.setText("Current Status: " + (isLocationPermissionGranted ? "OK" : "NOK (Click to change)"));

		// Old listeners are cleared first so a case that has turned OK stops reacting to clicks; a
		// listener is reattached only to a case that still fails.
		case2View.setOnClickListener(null);
		case3View.setOnClickListener(null);

		if(!isBluetoothEnable){
			case2View.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getMainActivity().openBluetooth();
				}
			});
		}

		if(!isLocationPermissionGranted){
			case3View.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getMainActivity().requestLocationPermission();
				}
			});
		}

	}

	/************************************************** Die Methoden, die Android einem zum ueberschreiben mitgibt **************************************************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.frg_search_devices, container, false);

		// Lets MainActivity trigger a refresh of the troubleshooting panel through this fragment.
		getMainActivity().searchDevicesCallback = new Runnable() {
			@Override
			public void run() {
				updateStatus();
			}
		};

		viewTroubleshooting = view.findViewById(R.id.imageview_troubleshooting);
		linearLayoutTroubleshooting = (LinearLayout)view.findViewById(R.id.linearlayout_troubleshooting);
		viewTroubleshooting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles the panel; on opening, the status is refreshed first and the listener
				// removes the device avatar from the screen.
				if(linearLayoutTroubleshooting.getVisibility() == View.GONE) {

					updateStatus();

					linearLayoutTroubleshooting.setVisibility(View.VISIBLE);

					ANIMATION_LISTENER.removeDeviceAvatarOnScreen();
				}
				else {
					linearLayoutTroubleshooting.setVisibility(View.GONE);
				}
			}
		});

		textviewCase2View = (TextView)view.findViewById(R.id.texview_case2);
		textviewCase3View = (TextView)view.findViewById(R.id.texview_case3);
		case2View = view.findViewById(R.id.linearlayout_case2);
		case3View = view.findViewById(R.id.linearlayout_case3);
		// First fill of the panel, now that all four status views are set.
		updateStatus();

		mCircles = findCircleViews(view);
		startSearchingAnimation(mCircles);

		final ImageView iv = (ImageView) view.findViewById(R.id.a_central);
		iv.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				startSearchingAnimation(mCircles);
			}
		});

		ANIMATION_LISTENER.setContainer(container);
		return view;
	}


	/**
	 * The array order is used as each circle's delay multiplier in createAnimation: circle_1 gets
	 * 0, circle_2 gets 1 and circle_3 gets 2.
	 */
	private View[] findCircleViews(final View view)
	{
		return new View[]{
				view.findViewById(R.id.circle_1),
				view.findViewById(R.id.circle_2),
				view.findViewById(R.id.circle_3)};
	}

	/**
	 * Starts the pulse only when Bluetooth is on; otherwise it asks MainActivity to open Bluetooth
	 * and returns. A missing location permission is requested but does not stop the animation.
	 */
	private void startSearchingAnimation(final View[] animatedViews)
	{
		if(animatedViews.length == 0){
			return;
		}

		if(!AndroidUtils.isBluetoothEnable(getMainActivity().getBluetoothAdapter())){
			getMainActivity().openBluetooth();

			return;
		}

		if(!AndroidUtils.isLocationPermissionGranted(getActivity())){
			getMainActivity().requestLocationPermission();
		}

		// While the first circle's animation is still running, a restart is refused, so repeated
		// taps do nothing until it ends.
		Animation alphaAnimation = animatedViews[0].getAnimation();
		if(alphaAnimation != null && !alphaAnimation.hasEnded())
		{
			// there's an animation, wait for it to end
			return;
		}

		for (int i = 0; i < animatedViews.length; i++)
		{
			final View circleView = animatedViews[i];
			createAnimation(circleView, i);
		}

		// Only the first circle's animation carries the listener; createAnimation has just
		// attached a new animation to each view, so getAnimation is not null here.
		animatedViews[0].getAnimation().setAnimationListener(ANIMATION_LISTENER);
	}

	// creates an animation for the circle view with a certain delay -> circle repetition delay
	private static void createAnimation(final View circle, final int circleRepetition)
	{
		Resources res = circle.getResources();

		// Circle i starts i delay units late and runs for duration minus that delay, so every
		// circle ends its first cycle together. For example, with a delay of 300 and a duration of
		// 1200, circle 2 starts at 600 ms and lasts 600 ms. Duration must exceed twice the delay
		// to keep that length positive.
		final int delay = circleRepetition * res.getInteger(R.integer.search_animation_delay);
		final int duration = res.getInteger(R.integer.search_animation_duration);
		final int repeat = res.getInteger(R.integer.search_animation_repeat);

		// Fades each circle from fully transparent to fully opaque.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0F, 1F);
		alphaAnimation.setDuration(duration - delay);
		alphaAnimation.setRepeatCount(repeat);
		alphaAnimation.setRepeatMode(Animation.INFINITE);
		alphaAnimation.setStartOffset(delay);


		circle.startAnimation(alphaAnimation);
	}

	/************************************************** menu **************************************************/

	@Override public void onCreateOptionsMenu(Menu m, MenuInflater mi)
	{
		// The search menu is added only while the navigation drawer is closed.
		if (!mNavigationDrawerFragment.isDrawerOpen())
		{
			mi.inflate(R.menu.search_devices, m);
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Runs the same checks and restart guard as tapping the central image.
		if (id == R.id.mi_search_again)
		{
			startSearchingAnimation(mCircles);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
