/*
 * Base for single-mode fragments that drive a shared tuner from a set of tabs and send the result
 * over Bluetooth LE. Five tab listeners differ only in which dimension resources they load. Each
 * one sets the tuner's three text sizes and then refreshes the tuner from the activated tab.
 * getValueForTab prefers the tuner's live value for the active tab. handleButtons wires start to
 * call saveValues, then send getDataForSend through the activity's BluetoothLeService, and wires
 * stop to send a fixed two-byte frame.
 */
package com.valrirel.miops.fragments.single;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.valrirel.miops.R;
import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.customview.DKTunerView;
import com.valrirel.miops.customview.TabRelativeLayout;
import com.valrirel.miops.fragments.BaseFragment;
import com.valrirel.miops.listeners.TabActivityListener;
import com.valrirel.miops.services.BluetoothLeService;
import com.valrirel.miops.utils.Logger;

public abstract class BaseSingleFragment extends BaseFragment {
	// Custom tab click listeners to handle the state of tuner
	final TabActivityListener baseTabActivityListener = new TabActivityListener() {
		@Override
		public void onActivate(TabRelativeLayout tab) {
			Resources res = getResources();

			float uSize = res.getDimension(R.dimen.center_slider_unit_textsize);
			float dSize = res.getDimension(R.dimen.center_slider_description_textsize);
			float vSize = res.getDimension(R.dimen.center_slider_value_textsize);

			getTuner().setUnitTextSize(uSize);
			getTuner().setDescTextSize(dSize);
			getTuner().setValueTextSize(vSize);

			getTuner().refreshFromTab(tab);
		}
	};

	final TabActivityListener descTabActivityListener = new TabActivityListener() {
		@Override
		public void onActivate(TabRelativeLayout tab) {
			Resources res = getResources();

			float uSize = res.getDimension(R.dimen.center_slider_unit_textsize_desc);
			float dSize = res.getDimension(R.dimen.center_slider_description_textsize_desc);
			float vSize = res.getDimension(R.dimen.center_slider_value_textsize_desc);

			getTuner().setUnitTextSize(uSize);
			getTuner().setDescTextSize(dSize);
			getTuner().setValueTextSize(vSize);

			getTuner().refreshFromTab(tab);
		}
	};

	final TabActivityListener switchTabActivityListener = new TabActivityListener() {
		@Override
		public void onActivate(TabRelativeLayout tab) {
			Resources res = getResources();

			float uSize = res.getDimension(R.dimen.center_slider_unit_textsize_switch);
			float dSize = res.getDimension(R.dimen.center_slider_description_textsize_switch);
			float vSize = res.getDimension(R.dimen.center_slider_value_textsize_switch);

			getTuner().setUnitTextSize(uSize);
			getTuner().setDescTextSize(dSize);
			getTuner().setValueTextSize(vSize);

			getTuner().refreshFromTab(tab);
		}
	};

	final TabActivityListener timeTabActivityListener = new TabActivityListener() {
		@Override
		public void onActivate(TabRelativeLayout tab) {
			Resources res = getResources();

			float uSize = res.getDimension(R.dimen.center_slider_unit_textsize_time);
			float dSize = res.getDimension(R.dimen.center_slider_description_textsize_time);
			float vSize = res.getDimension(R.dimen.center_slider_value_textsize_time);

			getTuner().setUnitTextSize(uSize);
			getTuner().setDescTextSize(dSize);
			getTuner().setValueTextSize(vSize);

			getTuner().refreshFromTab(tab);
		}
	};

	/**
	 * Reuses the unit size from the time dimensions, and uses its own description and value sizes.
	 */
	final TabActivityListener timeMillisTabActivityListener = new TabActivityListener() {
		@Override
		public void onActivate(TabRelativeLayout tab) {
			Resources res = getResources();

			float uSize = res.getDimension(R.dimen.center_slider_unit_textsize_time);
			float dSize = res.getDimension(R.dimen.center_slider_description_textsize_timemillis);
			float vSize = res.getDimension(R.dimen.center_slider_value_textsize_timemillis);

			getTuner().setUnitTextSize(uSize);
			getTuner().setDescTextSize(dSize);
			getTuner().setValueTextSize(vSize);

			getTuner().refreshFromTab(tab);
		}
	};

	/**
	 * The active tab's stored value may not yet reflect tuner edits, so the tuner is read for that
	 * tab.
	 */
	Object getValueForTab(TabRelativeLayout tab) {
		return (tab.isActive())
				? getTuner().getCurrentValue()
				: tab.getValue();
	}

	protected abstract byte[] getDataForSend();

	/*
	 Many fragments needs from this Tuner to get current value and take main view to work with.
	 This abstract method guarantees that our fragments will have it.
	*/
	protected abstract DKTunerView getTuner();

	/**
	 * The layout passed in must contain start_btn and stop_btn, and the host activity must be a
	 * MainActivity, because of the cast in each handler.
	 */
	void handleButtons(View v) {
		// Setup start button
		Button startButton = (Button) v.findViewById(R.id.start_btn);
		Button stopButton = (Button) v.findViewById(R.id.stop_btn);

		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs before getDataForSend so that subclasses which build the frame from saved
				// fields send the values now on screen.
				saveValues();

				BluetoothLeService service = ((MainActivity) getActivity()).getBluetoothLeService();
				byte[] data = getDataForSend();
				Logger.debug(data);
				// Whatever string writeCharacteristic returns is shown as a short toast.
				String result = service.writeCharacteristic(data) ;
				Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();

			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BluetoothLeService service = ((MainActivity) getActivity()).getBluetoothLeService();
				// A fixed frame, sent whatever the tab values are.
				byte[] data = {88, 0};
				String result = service.writeCharacteristic(data) ;
				Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
