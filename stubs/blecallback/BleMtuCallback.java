// Stand-in for the BLE library's MTU callback; ble.BleManager calls it.
package blecallback;

import bleerror.BleException;

public abstract class BleMtuCallback {
    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
