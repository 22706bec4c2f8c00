/*
 * Sets up Robolectric's Bluetooth shadows so the code under test sees an enabled adapter and a
 * named remote device. Once the app connects, the device acts as a GATT server offering the Nordic
 * UART service with one write and one notify characteristic. Tests then push notifications into
 * the app's own GATT callback and read back the last bytes the app wrote. The helpers share the
 * default adapter. gatt, accept, notify and written act on a connection the app has already
 * opened.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

/** Plays a BLE device with the serial (Nordic UART) service through Robolectric's Bluetooth shadows. */
public final class BleFixtures {
    public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9d");
    public static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9d");
    public static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9d");
    /**
     * The client characteristic configuration descriptor, which a client writes to switch
     * notifications on; the notify characteristic carries it for that reason.
     */
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BleFixtures() {
    }

    public static BluetoothAdapter enableAdapter() {
        // Grants the Android 12 Bluetooth runtime permissions so the app's scan and connect calls
        // pass permission checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    public static void advertise(BluetoothDevice device) {
        // A scan result with RSSI -50, timestamp 0 and no scan record.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -50, 0L));
    }

    public static BluetoothGatt gatt(BluetoothDevice device) {
        // Picks the GATT from the app's most recent connectGatt on this device. The list is empty
        // before any connection, so get(-1) throws.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The device takes the app's latest connection and offers its serial service. */
    public static BluetoothGatt accept(BluetoothDevice device) {
        BluetoothGatt gatt = gatt(device);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        // Lets the app enable notifications on this characteristic. notifyConnection then reports
        // the connected state to the app's callback.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    /** The device sends a notification on its notify characteristic. */
    public static void notify(BluetoothGatt gatt, byte[] value) {
        // Calls the app's callback directly on the calling thread with the three-argument form, so
        // no looper step is needed for it to run.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt,
                gatt.getService(SERVICE).getCharacteristic(NOTIFY), value);
    }

    public static byte[] written(BluetoothGatt gatt) {
        // Only the latest write is returned; earlier pieces of a message sent in several writes
        // are not.
        return shadowOf(gatt).getLatestWrittenBytes();
    }
}
