/*
 * Gathers app-wide constants: server and web addresses, device names, a battery polling interval,
 * Bluetooth LE service, characteristic and descriptor UUIDs, and builders for the raw command
 * bytes written to the device. The UUIDs are grouped by service. A write or a subscription must
 * pass a characteristic UUID together with its own service UUID, as FragmentSearchDFU does with
 * the BLE_SERVICE_DVN pair.
 */
package com.valrirel.miops;

import java.util.UUID;

public class Constants {

	public static final boolean DEBUG_MODE = false;
	
	
	
	
	//  URL's
	public static final String SERVER_BASE_URL = "https://www.vendor-api.example/";
	
	public static final String SHOP_URL = "https://www.vendor-site.example/products/smart";
	
	public static final String MY_ACCOUNT_URL = "https://www.vendor-site.example/my-account/";
	
	/**
	 * Firmware checks use the same base address, so changing SERVER_BASE_URL moves both.
	 */
	public static final String URL_SMART_FIRMWARE = SERVER_BASE_URL;

	

	// Names
	public static final String MIOPS_NAME = "MIOPS";
			
	public static final String MIOPS_NAME_POSTFIX = "A601";
	
	public static final String MIOPS_SMART_UPGRADE_NAME = "MIOPS SMART UPGRADE";

	
	// Other
	public static final int SMART_STATISTICS_DEVICE_OS_ANDROID = 1;
	
	/**
	 * 20000 ms is 20 seconds between battery reads.
	 */
	public static final long BATTERY_READ_INTERVAL_MILIS = 20000L;
	
	
	
	// Bluetooth
	public static final UUID BLE_SERVICE_GENERAL = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	
	public static final UUID BLE_SERVICE_GENERAL_CHAR = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
	
	
	public static final UUID BLE_SERVICE_DVN = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	
	public static final UUID BLE_SERVICE_DVN_CHAR_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	
	public static final UUID BLE_SERVICE_DVN_CHAR_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	
	/**
	 * 0x2902 is the standard Client Characteristic Configuration descriptor, which is written to
	 * turn on notifications. The dongle and battery descriptors reuse the same UUID.
	 */
	public static final UUID BLE_SERVICE_DVN_CHAR_NOTIFY_DESC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	
	public static final UUID BLE_SERVICE_DONGLE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	
	public static final UUID BLE_SERVICE_DONGLE_CHAR_NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	
	public static final UUID BLE_SERVICE_DONGLE_CHAR_NOTIFY_DESC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	
	/**
	 * Standard Battery Service 0x180F. Its Battery Level characteristic, 0x2A19, follows.
	 */
	public static final UUID BLE_SERVICE_BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	
	public static final UUID BLE_SERVICE_BATTERY_CHAR_READ = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	public static final UUID BLE_SERVICE_BATTERY_CHAR_READ_DESC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	
	
	// Prepare data for commands (Write Commands)
    public static byte[] prepareOldSmartGetFirmware() {
    	// Each builder returns a fresh array on every call, so a caller may change the result
    	// without affecting later commands.
    	return new byte[] { (byte) 0x58, (byte) 0x01, (byte) 0x56 };	
    }
    
    public static byte[] prepareOldDeviceReadBattery() {
    	return new byte[] { (byte) 0x58, (byte) 0x01, (byte) 0x50 };	
    }
    
    public static byte[] prepareNewSmartGetFirmware() {
    	return new byte[] { (byte) 0x44, (byte) 0x56, (byte) 0x4E };	
    }
    
    public static byte[] prepareSmartStatisticsData() {
    	return new byte[] { (byte) 0x44, (byte) 0x55 };	
    }
	
}
