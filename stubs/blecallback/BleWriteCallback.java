// Stand-in for the BLE library's write callback; ble.BleManager calls it once per written piece.
package blecallback;

import bleerror.BleException;

public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
