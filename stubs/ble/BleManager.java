// Stand-in for the BLE library that StarmaxActivity and S5Manager were written against (no registry
// here serves it). It holds only the members the app calls and does the work through the platform's
// android.bluetooth GATT API: connect, service discovery, notifications, split writes and MTU.
package ble;

import android.app.Application;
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
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import blecallback.BleConnectListener;
import blecallback.BleMtuCallback;
import blecallback.BleNotifyCallback;
import blecallback.BleWriteCallback;
import bleerror.BleException;

public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;
    private boolean logging;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000L;
    private long operateTimeout = 5000L;
    private int splitWriteNum = 20;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
    }

    public BleManager enableLogger(boolean enable) {
        logging = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int time) {
        operateTimeout = time;
        return this;
    }

    public void setSplitWriteNum(int num) {
        if (num > 0) splitWriteNum = num;
    }

    public void connect(String mac, BleConnectListener listener) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        connect(new BleDevice(adapter.getRemoteDevice(mac.toUpperCase())), listener);
    }

    public void connect(BleDevice device, BleConnectListener listener) {
        Connection old = connections.remove(device.getMac());
        if (old != null) old.gatt.close();
        Connection connection = new Connection(device, listener);
        connections.put(device.getMac(), connection);
        listener.onStartConnect();
        connection.open();
    }

    public void subscribe(BleDevice device, String service, String characteristic, BleNotifyCallback callback) {
        Connection connection = connections.get(device.getMac());
        BluetoothGattCharacteristic ch = connection == null ? null : connection.find(service, characteristic);
        if (ch == null) {
            callback.onNotifyFailure(new BleException("characteristic not found: " + characteristic));
            return;
        }
        if (!connection.gatt.setCharacteristicNotification(ch, true)) {
            callback.onNotifyFailure(new BleException("setCharacteristicNotification failed"));
            return;
        }
        connection.notifyCallbacks.put(ch.getUuid(), callback);
        BluetoothGattDescriptor config = ch.getDescriptor(CLIENT_CONFIG);
        if (config == null) {
            callback.onNotifySuccess();
            return;
        }
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        Runnable timeout = () -> callback.onNotifyFailure(new BleException("notify timeout"));
        connection.pendingNotify = callback;
        connection.pendingNotifyTimeout = timeout;
        handler.postDelayed(timeout, operateTimeout);
        if (!connection.gatt.writeDescriptor(config)) {
            handler.removeCallbacks(timeout);
            connection.pendingNotify = null;
            callback.onNotifyFailure(new BleException("descriptor write failed"));
        }
    }

    public void write(BleDevice device, String service, String characteristic, byte[] data, BleWriteCallback callback) {
        Connection connection = connections.get(device.getMac());
        BluetoothGattCharacteristic ch = connection == null ? null : connection.find(service, characteristic);
        if (ch == null) {
            callback.onWriteFailure(new BleException("characteristic not found: " + characteristic));
            return;
        }
        connection.writeCharacteristic = ch;
        connection.writeData = data;
        connection.writeOffset = 0;
        connection.writeCallback = callback;
        connection.writeNext();
    }

    public void setMtu(BleDevice device, int mtu, BleMtuCallback callback) {
        Connection connection = connections.get(device.getMac());
        if (connection == null) {
            callback.onSetMTUFailure(new BleException("device not connected"));
            return;
        }
        connection.mtuCallback = callback;
        if (!connection.gatt.requestMtu(mtu)) {
            connection.mtuCallback = null;
            callback.onSetMTUFailure(new BleException("requestMtu failed"));
        }
    }

    /** Disconnects every connected device; the listeners hear onDisconnect with isActiveDisconnect. */
    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    /** Releases every connection. */
    public void destroy() {
        for (Connection connection : connections.values()) {
            connection.gatt.close();
        }
        connections.clear();
    }

    private void log(String message) {
        if (logging) Log.d("BleManager", message);
    }

    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleConnectListener listener;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BluetoothGatt gatt;
        boolean connected;
        boolean activeDisconnect;
        int retries;
        BleNotifyCallback pendingNotify;
        Runnable pendingNotifyTimeout;
        BleMtuCallback mtuCallback;
        BluetoothGattCharacteristic writeCharacteristic;
        byte[] writeData;
        int writeOffset;
        BleWriteCallback writeCallback;
        final Runnable connectTimeout = () -> fail(new BleException("connect timeout"), 0);

        Connection(BleDevice device, BleConnectListener listener) {
            this.device = device;
            this.listener = listener;
        }

        void open() {
            log("connect " + device.getMac());
            handler.postDelayed(connectTimeout, connectOverTime);
            gatt = device.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        }

        BluetoothGattCharacteristic find(String service, String characteristic) {
            BluetoothGattService s = gatt.getService(UUID.fromString(service));
            return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
        }

        void fail(BleException exception, int status) {
            handler.removeCallbacks(connectTimeout);
            gatt.close();
            if (retries < reConnectCount) {
                retries++;
                handler.postDelayed(this::open, reConnectInterval);
                return;
            }
            connections.remove(device.getMac());
            listener.onConnectFail(device, exception);
        }

        int pieceCount() {
            return (writeData.length + splitWriteNum - 1) / splitWriteNum;
        }

        void writeNext() {
            byte[] piece = Arrays.copyOfRange(writeData, writeOffset,
                    Math.min(writeData.length, writeOffset + splitWriteNum));
            writeCharacteristic.setValue(piece);
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                writeCallback.onWriteFailure(new BleException("write failed " + (writeOffset / splitWriteNum + 1) + "/" + pieceCount()));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            log("state " + device.getMac() + " " + status + " " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) fail(new BleException("discoverServices failed"), status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (connected) {
                    connected = false;
                    connections.remove(device.getMac());
                    gatt.close();
                    listener.onDisconnect(activeDisconnect, device, gatt, status);
                } else {
                    fail(new BleException("connect failed, status " + status), status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(new BleException("service discovery failed, status " + status), status);
                return;
            }
            handler.removeCallbacks(connectTimeout);
            connected = true;
            listener.onConnectSuccess(device, gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback callback = pendingNotify;
            if (callback == null || !CLIENT_CONFIG.equals(descriptor.getUuid())) return;
            pendingNotify = null;
            handler.removeCallbacks(pendingNotifyTimeout);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onNotifySuccess();
            } else {
                callback.onNotifyFailure(new BleException("descriptor write status " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleNotifyCallback callback = notifyCallbacks.get(characteristic.getUuid());
            if (callback != null) callback.onCharacteristicChanged(value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback callback = writeCallback;
            if (callback == null || !characteristic.getUuid().equals(writeCharacteristic.getUuid())) return;
            int current = writeOffset / splitWriteNum + 1;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                writeCallback = null;
                callback.onWriteFailure(new BleException("write status " + status));
                return;
            }
            byte[] piece = writeCharacteristic.getValue();
            writeOffset += splitWriteNum;
            callback.onWriteSuccess(current, pieceCount(), piece);
            if (writeOffset < writeData.length) {
                writeNext();
            } else {
                writeCallback = null;
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BleMtuCallback callback = mtuCallback;
            mtuCallback = null;
            if (callback == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onMtuChanged(mtu);
            } else {
                callback.onSetMTUFailure(new BleException("MTU status " + status));
            }
        }
    }
}
