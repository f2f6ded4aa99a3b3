/*
 * Checks whether newer device firmware exists and, if so, finds the device in its upgrade mode and
 * hands it to FragmentFirmwareUpdate. There are two entry paths. With
 * autoStartSearchingUpgradeDevice set, onCreateView fetches the server version and goes straight
 * to scanning, without comparing versions. Otherwise the update button writes a firmware query to
 * the connected device, and checkCharacteristicChanged parses the reply, fetches the server
 * version, compares the two and asks the user. On either path, the scan callback stops scanning at
 * the first device with the upgrade name and passes it along with the stored server response. The
 * dialog and dataFU fields are shared across these asynchronous steps.
 */
package com.valrirel.miops.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.valrirel.miops.Constants;
import com.valrirel.miops.R;
import com.valrirel.miops.api.Api;
import com.valrirel.miops.api.DataFU;
import com.valrirel.miops.fragments.single.FragmentBase;
import com.valrirel.miops.fragments.single.FragmentFirmwareUpdate;
import com.valrirel.miops.utils.AndroidUtils;
import com.valrirel.miops.utils.MyException;
import com.valrirel.miops.utils.UtilsNumber;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentSearchDFU extends FragmentBase {

	private Button btnUpdate;
	
	private LinearLayout llSearch;
	
	private Dialog dialog;
	
	/**
	 * Must be set before onCreateView runs. When true, the version read from the device is skipped
	 * and the server check starts at once.
	 */
	public boolean autoStartSearchingUpgradeDevice = false;
	
	/**
	 * Copied into dataFU on the auto path and may still be null there. checkCharacteristicChanged
	 * uses its own local value instead of this field.
	 */
	public Integer currentFirmwareVersion = null;
	
	/**
	 * Filled by the server response and later given to FragmentFirmwareUpdate by the scan
	 * callback.
	 */
	private DataFU dataFU;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search_dfu, container, false);
		
		btnUpdate = (Button) v.findViewById(R.id.btn_update);
		

		llSearch = (LinearLayout) v.findViewById(R.id.ll_search);
		
		
		btnUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Hidden so the query cannot be sent twice. Most failure paths in
            	// checkCharacteristicChanged show it again.
            	btnUpdate.setVisibility(View.GONE);
            	
				startOperation();
            }
        });
		
		
		// Registers this fragment with the activity. onDestroy clears the reference.
		getMA().fragmentSearchDFU = this;
		
		// automatically start performing check for new firmware version
		if (autoStartSearchingUpgradeDevice) {
			btnUpdate.setVisibility(View.GONE);
			
			// The dialog is created before the request because both callbacks dismiss it without a
			// null check.
			dialog = AndroidUtils.showAlertDialog(getMA(), null, getString(R.string.please_wait), null, null, null, null, false);
		
			downloadLink();
		}
		
		return v;
	}


	private void downloadLink() {
		
		Call<DataFU> call = Api.getTheServiceInstance().checkSmartFirmwareVersion("checkSmartFirmwareVersion");
		call.enqueue(new Callback<DataFU>() {

			@Override
			public void onResponse(Call<DataFU> call, final Response<DataFU> response) {
				getMA().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// The fragment may have been detached while the request was pending, so
						// views and getString are not touched then.
						if (!isAdded()){
							return;
						}
						
						dialog.dismiss();
						
						// On the auto path, every failure returns to the search screen instead of
						// showing the button again.
						if (!response.isSuccessful()) {

							getMA().showToast(getString(R.string.error_occurred_reading_new_version));
							
							getMA().goToSearchScreen();
							
							return;
						}

						dataFU = response.body();
						
						if(dataFU == null){
							dialog.dismiss();
							
							getMA().showInternetConnectionError();
							
							getMA().goToSearchScreen();
							
							return;
						}
						
						dataFU.setCurrentVersion(currentFirmwareVersion);
						
						log(dataFU.toString());

						// getNewVersion is an Integer, so it is checked for null before being
						// unboxed below.
						if(dataFU.getNewVersion() == null){
							getMA().showToast(getString(R.string.error_occurred_reading_new_version));
							
							getMA().goToSearchScreen();
							
							return;
						}
						
						int serverFirmwareVersion = dataFU.getNewVersion();
						
						log("\nserverFirmwareVersion: " + serverFirmwareVersion);

						// Disconnects before scanning for the upgrade device. This path does not
						// compare versions.
						getMA().disconnect();
						
						llSearch.setVisibility(View.VISIBLE);
						
						// start searching for upgrade device
						getMA().scanLeDevice(true, leScanCallback);
						
					}
				});

			}


			@Override
			public void onFailure(Call<DataFU> call, final Throwable t) {
				getMA().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (!isAdded()){
							return;
						}
						
						dialog.dismiss();
						
						t.printStackTrace();
						
						getMA().showInternetConnectionError();
						
						getMA().goToSearchScreen();
					}
				});
			}
		});
	}

	
	// ask the connected device for its current firmware version
	private void startOperation() {
		log("startOperation()");
		
		// checkCharacteristicChanged dismisses this dialog once the device reply is handled.
		dialog = AndroidUtils.showAlertDialog(getMA(), null, "Reading device firmware version...", null, null, null, null, false);
		
    	getMA().mBluetoothLeService.writeCharacteristic(Constants.prepareNewSmartGetFirmware(), Constants.BLE_SERVICE_DVN, Constants.BLE_SERVICE_DVN_CHAR_WRITE);
	}
	
	@Override
	public void onDestroy() {
		
		getMA().fragmentSearchDFU = null;
		
		// Stops the scan so the callback cannot open the update screen after this fragment is
		// gone.
		getMA().scanLeDevice(false, leScanCallback);
		
		super.onDestroy();
	}
	

	public static FragmentSearchDFU newInstance() {

		FragmentSearchDFU s = new FragmentSearchDFU();

		s.setHasOptionsMenu(false);

		return s;
	}

	/**
	 * Validates the device reply, extracts the current version, then fetches the server version
	 * and decides between an up-to-date notice and an update prompt. Input problems raise
	 * MyException, which the catch below turns into a toast and shows the button again.
	 */
	public void checkCharacteristicChanged(byte[] dataFirmwareRaw) {
		log("checkCharacteristicChanged()");
		
		try {

			if (dataFirmwareRaw == null || dataFirmwareRaw.length <= 0) {
				throw new MyException("firmware data is null!", getString(R.string.error_occurred_reading_firmware));
			}

			// Bytes become a hex string, and the hex string becomes characters. For example, a
			// reply reading "DVN5" leaves "5" after the marker is removed, and '5' goes to
			// charToInt. If nothing follows the marker, charAt(0) throws
			// StringIndexOutOfBoundsException, which is not a MyException.
			final String hexStr = UtilsNumber.byteArrToHexString(dataFirmwareRaw);

			String hexToChar = UtilsNumber.hexToChar(hexStr);

			if (!hexToChar.contains("DVN")) {
				throw new MyException("charString is not contain DVN charString: " + hexToChar, getString(R.string.error_occurred_reading_firmware));
			}

			// This final local shadows the field of the same name, so the field is not updated
			// here.
			final int currentFirmwareVersion = UtilsNumber.charToInt(hexToChar.replace("DVN", "").charAt(0));
			
			final String currentFirmwareVersionText = AndroidUtils.versionToVersionName(currentFirmwareVersion);

			log("DVN hexString: " + hexStr + ", charString: " + hexToChar + ", currentFirmwareVersion: " + currentFirmwareVersion + ", currentFirmwareVersionText: " + currentFirmwareVersionText);
			
			Call<DataFU> call = Api.getTheServiceInstance().checkSmartFirmwareVersion("checkSmartFirmwareVersion");
			call.enqueue(new Callback<DataFU>() {

				@Override
				public void onResponse(Call<DataFU> call, final Response<DataFU> response) {
					getMA().runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (!isAdded()){
								return;
							}
							
							dialog.dismiss();
							
							if (!response.isSuccessful()) {

								getMA().showToast(getString(R.string.error_occurred_reading_new_version));

								return;
							}

							dataFU = response.body();
							
							// A null body is treated as a connection problem, and the button is
							// offered again.
							if(dataFU == null){
								getMA().showInternetConnectionError();
								
								btnUpdate.setVisibility(View.VISIBLE);
								
								return;
							}
							
							log(dataFU.toString());
							
							dataFU.setCurrentVersion(currentFirmwareVersion);

							if(dataFU.getNewVersion() == null){
								getMA().showToast(getString(R.string.error_occurred_reading_new_version));

								return;
							}
							
							int serverFirmwareVersion = dataFU.getNewVersion();
							
							log("\nserverFirmwareVersion: " + serverFirmwareVersion);

							final String serverVersionText = AndroidUtils.versionToVersionName(serverFirmwareVersion);
							
							// Equal versions count as up to date. For example, current 5 and
							// server 5 gives the up-to-date notice, while server 6 gives the
							// update prompt.
							if(serverFirmwareVersion <= currentFirmwareVersion){
								AndroidUtils.showAlertDialog(getMA(), getString(R.string.firmware_update), 
										getString(R.string.firmware_is_up_to_date, currentFirmwareVersionText, ""+serverVersionText), 
										getString(R.string.ok), null, 
										new Runnable() {
											@Override
											public void run() {
												btnUpdate.setVisibility(View.VISIBLE);
											}
										}, null, false);
								
								return;
							}
							
							// Update disconnects and starts the scan for the upgrade device.
							// Cancel only shows the button again.
							AndroidUtils.showAlertDialog(getMA(), getString(R.string.firmware_update), 
									getString(R.string.firmware_update_is_available, currentFirmwareVersionText, ""+serverVersionText), 
									getString(R.string.update), getString(R.string.cancel), 
									new Runnable() {
								@Override
								public void run() {
									if (!isAdded()){
										return;
									}
									
									getMA().disconnect();
									
									llSearch.setVisibility(View.VISIBLE);
									
									// start searching for upgrade device
									getMA().scanLeDevice(true, leScanCallback);
								}
							}, 
							new Runnable() {
								@Override
								public void run() {
									btnUpdate.setVisibility(View.VISIBLE);
								}
							}, false);
						}
					});

				}

				
				@Override
				public void onFailure(Call<DataFU> call, final Throwable t) {
					getMA().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!isAdded()){
								return;
							}
							
							// The dialog is null-checked here, unlike in onResponse.
							if(dialog != null) {
								dialog.dismiss();
							}
							
							t.printStackTrace();
							
							getMA().showInternetConnectionError();
							
							btnUpdate.setVisibility(View.VISIBLE);
						}
					});
				}
			});
			

			
			
		} catch (final MyException myException) {
			// The exception is reported to Crashlytics before the UI is updated.
			Crashlytics.logException(myException);

			getMA().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isAdded()){
						return;
					}
					
					if(dialog != null) {
						dialog.dismiss();
					}
					
					loge(myException.getMessage());

					getMA().showToast(myException.getDescription());
					
					btnUpdate.setVisibility(View.VISIBLE);
				}
			});
		}

	}
	

	/**
	 * Scan results are matched by advertised name only, and the first match wins.
	 */
	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			
			if (!isAdded()){ 
				return;
			}
			
			
			System.out.println("GGG: " + device.getName());
			
			
			// Devices that advertise no name are skipped, which also keeps equals below from
			// failing on null.
			if(device.getName() == null){
				return;
			}
			
			if (device.getName().equals(Constants.MIOPS_SMART_UPGRADE_NAME)) {
				
				// Scanning stops before the fragment switch so that later results cannot open a
				// second update screen.
				getMA().scanLeDevice(false, leScanCallback);
				
				System.out.println("found! name: " + device.getName());
				
				FragmentFirmwareUpdate f = FragmentFirmwareUpdate.newInstance();
				f.setDataFU(dataFU);
				f.setBluetoothDevice(device);
				
				getMA().changeFragment(FragmentFirmwareUpdate.class, f);
				
			}
		}
	};

	
	private void log(String log) {
		android.util.Log.w("MainActivity", log);
	}

	private void loge(String log) {
		android.util.Log.e("MainActivity", log);
	}
	
}
