/*
 * Runs a bound Android service that owns one BLE GATT connection, held in mBluetoothGatt. A client
 * binds, calls initialize to get the adapter, then connect. The GATT callback broadcasts
 * connection changes, starts service discovery once connected, and broadcasts discovery results
 * and notifications, while read results and descriptor writes go straight to
 * MainActivity.mainActivity. Writes split data into 20-byte packets and send them one after
 * another to a characteristic found by service and characteristic UUID. Unbinding closes the
 * connection, so a client must connect again after rebinding.
 */
package com.valrirel.miops.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.valrirel.miops.Constants;
import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.utils.Logger;
import com.valrirel.miops.utils.MyException;
import com.valrirel.miops.utils.UtilsNumber;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A service that interacts with the Bluetooth device via the Android BLE API.
 */

public class BluetoothLeService extends Service {

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until connect and again after close; replaced by each connect call. Public, so callers
     * can reach the GATT object directly.
     */
    public BluetoothGatt mBluetoothGatt;

    public boolean autoConnect = false;

    public static final String ACTION_GATT_CONNECTED =
            "com.miops.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED =
            "com.miops.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED =
            "com.miops.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE =
            "com.miops.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA =
            "com.miops.bluetooth.le.EXTRA_DATA";
    /**
     * Extra key under which raw notification bytes travel, next to their text form in EXTRA_DATA.
     */
    public static final String GIRAY_DATA1 = "GIRAY_DATA1";

    /**
     * Parsed once when the class loads; compared with characteristic UUIDs in broadcastUpdate and
     * setCharacteristicNotification.
     */
    private static final UUID BLE_UART_RX = UUID.fromString(GattAttributes.BLE_RX);

