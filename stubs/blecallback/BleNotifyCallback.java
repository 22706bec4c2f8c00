// Stand-in for the BLE library's notification callback; ble.BleManager calls it.
package blecallback;

import bleerror.BleException;

public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
