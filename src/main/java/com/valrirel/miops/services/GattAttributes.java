/*
 * Holds UUID strings for the RX characteristic and its notification descriptor, used by
 * BluetoothLeService.
 */
package com.valrirel.miops.services;

class GattAttributes {

    public static final String BLE_RX = "0000ffe0-0000-1000-8000-00805f9b34fb";

    public static final String BLE_RX_CHARACTERISTIC = "ffe0ffe2-0000-1000-8000-00805f9b34fb";

}
