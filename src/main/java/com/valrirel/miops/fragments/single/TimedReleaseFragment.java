/*
 * Provides a timed-release screen: a single time value edited on a tuner in Time mode and sent to
 * the device over Bluetooth LE. The value lives in the static timevalue, which is updated from the
 * tuner on start, pause and view destruction, and which is saved to or restored from a private
 * preferences file by the static methods. Start sends a five-byte command holding the value; stop
 * sends a fixed two-byte command. Both show the string returned by writeCharacteristic as a Toast.
 */
package com.valrirel.miops.fragments.single;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.valrirel.miops.R;
import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.customview.DKTunerView;
import com.valrirel.miops.utils.Logger;
import com.valrirel.miops.utils.ValueTransformUtil;

public class TimedReleaseFragment extends Fragment {

    /**
     * Static, so it outlives the fragment and is shared with the static preference methods; it
     * must hold an integer string for getDataForSend.
     */
    private static String timevalue = "0";

    private DKTunerView tuner;


    public static TimedReleaseFragment newInstance() {
        TimedReleaseFragment fragment = new TimedReleaseFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    public TimedReleaseFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_single_timedrelease, container, false);

        tuner = (DKTunerView) view.findViewById(R.id.tuner);


        float unit = getResources().getDimension(R.dimen.center_slider_unit_textsize_time);
        float description = getResources().getDimension(R.dimen.center_slider_description_textsize_time);
        float values = getResources().getDimension(R.dimen.center_slider_value_textsize_time);

        // Text sizes are set before refresh, so the first draw already uses the time-specific
        // dimensions.
        tuner.setUnitTextSize(unit);
        tuner.setDescTextSize(description);
        tuner.setValueTextSize(values);


        // The tuner is limited to 0 through 3599 and starts at the last saved timevalue, for
        // example "0" on a fresh start.
        tuner.refresh(0, 3599, "", DKTunerView.TunerMode.Time, timevalue, "mins:secs", "");

        handleButtons(view);
        return view;
    }


    private void handleButtons(View parent) {
        Button start = (Button) parent.findViewById(R.id.start_btn);
        Button stop = (Button) parent.findViewById(R.id.stop_btn);

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading the tuner first makes the payload match what is on screen, not the value
                // saved at the last pause.
                saveValues();
                byte data[] = getDataForSend();
                Logger.debug(data);
                // The hosting activity must be a MainActivity, or this cast throws
                // ClassCastException.
                String returnMsg = ((MainActivity) getActivity()).getBluetoothLeService().writeCharacteristic(data);
                Toast.makeText(getActivity(), returnMsg, Toast.LENGTH_SHORT).show();
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop sends a fixed command and leaves timevalue unchanged.
                byte data[] = {88, 0};
                String returnMsg = ((MainActivity) getActivity()).getBluetoothLeService().writeCharacteristic(data);
                Toast.makeText(getActivity(), returnMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private byte[] getDataForSend() {
        // parseInt throws NumberFormatException if the tuner gave a value that is not an integer
        // string.
        ValueTransformUtil.Base255 base255 = ValueTransformUtil.toBase255(Integer.parseInt(timevalue));

        // Five bytes: three constant bytes, then the time value as primo and secundo.
        return new byte[]{88, 3, 84, base255.primo, base255.secundo};
    }


    @Override
    public void onDestroyView() {
        // onPause has already saved by the time this runs; saving again takes the tuner's value at
        // teardown.
        saveValues();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        saveValues();
        super.onPause();
    }

    private void saveValues() {
        timevalue = tuner.getCurrentValue();
    }


    // Static method to write values into preferences
    public static void saveToPreferences(MainActivity mainActivity) {
        Logger.debug("Writing to preferences!");

        SharedPreferences.Editor editor = mainActivity.getSharedPreferences(mainActivity.getString(R.string.timed_pref), Context.MODE_PRIVATE).edit();

        editor.putString(mainActivity.getString(R.string.pref_timevalue), timevalue);

        editor.apply();
    }

    // Static method to read values from preferences
    public static void readFromPreferences(MainActivity mainActivity) {
        Logger.debug("Reading from preferences!");

        SharedPreferences sp = mainActivity.getSharedPreferences(mainActivity.getString(R.string.timed_pref), Context.MODE_PRIVATE);

        // A missing key gives "0", the same as the field initializer.
        timevalue = sp.getString(mainActivity.getString(R.string.pref_timevalue), "0");

    }


}
