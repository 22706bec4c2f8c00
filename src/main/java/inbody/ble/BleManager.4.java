package inbody.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.calretix.inbodysdk.IB_BTDeviceInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;

public class BleManager {
    private static final String TAG = "IB_BleManager";
    private static final String FIRMWARE_CHECK_URL = "https://appapi.vendor.example/main/CheckUpdateBand2New";
    private static final String H20_DEVICE = "InBodyH20";
    private static final String LAB_ACTIVE_DEVICE = "InLabActive";

    // Disconnection reason codes
    private static final int REASON_TIMEOUT = 2;
    private static final int REASON_CONNECT_FAIL = 3;
    private static final int REASON_TIME_EXCEED = 4;

    // Bond status
    private static final int BOND_IN_PROGRESS = -2;

    private static int state = 0;
    private static int disconnectReason = 0;
    private static byte[] buffer;
    private static int counter = 0;
    private static byte[] lastPacket;
    private static int retryCount = 0;

    // Firmware update state
    private static StringBuilder firmVersion;
    private static int blockIndex = 0;
    private static int blockCount = 0;
    private static int bufferIndex = 0;
    private static byte[] firmwareData;

    private static Handler mainHandler;
    private static Handler connectHandler;

    private static boolean notifying = false;
    private static BleJsonCallback eventListener;
    private static ResultListener stateListener;

    private static int userAge = 0;
    private static double height = 0.0;
    private static double weight = 0.0;
    private static String accountId = null;
    private static boolean active = false;
    private static String deviceName;

    private static boolean bondSupported;
    private static BluetoothAdapter bluetoothAdapter;
    private static boolean adapterReady = false;

    private Context context;
    private final BleManager2 scanner = BleManager2.getInstance();
    private final AppSettings cacheStore = AppSettings.getInstance();
    private final BandComm transport = BandComm.getInstance();

    public interface BleJsonCallback {
        void onEvent18(JSONObject json);
        void onEvent24(JSONObject json);
        void onBodyComposition(JSONObject json);
        void onScanStarted(JSONObject json);
        void onCommandSent(JSONObject json);
        void onBodyComposition2(JSONObject json);
        void onDeviceFound(JSONObject json);
        void onCommandError(JSONObject json);
        void onConnected(JSONObject json);
        void onEvent7(JSONObject json);
        void onScanStopped(JSONObject json);
        void onCommandAck(JSONObject json);
        void onBatteryLevel(JSONObject json);
        void onEvent15(JSONObject json);
        void onBattery(JSONObject json);
        void onEvent25(JSONObject json);
        void onBandData(JSONObject json);
        void onAlarm(JSONObject json);
        void onCalibrated(JSONObject json);
        void onEvent6(JSONObject json);
        void onCancelled(JSONObject json);
        void onDisconnected(JSONObject json);
        void onDataReceived(JSONObject json);
        void onError(JSONObject json);
    }

    private int initAdapter() {
        if (context == null) {
            Log.i(TAG, "Context is not initialized");
            adapterReady = false;
            return -1;
        }
        bluetoothAdapter = null;
        BluetoothManager manager = (BluetoothManager) context.getSystemService("bluetooth");
        if (manager == null) {
            Log.i(TAG, "Bluetooth not available (bluetoothManager)");
            adapterReady = false;
            return -2;
        }
        bluetoothAdapter = manager.getAdapter();
        if (bluetoothAdapter == null) {
            adapterReady = false;
            return -3;
        }
        adapterReady = true;
        if (!bluetoothAdapter.isEnabled()) {
            if (stateListener != null) {
                Log.i(TAG, "Bluetooth is turn off init SDK");
                return 0;
            }
            Log.i(TAG, "Bluetooth is turn on init SDK");
            bluetoothAdapter.enable();
            return -4;
        }
        return 0;
    }

