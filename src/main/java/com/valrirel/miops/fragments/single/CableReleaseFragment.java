/*
 * Gives a single shot button that writes a byte array through the host MainActivity's Bluetooth LE
 * service when pressed down, and shows the returned string as a toast.
 */
package com.valrirel.miops.fragments.single;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.valrirel.miops.R;
import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.services.BluetoothLeService;

public class CableReleaseFragment extends Fragment {
	public static CableReleaseFragment newInstance() {
		CableReleaseFragment fragment = new CableReleaseFragment();
		Bundle args = new Bundle();

		fragment.setArguments(args);
		fragment.setHasOptionsMenu(true);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frg_single_cablerelease, container, false);

		Button shotButton = (Button) v.findViewById(R.id.tuner_btn);

		shotButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts on ACTION_DOWN only, so the write happens when the finger touches the
				// button, not on release.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					BluetoothLeService service = ((MainActivity) getActivity()).getBluetoothLeService();
					byte[] data = {};
					String result = service.writeCharacteristic(data) ;
					Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
				}


				// Returning false leaves the event unconsumed, so the button's normal press and
				// click handling still runs.
				return false;
			}
		});

		return v;
	}
}
