// Stand-in for the BLE library's device record: a scanned or connected BluetoothDevice.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The address (MAC). */
    public String getMac() {
        // A null device throws here, where FastBle's BleDevice returns null.
        return device.getAddress();
    }

    /** The device name, null when it advertises none. */
    public String getName() {
        return device.getName();
    }
}
