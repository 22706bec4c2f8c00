/*
 * Holds one GATT link at a time in a process-wide singleton: open closes any previous link and
 * starts a new one. The callback then goes through connection, service discovery, an MTU request
 * and the notification descriptor write before it reports onStartCommunication. Outgoing packets
 * are cut into chunks held in pending and written one at a time, and each write completion
 * releases the next chunk. setCallback must come before any connect, because every step reports
 * through the callback without a null check.
 */
package inbody.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

/**
 * The BLE link to the band: connects through connectGatt, finds the band's serial service, enables
 * its notifications, writes packets and reports to BleManager's ConnectionCallback. The files name
 * no service, so it uses the Nordic UART service UUIDs that this project's watch code uses.
 */
@SuppressLint("MissingPermission")
public class BandComm {
    private static final String TAG = "IB_BandComm";
    /**
     * Discovery fails the link unless this service and both characteristics below are present.
     */
    static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9d");
    static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9d");
    static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9d");
    /**
     * The client characteristic configuration descriptor, written with the enable value to turn
     * notifications on.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BandComm instance;

    private BleManager.ConnectionCallback callback;
    private Context context;
    private BluetoothDevice device;
    private boolean transportLe;
    private BluetoothGatt gatt;
    private boolean connected;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Payload bytes per write: 20 until a successful MTU exchange sets it to the MTU minus the
     * 3-byte ATT header, e.g. 247 gives 244; open does not reset it.
     */
    private int chunkSize = 20;
    /**
     * Chunks waiting to be written; the head is the one in flight, so a non-empty queue means a
     * write is outstanding.
     */
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();

    public static synchronized BandComm getInstance() {
        if (instance == null) instance = new BandComm();
        return instance;
    }

    public void setCallback(BleManager.ConnectionCallback callback) {
        this.callback = callback;
    }

    public void connect(String name, Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        // Only the device is used; the name and adapter are ignored.
        open(context, device, false);
    }

    /** The same link, made the way newer Samsung phones need it: over the LE transport. */
    public void connectSamsung(String name, Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        open(context, device, true);
    }

    /** Starts the link again on the device it had. */
    public void start() {
        // Nothing to restart before the first connect.
        if (device == null) return;
        // Reports the reset first, then opens again on the transport used last.
        callback.onConnectReset(false);
        open(context, device, transportLe);
    }

    public void disconnect() {
        if (gatt == null) return;
        // A live link is taken down by the stack, and the disconnected state callback then closes
        // it and reports the stop.
        if (connected) {
            gatt.disconnect();
            return;
        }
        // An attempt that never came up gets no state callback: close it and report the stop here.
        gatt.close();
        gatt = null;
        callback.onStopConnect(json("Status", 0));
    }

    public synchronized void send(byte[] data, int length) {
        if (gatt == null || writeCharacteristic == null) {
            Log.w(TAG, "send without a link");
            return;
        }
        // Only an empty queue starts a write; otherwise the write-completion callback reaches the
        // new chunks in turn.
        boolean idle = pending.isEmpty();
        // Only the first length bytes of data are sent, in chunks whose last may be shorter: 50
        // bytes at chunkSize 20 queue 20, 20 and 10.
        for (int i = 0; i < length; i += chunkSize) {
            pending.add(Arrays.copyOfRange(data, i, Math.min(length, i + chunkSize)));
        }
        if (idle) writeHead();
    }

    private void writeHead() {
        writeCharacteristic.setValue(pending.peek());
        // A refused write drops the whole queue, including chunks of later packets, since no
        // completion callback will come to advance it.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            Log.w(TAG, "write failed");
            pending.clear();
        }
    }

    private void open(Context context, BluetoothDevice device, boolean transportLe) {
        // Any late callback from the closed GATT fails the g != gatt check in
        // onConnectionStateChange.
        if (gatt != null) gatt.close();
        this.context = context;
        this.device = device;
        this.transportLe = transportLe;
        // Clears the previous link's state, so a send before discovery finishes is logged and
        // dropped.
        writeCharacteristic = null;
        connected = false;
        pending.clear();
        // autoConnect false makes a direct attempt; the TRANSPORT_LE overload forces LE on a
        // dual-mode device.
        gatt = transportLe
                ? device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(context, false, gattCallback);
    }

    /** A one-key status object, as the ConnectionCallback reads them. */
    static JSONObject json(String key, int value) {
        JSONObject json = new JSONObject();
        try {
            // A failed put is only logged, and the object is returned without the key.
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Ignores state changes from a GATT that open or a failure path has already replaced
            // or cleared.
            if (g != gatt) return;
            // disconnect reads this flag to choose between gatt.disconnect and an immediate close.
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (connected) {
                // BleState 3 reports the link as up; communication is reported only once
                // notifications are on.
                callback.onStartConnect(json("BleState", 3));
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // gatt is cleared so that send and disconnect treat the link as gone, and status
                // carries the stack's reason.
                g.close();
                gatt = null;
                callback.onStopConnect(json("Status", status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // All three must be present; otherwise the link is closed and -999 reported, the same
            // status SppClient gives a link that never came up.
            if (service == null || service.getCharacteristic(WRITE_UUID) == null
                    || service.getCharacteristic(NOTIFY_UUID) == null) {
                Log.w(TAG, "serial service not found");
                g.close();
                gatt = null;
                callback.onStopConnect(json("Status", -999));
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            // Asks for a 247-byte MTU; setup goes on in onMtuChanged whether or not the request
            // succeeds.
            g.requestMtu(247);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) chunkSize = mtu - 3;
            BluetoothGattCharacteristic notify = g.getService(SERVICE_UUID).getCharacteristic(NOTIFY_UUID);
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
            // Without the descriptor there is no write to wait for, so communication is reported
            // at once.
            if (config == null) {
                callback.onStartCommunication(false);
                return;
            }
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The completion of this write, in onDescriptorWrite, reports the start of
            // communication.
            g.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Reports whatever the status; false marks the BLE link, where SppClient passes true.
            if (CLIENT_CONFIG.equals(descriptor.getUuid())) callback.onStartCommunication(false);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) callback.onDataReceived(value, value.length);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The older two-argument callback forwards to the newer form with the characteristic's
            // current value.
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BandComm.this) {
                // Drops the chunk just written, whatever the status, and writes the next; the lock
                // is the one send holds, so chunks cannot be added between the check and the
                // write.
                pending.poll();
                if (!pending.isEmpty()) writeHead();
            }
        }
    };
}
