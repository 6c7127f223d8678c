/*
 * Stands in for a BLE tool connection in demo mode. connect and disconnect call the supplied GATT
 * callback directly with the connected or disconnected state, passing a null GATT object and
 * status 0.
 */
package com.valvirex.iidcontrolbase.ble;

import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

/**
 * Handler for a BLE IID tool when using DemoMode.
 */
public class LeIIDToolConnectionDemo {
    private final BluetoothGattCallback callback;

    LeIIDToolConnectionDemo(BluetoothGattCallback callback) {
        this.callback = callback;
    }

    public void connect() {
        callback.onConnectionStateChange(null, 0, BluetoothProfile.STATE_CONNECTED);
    }

    public void disconnect() {
        callback.onConnectionStateChange(null, 0, BluetoothProfile.STATE_DISCONNECTED);
    }
}
