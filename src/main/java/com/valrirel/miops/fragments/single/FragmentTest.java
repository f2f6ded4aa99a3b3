/*
 * Offers three debug buttons, each sending one fixed command built by Constants over the hosting
 * activity's Bluetooth LE service and showing the returned string in a toast. Two buttons go
 * through the one-argument send, which writes to the service's default characteristic. The DVN
 * button passes an explicit service and characteristic UUID. The host activity must be a
 * MainActivity, because both send methods cast getActivity() to it.
 */
package com.valrirel.miops.fragments.single;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.valrirel.miops.Constants;
import com.valrirel.miops.R;
import com.valrirel.miops.activities.MainActivity;

import java.util.UUID;

public class FragmentTest extends FragmentBase {
    public static FragmentTest newInstance() {

        Bundle args = new Bundle();

        FragmentTest fragment = new FragmentTest();
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(false);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test, container, false);

        Button btnX1V = (Button) view.findViewById(R.id.btn_x1v);
        Button btnDVN = (Button) view.findViewById(R.id.btn_dvn);
        Button btnX1P = (Button) view.findViewById(R.id.btn_x1p);

        // Sends the old-protocol get-firmware command to the default characteristic.
        btnX1V.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(Constants.prepareOldSmartGetFirmware());
            }
        });

        btnDVN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This device type takes its command on a separate service, so both UUIDs are
                // passed explicitly.
                send(Constants.prepareNewSmartGetFirmware(), Constants.BLE_SERVICE_DVN, Constants.BLE_SERVICE_DVN_CHAR_WRITE);
            }
        });

        btnX1P.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(Constants.prepareOldDeviceReadBattery());
            }
        });

        return view;
    }

    private void send(byte[] data) {
        // writeCharacteristic returns a String, which is shown as is in a short toast.
        final String res = ((MainActivity) getActivity()).getBluetoothLeService().writeCharacteristic(data);
        Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT).show();
    }

    private void send(byte[] data, UUID serviceUUID, UUID characteristicUUID) {
        final String res = ((MainActivity) getActivity()).getBluetoothLeService().writeCharacteristic(data, serviceUUID, characteristicUUID);
        Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT).show();
    }
}
