/*
 * Wraps a Bluetooth device, or none for demo mode, together with mutable status fields, and bases
 * its identity on the displayed name. equals, hashCode and isDemo all go through getDeviceName, so
 * two wrappers with the same name count as the same device.
 */
package com.valrirel.miops.utils;

import android.bluetooth.BluetoothDevice;

public class DeviceWrapper {
    public final static String DEMO = "DEMO";
    public Boolean isDiscovered = false;
    public Boolean isDeviceSupportDFU = false;
    public Integer firmwareVersion;
    public Integer batteryLevel;

    public boolean isDeviceStatisticsSent = false;

    /**
     * Both statistics arrays have 8 entries, so an index valid in one is valid in the other.
     */
    public final int[][] arrDeviceStatistics = new int[8][2];
    public final boolean[] arrDeviceStatisticsIsArrived = new boolean[]{false, false, false, false, false, false, false,false};

    private final BluetoothDevice mBluetoothDevice;

    public DeviceWrapper(){
        this.mBluetoothDevice = null;
    }

    public DeviceWrapper(BluetoothDevice bluetoothDevice) {
        this.mBluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public String getDeviceLabel() {
        return getDeviceName();
    }

    public String getDeviceName() {
        // A wrapper with no device reads as DEMO, which is what isDemo tests; a device that
        // reports no name reads as NO DEVICE.
        if (getBluetoothDevice() == null) return DEMO;
        if (getBluetoothDevice().getName() == null) return "NO DEVICE";
        return getBluetoothDevice().getName();
    }

    public boolean isDemo() {
        return getDeviceName().equals(DEMO);
    }

    @Override
    public int hashCode() {
        return getDeviceName().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DeviceWrapper) {
            DeviceWrapper deviceWrapper = ((DeviceWrapper) obj);
            return deviceWrapper != null && deviceWrapper.getDeviceName().equals(getDeviceName());
        }
        return false;
    }

}