    /**
     * Turns GATT events into app broadcasts, except reads and descriptor writes, which are passed
     * straight to MainActivity.mainActivity.
     */
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    log("onConnectionStateChange() status: " + status + ", newState: " + newState);
                    Logger.info("Conn state changed////");
                    // Only connected and disconnected are acted on; other states and the status
                    // code are just logged.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        broadcastUpdate(ACTION_GATT_CONNECTED);
                        Logger.info("Connected to GATT server.");
                        // Discovery is started on mBluetoothGatt, not the gatt argument, and its
                        // result arrives in onServicesDiscovered; the logged boolean only says
                        // whether the request was accepted.
                        Logger.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Logger.info("Disconnected from GATT server.");
                        broadcastUpdate(ACTION_GATT_DISCONNECTED);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    log("onServicesDiscovered() status: " + status);
                    // Listeners hear of discovery only on success; a failure is logged and nothing
                    // is broadcast.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                    } else {
                        Logger.warn("onServicesDiscovered received: " + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    log("onCharacteristicRead() characteristic: " +
                            ((characteristic != null) ? characteristic.getUuid() : ""));

                    // MainActivity.mainActivity must be set before any read completes, or this
                    // throws a NullPointerException.
                    MainActivity.mainActivity.onCharacteristicReadReceived(gatt, characteristic, status);

                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    log("onCharacteristicChanged() characteristic: " +
                            ((characteristic != null) ? characteristic.getUuid() : ""));

                    // Notifications from the peripheral arrive here and are decoded by
                    // broadcastUpdate below.
                    broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    log("onCharacteristicWrite() characteristic: " +
                            ((characteristic != null) ? characteristic.getUuid() : ""));
                    // Write completions are broadcast with EXTRA_DATA as the action, carrying the
                    // written value decoded the same way as notifications.
                    broadcastUpdate(EXTRA_DATA, characteristic);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    // Reports completion of descriptor writes requested by
                    // setCharacteristicNotification or setNotification.
                    MainActivity.mainActivity.onDescriptorWriteReceived(gatt, descriptor, status);

                }
            };

    /**
     * Sends a bare intent with no extras; used for connection and discovery events.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // For the RX UUID the value is parsed as an integer starting at byte offset 1, so byte 0
        // is skipped; bit 0x01 of that first (flags) byte picks a 16-bit rather than 8-bit read.
        if (BLE_UART_RX.equals(characteristic.getUuid())) {

            Integer flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            if (flag != null && (flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            // A value too short for its format has no integer, and the intent goes without extras.
            final Integer value = characteristic.getIntValue(format, 1);
            if (value != null) {
                intent.putExtra(EXTRA_DATA, String.valueOf(value));
            }

        } else {

            // Other characteristics: EXTRA_DATA gets the bytes decoded with the platform charset,
            // a newline, then each byte as two upper-case hex digits and a space, so {0x41, 0x42}
            // gives "AB\n41 42 "; GIRAY_DATA1 keeps the raw array. A null or empty value leaves
            // the intent without extras.
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                intent.putExtra(EXTRA_DATA, new String(data) + "\n" +
                        stringBuilder.toString());
                intent.putExtra(GIRAY_DATA1, data);
            }
        }
        // Sent even when no extra was added, so receivers must handle a missing EXTRA_DATA.
        sendBroadcast(intent);
    }

    /**
     * Lets in-process clients that bind to the service call its public methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing here releases the GATT and nulls it, so later calls act as not connected until
        // connect runs again.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Single binder instance returned to every bind.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Must return true before connect or the read and write helpers can do anything; the manager
     * is cached, but the adapter is fetched again on each call. Returns false when the device has
     * no Bluetooth manager or adapter.
     */
    public boolean initialize() {

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Logger.error("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Logger.error("Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Returns true once a connection attempt has started, not when it succeeds; the outcome comes
     * later as ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED. Returns false for a missing
     * adapter or address, or if any step throws, such as getRemoteDevice rejecting a malformed
     * address.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Logger.warn("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        try {
            autoConnect = false;

            // Drops any previous connection first so only one GATT client is kept.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // Passing false asks for a direct connection rather than waiting for the device to
            // come into range.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            Logger.debug("Trying to create a new connection.");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Leaves mBluetoothGatt in place so close can still release it; completion arrives as
     * ACTION_GATT_DISCONNECTED.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.warn("BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();

    }

    /**
     * Called from onUnbind; a second call does nothing because the field is already null.
     */
    private void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Only requests the read; the value arrives through onCharacteristicRead and is passed to
     * MainActivity.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.warn("BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.warn("BluetoothAdapter not initialized");
            return;
        }
        // Enables notification delivery on this side only; the peripheral starts sending once the
        // descriptor below is written.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);

        if (BLE_UART_RX.equals(characteristic.getUuid())) {
            // For the RX characteristic, the descriptor with the BLE_RX_CHARACTERISTIC UUID gets
            // the enable value; the outcome comes back through onDescriptorWrite.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString(GattAttributes.BLE_RX_CHARACTERISTIC));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);

        }
    }

    // Enabling notification
    public boolean setNotification(BluetoothGatt bluetoothGatt, UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID) {
        log("setNotification()"
                + "\n\tservice: " + serviceUUID.toString()
                + "\n\tcharacteristic: " + characteristicUUID.toString()
                + "\n\tdescriptor: " + descriptorUUID.toString());


        // Works on the gatt passed in, not mBluetoothGatt, and stops with false at the first
        // missing service or characteristic or refused notification setup.
        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);

        if (service == null) {
            loge("\tservice not found");
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            loge("\tcharacteristic not found");
            return false;
        }
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            loge("\tsetCharacteristicNotification() failed");
            return false;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);

        // True means the descriptor write was requested; its outcome arrives later in
        // onDescriptorWrite.
        return true;
    }

    /**
     * Returns null without a connection; the list is filled only after service discovery
     * completes.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null)
            return null;

        return mBluetoothGatt.getServices();
    }

    public String writeCharacteristic(byte[] data) {
        // Sends to the general service and characteristic defined in Constants.
        return writeCharacteristic(data, Constants.BLE_SERVICE_GENERAL, Constants.BLE_SERVICE_GENERAL_CHAR);
    }

    /**
     * Returns a status text instead of throwing: "Data is Sent" on success, otherwise the message
     * from the first packet that failed, with earlier packets already sent. Empty data skips the
     * loop and still reports "Data is Sent".
     */
    public String writeCharacteristic(byte[] data, UUID suuid, UUID cuuid) {

        Logger.debug("Data will be sent :");
        Logger.debug(data);

        // Checks the live connection state from BluetoothManager rather than just whether
        // mBluetoothGatt exists.
        if (getConnectionStatus() != BluetoothGatt.STATE_CONNECTED)
            return "No connected device!";


        int offset = 0;
        int totalSize = data.length;
        // Packet size in bytes; 20 matches the payload of a BLE write at the default MTU.
        int sizeOfSend = 20;

        // Every packet is sizeOfSend bytes long; the last one is padded with zeros
        while (totalSize > offset) {
            int sizeOfPart = Math.min(sizeOfSend, totalSize - offset);
            // The copy is always sizeOfSend long while offset advances by the real part size; e.g.
            // 45 bytes give packets at offsets 0, 20 and 40, the last holding 5 data bytes and 15
            // zeros.
            byte[] packSend = Arrays.copyOfRange(data, offset, offset + sizeOfSend);
            offset += sizeOfPart;
            String result = writeCharacteristicInternal(packSend, suuid, cuuid);
            if (result != null) {
                return result;
            } else {
                // Waits 150 ms after each accepted packet, the last one included, blocking the
                // calling thread.
                sleep();
            }
        }
        return "Data is Sent";

    }

    /**
     * Returns a BluetoothProfile state constant: disconnected when no GATT exists, otherwise the
     * manager's state for the connected device under the GATT_SERVER profile.
     */
    public int getConnectionStatus() {

        if (mBluetoothGatt == null)
            return BluetoothGatt.STATE_DISCONNECTED;

        BluetoothDevice device = mBluetoothGatt.getDevice();
        return mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT_SERVER);
    }

    private void sleep() {
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the packet was handed to the stack, or a user-facing error message
     * otherwise.
     */
    private String writeCharacteristicInternal(byte[] data, UUID suuid, UUID cuuid) {
        log("writeCharacteristicInternal()");
        // Hex and character forms are built only for logging.
        String hexString = UtilsNumber.byteArrToHexString(data);
        String charString = UtilsNumber.hexToChar(hexString);

        log("\thexString: " + hexString);
        log("\tcharString: " + charString);

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.warn("BluetoothAdapter not initialized");
            return "No connected device";
        }
        BluetoothGattService service = mBluetoothGatt.getService(suuid);
        if (service == null) {
            return "No Service, please retry connection";
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(cuuid);

        // No-response writes let packets go out without waiting for an acknowledgement from the
        // peripheral.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(data);

        boolean result = mBluetoothGatt.writeCharacteristic(characteristic);
        if (result) {
            return null;
        }
        return "Data is not sent, please retry connection";
    }

    /**
     * Routine messages go out at warning level under the MyBLEManager tag; loge uses error level.
     */
    private void log(final String s) {
        Log.w("MyBLEManager", s);
    }

    private void loge(final String s) {
        Log.e("MyBLEManager", s);
    }

    /**
     * Throws MyException at the first missing piece or refused request; on success the value
     * arrives later through onCharacteristicRead.
     */
    public void read(UUID suuid, UUID cuuid) throws MyException {
        log("read()");

        if (mBluetoothGatt == null) {
            throw new MyException("bluetoothGatt is null",
                    "No connected device");
        }

        BluetoothGattService service = mBluetoothGatt.getService(suuid);
        if (service == null) {
            throw new MyException("No Service, please retry connection","No Service, please retry connection");
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(cuuid);
        if (characteristic == null) {
            throw new MyException("No Characteristic", "No Characteristic");
        }

        boolean result = mBluetoothGatt.readCharacteristic(characteristic);

        if (!result) {
            throw new MyException("Data is not sent, please retry connection", "Data is not sent, please retry connection");
        }
        log("\tsuccess");
    }

}