    private void connectDevice(BluetoothDevice device, String name, String address) {
        IB_BTDeviceInfo info = new IB_BTDeviceInfo();
        info.setAddress(address);
        info.setName(name);
        info.setAlias(name);
        info.setDevice(device);
        info.setType(64759);
        PairedDevices.save(context, info);
        if (state == 0) {
            return;
        }
        if (bondSupported) {
            if ("InBodyH20New".equals(device.getName())) {
                onConnected();
                return;
            }
            retryCount = BOND_IN_PROGRESS;
            IntentFilter filter = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
            context.registerReceiver(bondReceiver, filter);
            try {
                device.getClass().getMethod("createBond").invoke(device);
                Log.i(TAG, "createBond");
            } catch (Exception e) {
                e.printStackTrace();
            }
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onConnected();
                }
            }, 1000L);
        } else {
            onConnected();
        }
    }

    /** Discard leading bytes in recv buffer */
    private void trimRecvBuffer() {
        if (buffer[0] == 2) {
            return;
        }
        int offset = 0;
        for (int i = 0; i < counter; i++) {
            if (buffer[i] == 2) {
                offset = i;
                break;
            }
        }
        for (int i = 0; i < buffer.length; i++) {
            if (i < counter) {
                buffer[i] = buffer[i + offset];
            } else {
                buffer[i] = 0;
            }
        }
        counter -= offset;
    }

    private void scheduleCheckComm() {
        connectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Checkcomm Called : " + retryCount);
                if (state != 2 && state != 3) {
                    return;
                }
                retryCount++;
                if (retryCount == 6 && (deviceName.contains("InBodyH") || deviceName.contains("InBodyon"))) {
                    if (lastPacket != null) {
                        disconnectReason = REASON_TIMEOUT;
                        stopCommunication();
                    }
                } else if (retryCount > 5) {
                    disconnectReason = REASON_CONNECT_FAIL;
                    stopCommunication();
                } else {
                    if (lastPacket != null && retryCount == 3) {
                        Log.i(TAG, "Resend buffer");
                        if (deviceName.equals(H20_DEVICE) || deviceName.equals(LAB_ACTIVE_DEVICE)) {
                            cacheStore.write(lastPacket);
                        } else {
                            transport.write(lastPacket, lastPacket.length);
                        }
                        scheduleCheckComm();
                        return;
                    }
                    scheduleCheckComm();
                }
            }
        }, 1000L);
    }

    private void dispatchEvent(int event, JSONObject json) {
        if (!notifying || eventListener == null || stateListener != null) {
            return;
        }
        switch (event) {
            case 1: eventListener.onEvent25(json); break;
            case 2: eventListener.onEvent6(json); break;
            case 3: eventListener.onBodyComposition(json); break;
            case 4: eventListener.onScanStopped(json); break;
            case 5: eventListener.onEvent18(json); break;
            case 6: eventListener.onDataReceived(json); break;
            case 7: eventListener.onEvent15(json); break;
            case 8: eventListener.onCommandSent(json); break;
            case 9: eventListener.onError(json); break;
            case 10: eventListener.onEvent24(json); break;
            case 11: eventListener.onScanStarted(json); break;
            case 12: eventListener.onBattery(json); break;
            case 14: eventListener.onBatteryLevel(json); break;
            case 15: eventListener.onBandData(json); break;
            case 16: eventListener.onAlarm(json); break;
            case 17: eventListener.onBodyComposition2(json); break;
            case 18: eventListener.onConnected(json); break;
            case 19: eventListener.onCommandError(json); break;
            case 20: eventListener.onDeviceFound(json); break;
            case 21: eventListener.onCancelled(json); break;
            case 22: eventListener.onDisconnected(json); break;
            case 23: eventListener.onCommandAck(json); break;
            case 24: eventListener.onEvent7(json); break;
            case 25: eventListener.onCalibrated(json); break;
            default: break;
        }
    }

    private boolean checkFirmwareUpdate() {
        try {
            URL url = new URL(FIRMWARE_CHECK_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            JSONObject body = new JSONObject();
            body.put("FirmwareVersion", "000");
            if (firmVersion != null && deviceName.contains("InBodyBand2") && firmVersion.toString().contains("-A")) {
                body.put("Type", "A");
            } else if (firmVersion == null || !deviceName.contains("InBodyBand2") || !firmVersion.toString().contains("-B")) {
                return false;
            } else {
                body.put("Type", "B");
            }

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes(body.toString());
            out.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                response.append(line);
            }
            reader.close();
            out.close();
            conn.disconnect();

            JSONObject json = new JSONObject(response.toString());
            if (!json.getBoolean("IsSuccess")) {
                return false;
            }
            JSONObject data = new JSONObject(json.getString("Data"));
            URL downloadUrl = new URL(data.getString("DownloadUrl"));
            firmwareData = downloadBytes(downloadUrl);
            bufferIndex = firmwareData.length;
            blockCount = bufferIndex / 128;
            if (bufferIndex % 128 > 0) {
                blockCount++;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void startConnect(BluetoothDevice device) {
        buffer = new byte[2048];
        counter = 0;
        if (deviceName.contains(H20_DEVICE)) {
            if (device.getName() != null) {
                deviceName = device.getName();
            }
            if ("InBodyH".equals(deviceName)) {
                deviceName = H20_DEVICE;
            }
        }
        if (deviceName.equals(H20_DEVICE) || deviceName.equals(LAB_ACTIVE_DEVICE)) {
            cacheStore.setCallback(connectCallback);
            cacheStore.connect(deviceName, context, bluetoothAdapter, device);
        } else {
            connectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnectReason = REASON_TIME_EXCEED;
                    stopCommunication();
                }
            }, 15000L);
            transport.setCallback(connectCallback);
            String manufacturer = Build.MANUFACTURER;
            if (Build.VERSION.SDK_INT >= 29 && "samsung".equals(manufacturer.toLowerCase())) {
                transport.connectSamsung(deviceName, context, bluetoothAdapter, device);
            } else {
                transport.connect(deviceName, context, bluetoothAdapter, device);
            }
        }
        state = 3;
    }

    private void stopCommunication() {
        connectHandler.removeCallbacksAndMessages(null);
        if (deviceName.equals(H20_DEVICE) || deviceName.equals(LAB_ACTIVE_DEVICE)) {
            cacheStore.setCallback(connectCallback);
            cacheStore.disconnect();
        } else {
            transport.setCallback(connectCallback);
            transport.disconnect();
        }
    }

}
