/*
 * Runs one RFCOMM link at a time: connect closes any socket held and starts a thread that connects
 * and reports the link up and communication started. That thread then hands each read buffer to
 * onDataReceived until the stream ends or fails. However the loop ends, the thread closes its
 * socket and reports onStopConnect with a status. disconnect closes the current socket from the
 * caller's thread, so a read blocked on it fails and the thread finishes.
 */
package inbody.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * The classic serial (SPP) link that BleManager uses for InBodyH20 and InLabActive: an RFCOMM
 * socket to BleHelper.SPP_UUID, its reads on a thread of their own, reported through the same
 * ConnectionCallback as the BLE link.
 */
@SuppressLint("MissingPermission")
public class SppClient {
    private static final String TAG = "IB_SppClient";
    private static SppClient instance;

    private BleManager.ConnectionCallback callback;
    private BluetoothSocket socket;

    public static synchronized SppClient getInstance() {
        if (instance == null) instance = new SppClient();
        return instance;
    }

    public void setCallback(BleManager.ConnectionCallback callback) {
        this.callback = callback;
    }

    public void connect(String name, Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        disconnect();
        new Thread(() -> run(adapter, device), "SppClient " + name).start();
    }

    /** Status on the drop: 0 when disconnect() closed it, -999 when it never connected, else -1. */
    private void run(BluetoothAdapter adapter, BluetoothDevice device) {
        // linked and the socket check below choose the status reported once the loop ends.
        boolean linked = false;
        int status = 0;
        BluetoothSocket s = null;
        try {
            // An active discovery slows an RFCOMM connect, so it is cancelled first.
            adapter.cancelDiscovery();
            s = device.createRfcommSocketToServiceRecord(BleHelper.SPP_UUID);
            // Published before connect, so disconnect can abort an attempt still in progress.
            socket = s;
            s.connect();
            linked = true;
            callback.onStartConnect(BandComm.json("BleState", 3));
            callback.onStartCommunication(true);
            InputStream in = s.getInputStream();
            byte[] data = new byte[1024];
            int length;
            while ((length = in.read(data)) > 0) {
                // A copy for each read, since the next read reuses data; only its first length
                // bytes are valid.
                callback.onDataReceived(data.clone(), length);
            }
        } catch (IOException | NullPointerException e) {
            Log.w(TAG, "link closed: " + e);
            // When disconnect closed this socket, the field no longer refers to it and status
            // stays 0, as it does when the stream simply ends; a failure on the link gives -1
            // after connecting and -999 before.
            if (socket == s) status = linked ? -1 : -999;
        }
        close(s);
        // Every run reports once, including a run cut short by a new connect.
        callback.onStopConnect(BandComm.json("Status", status));
    }

    public void write(byte[] data) {
        try {
            // Writes on the caller's thread; with no socket, the NullPointerException is caught
            // and logged like an I/O failure.
            socket.getOutputStream().write(data);
        } catch (IOException | NullPointerException e) {
            Log.w(TAG, "write failed: " + e);
        }
    }

    public void disconnect() {
        close(socket);
    }

    private synchronized void close(BluetoothSocket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
        // Clears the field only when it still holds s, so an old thread closing its own socket
        // leaves a newer link's socket in place.
        if (socket == s) socket = null;
    }
}
