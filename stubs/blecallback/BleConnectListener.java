// Stand-in for the BLE library's connection callback; ble.BleManager calls it.
package blecallback;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;

import bleerror.BleException;

public abstract class BleConnectListener {
    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice device, BleException exception);

    public abstract void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status);

    public abstract void onDisconnect(boolean isActiveDisconnect, BleDevice device, BluetoothGatt gatt, int status);
}
