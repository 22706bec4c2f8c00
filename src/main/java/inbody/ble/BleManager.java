package inbody.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calretix.inbodysdk.IB_BTDeviceInfo;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BleManager {
    private static final String TAG   = "IB_BleManager";

    public interface ConnectionStateListener {
        void onStateChanged(JSONObject json);
    }

    public interface EventListener {
        void onResultA(JSONObject json);

        void onResultB(JSONObject json);

        void onResultC(JSONObject json);

        void onResultD(JSONObject json);

        void onResultE(JSONObject json);

        void onResultF(JSONObject json);

        void onResultG(JSONObject json);

        void onResultH(JSONObject json);

        void onResultI(JSONObject json);

        void onResultJ(JSONObject json);

        void onResultK(JSONObject json);

        void onResultL(JSONObject json);

        void onResultM(JSONObject json);

        void onResultN(JSONObject json);

        void onResultO(JSONObject json);

        void onResultP(JSONObject json);

        void onResultQ(JSONObject json);

        void onResultR(JSONObject json);

        void onResultS(JSONObject json);

        void onResultT(JSONObject json);

        void onResultU(JSONObject json);

        void onResultV(JSONObject json);

        void onResultW(JSONObject json);

        void onResultX(JSONObject json);
    }

    public interface ConnectionCallback {
        void onStartConnect(JSONObject json);

        void onStopConnect(JSONObject json);

        void onConnectReset(boolean bonded);

        void onStartCommunication(boolean bonded);

        void onDataReceived(byte[] data, int length);
    }

    /*  connection state  */
    private static int     state;
    private static int     disconnectReason;
    private static BleManager instance;
    private static byte[]  receiveBuffer;
    private static int     receiveIndex;
    private static byte[]  lastPacket;
    private static int     retryCount;
    private static int     timeoutCount;
    private static StringBuilder resultBuilder;
    private static StringBuilder dataBuilder;
    private static StringBuilder logBuilder;
    private static boolean busy;
    private static boolean stopRequested;
    private static int     receiveStep;
    private static int     expectedLength;
    private static int     receivedLength;
    private static byte[]  receivedPacket;
    private static String  lastResult;
    private static Handler writeHandler;
    private static Handler connectHandler;
    private static float   measuredValue;
    private static boolean notifying;
    private static EventListener eventListener;
    private static ConnectionStateListener stateCallback;
    /*  packet parameters  */
    private static int     age;
    private static double  height;
    private static double  weight;
    private static String  password;
    private static boolean isanonymous;
    /*  target device type (set before scanning)  */
    private static String  deviceName;
    private static String  groupId;
    private static boolean skipWinder;
    private static boolean testStarted;
    private static String  scanedDevice;
    private static int     progress;
    private static int     writeSeq;
    private static int     bondFlags;
    private static BluetoothAdapter bluetoothAdapter;
    private static BluetoothDevice  bluetoothDevice;
    private static boolean readyToBind;
    private Context context;
    private final BleManager2 scanner = BleManager2.getInstance();
    private final SppClient   sppClient = SppClient.getInstance();
    private final BandComm    bandComm = BandComm.getInstance();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only BOND_STATE_CHANGED is handled. The values 10, 11 and 12 are
            // BluetoothDevice.BOND_NONE, BOND_BONDING and BOND_BONDED.
            if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action)) {
                switch (intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE)) {
                    case 10: Log.i(TAG, "BOND_NONE"); break;
                    case 11: Log.i(TAG, "BOND_BONDING"); break;
                    case 12:
                        Log.i(TAG, "BOND_BONDED");
                        // Once bonding completes, the receiver unregisters itself, so it reports
                        // at most one bonded transition per registration.
                        BleManager.this.context.unregisterReceiver(BleManager.this.receiver);
                        break;
                    default:
                        break;
                }
            }
        }
    };
    BleManager2.ScanListener scanCallback = new BleManager2.ScanListener() {
        @Override public void onDevicesScanned(List<IB_BTDeviceInfo> deviceList) {
            // Scan results go out on event channel 4 with the list attached under "ScannedList".
            JSONObject JsonTemp = buildStatusJson(1, 0, "", "", state, -1, "");
            try {
                JsonTemp.put("ScannedList", deviceList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The notifying flag is set only around each notifyEvent call. Other paths follow the
            // same set, notify, clear order.
            notifying = true;
            notifyEvent(4, JsonTemp);
            notifying = false;
        }
        @Override public void onScanFinished(JSONObject result) {
            int isSuccess = 0, errorCode = 0;
            String equipmentName = "", errorMsg = "", error = "";
            try {
                isSuccess = result.getInt("IsSuccess");
                errorCode = result.getInt("ErrorCode");
                // If any key is missing, the values read before the failure are kept and the rest
                // stay at their defaults. With IsSuccess left at 0 the failure branch runs.
                equipmentName = result.get("EXTRA_DEVICE").toString();
                Log.d(TAG, "CallbackStartScan:"+ result.get("EXTRA_DEVICE").toString() +","+  result.get("EXTRA_NAME").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(isSuccess == 1) {
                state = 3;
                scanedDevice = equipmentName;
                // On success the scanned address is resolved through the adapter and a connection
                // is started immediately, with state 3.
                ensureAdapterAndConnect(bluetoothAdapter.getRemoteDevice(equipmentName));
            } else {
                // -4 means no device was found and -5 means more than one matched. Any other code
                // is reported as unknown.
                if (errorCode == -4) {
                    errorMsg = "No " + deviceName + " scanned";
                    error = "Stoped " + deviceName + " scanning because no device";
                } else if (errorCode == -5) {
                    errorMsg = "Multi " + deviceName + " scaned";
                    error = "Stoped " + deviceName + " scanning because multi device";
                } else {
                    errorMsg = "Unknown error";
                    error = "Unknown error";
                }

                // State 4 is reported to listeners, then state returns to 0, so the scan can be
                // started again.
                state = 4;
                JSONObject json = buildStatusJson(0, errorCode, errorMsg, error, state, -1, "");
                notifying = true;
                notifyEvent(4, json);
                notifying = false;
                state = 0;
            }
        }
        @Override public void onScanStopped(JSONObject arg1) {
            Log.d(TAG, "CallbackStopScan");
            state = 4;
            JSONObject json = buildStatusJson(1, -7, "Stop "+deviceName+" Scan", "Stoped "+deviceName+" scanning from user", state, -1, "");
            notifying = true;
            notifyEvent(4, json);
            notifying = false;
            state = 0;
        }
    };
    ConnectionCallback connectCallback = new ConnectionCallback() {
        @Override public void onStartConnect(JSONObject result) {
            try {
                state = result.getInt("BleState");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject bleJsonData = result;
            // For state 3, a status object replaces the raw result. When a device was already
            // known, the extra field is 2 and the text says a previous device is being
            // reconnected.
            if(state == 3) {
                if(bluetoothDevice != null)
                    bleJsonData = buildStatusJson(1, 0, "Connecting...", "Connecting Previous "+deviceName+"...", state, 2, "");
                else
                    bleJsonData = buildStatusJson(1, 0, "Connecting...",  deviceName + " Connecting...", state, -1, "");
            }
            busy = false;
            notifying = true;
            notifyEvent(4, bleJsonData);
            notifying = false;
        }
        @Override public void onStopConnect(JSONObject result) {
            Log.i(TAG, "BleCallbackStopConnect");
            // Pending connect-timeout work is cancelled before the disconnect is reported, so it
            // cannot fire afterwards.
            connectHandler.removeCallbacksAndMessages(null);
            int connstatus = 0;
            try{
                connstatus = result.getInt("Status");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            JSONObject JsonTemp;
            state = 0;
            // disconnectReason is consumed here and reset to 0, so it affects only one disconnect
            // report. -999 from the link is treated the same as reason 4.
            if(disconnectReason == 1) {
                disconnectReason = 0;
                JsonTemp = buildStatusJson(0, -3, deviceName + " Disconnected", deviceName + " Abnormal Timeout Disconnected", state, -1, "");
            }else if((disconnectReason == 2) || (disconnectReason == 3)) {
                disconnectReason = 0;
                JsonTemp = buildStatusJson(0, -1, deviceName + " Disconnected", deviceName + " Timeout Disconnected", state, -1, "");
            } else if((disconnectReason == 4) || (connstatus == -999)) {
                disconnectReason = 0;
                JsonTemp = buildStatusJson(0, -9, deviceName + " Disconnected", deviceName + " Can not found, Disconnected", state, -1, "");
            } else {
                // With no recorded reason, a nonzero link status is passed through as the error
                // code. Status 0 is reported as a normal disconnect.
                if(connstatus != 0){
                    JsonTemp = buildStatusJson(0, connstatus, deviceName + " Disconnected", deviceName + " Abnormal Disconnected with BLE Errorcode", state, -1, "");
                } else
                    JsonTemp = buildStatusJson(1, 0, deviceName + " Disconnected", deviceName + " Disconnected", state, -1, "");
            }

            notifying = true;
            notifyEvent(4, JsonTemp);
            notifying = false;
            if(stateCallback != null) stateCallback.onStateChanged(JsonTemp);
        }
        @Override public void onConnectReset(boolean isBonded) {
            // Clears the retry count and all pending writes and timeouts so that nothing queued
            // for the previous link runs after a reset.
            retryCount = 0;
            writeHandler.removeCallbacksAndMessages(null);
            connectHandler.removeCallbacksAndMessages(null);
        }
        @Override public void onStartCommunication(boolean isBonded) {
            // send the device-specific initial packet shortly after communication starts
            writeHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    // The device name decides what is sent. For H20 the user packet goes over SPP
                    // when bonded, otherwise over the band link. For any name other than H20 or
                    // "InBodyon", the packet is stored but not sent.
                    if(deviceName.contains("InBodyH20")) {
                        lastPacket = buildPacket((byte)0x48, (byte)0x43, buildUserBytes(password, height, age));
                        if(isBonded) {
                            sppClient.write(lastPacket);
                        } else {
                            bandComm.write(lastPacket, lastPacket.length);
                        }
                    } else if(deviceName.contains("InBodyon")) {
                        lastPacket = new byte[]{'\2', 'W', 12, 10, 'A', 'K', 'C', '\3'};
                        bandComm.write(lastPacket, lastPacket.length);
                    } else {
                        lastPacket = new byte[]{'\2', 'W', 12, 10, 'A', 'K', 'C', '\3'};
                    }
                }
            }, 500L);
            connectHandler.removeCallbacksAndMessages(null);
            retryCount = 0;
            scheckEcg();
        }
        @Override public void onDataReceived(byte[] packet, int len) { handleReceivedData(packet, len); }
    };

    private BleManager() {
        notifying = false;
        eventListener = null;
        disconnectReason = 0;
        stopRequested = false;
        // Both handlers post to the main looper, so delayed writes and timeouts run on the UI
        // thread.
        writeHandler = new Handler(Looper.getMainLooper());
        connectHandler = new Handler(Looper.getMainLooper());
    }

    /* Builds "[prefix;]yyyyMMdd,HHmm" followed by one ",HHmm,HHmm" pair per sleep record and the wake-up time. */
    private String parseSleepData(byte[] data, String prefix) {
        // Too short to hold the header and the start time read from offsets 11 to 15, so no sleep
        // summary is built.
        if (data.length < 16) {
            return "NoSleepData";
        }
        // A value above 99 at offset 6 marks the payload from offset 6 onward as offset by 100;
        // every byte up to the last two is shifted back before use. The final two bytes are left
        // untouched.
        if ((data[6] & 0xff) > 99) {
            for (int index = 6; index < data.length - 2; index++) {
                data[index] = (byte) ((data[index] & 0xff) - 100);
            }
        }
        Calendar calendar = Calendar.getInstance();
        // Offset 11 holds the year as an offset from 2000, e.g. 24 gives 2024. Offsets 12 to 15
        // are month, day, hour and minute, passed to Calendar unchanged.
        calendar.set(data[11] + 2000, data[12], data[13], data[14], data[15]);
        String result;
        if (!"".equals(prefix)) {
            result = String.format(Locale.getDefault(), "%s;%04d%02d%02d,%02d%02d", prefix, Integer.valueOf(data[11] + 2000),
                    Byte.valueOf(data[12]), Byte.valueOf(data[13]), Byte.valueOf(data[14]), Byte.valueOf(data[15]));
        } else {
            result = String.format(Locale.getDefault(), "%04d%02d%02d,%02d%02d", Integer.valueOf(data[11] + 2000),
                    Byte.valueOf(data[12]), Byte.valueOf(data[13]), Byte.valueOf(data[14]), Byte.valueOf(data[15]));
        }
        // Offset 6 is the record count. The second bound stops at the last complete 4-byte record,
        // so a short packet yields fewer pairs instead of an index error. Bytes are signed, so a
        // count read as negative adds no pairs.
        for (int index = 0; index < data[6] && index * 4 + 19 < data.length; index++) {
            Locale locale = Locale.getDefault();
            Object[] args = new Object[5];
            args[0] = result;
            // Each record is four bytes from offset 16: start hour, start minute, end hour, end
            // minute. Record 1 therefore reads offsets 20 to 23.
            int offset = index * 4;
            args[1] = data[offset + 16];
            args[2] = data[offset + 17];
            args[3] = data[offset + 18];
            args[4] = data[offset + 19];
            result = String.format(locale, "%s,%02d%02d,%02d%02d", args);
        }
        // Fields 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE. Only the time of day
        // changes; the date stays the one read from offsets 11 to 13.
        calendar.set(11, data[7]);
        calendar.set(12, data[8]);
        // Hour and minute are packed as hour*256+minute so they compare as one number, e.g. 07:30
        // gives 1822 and 23:10 gives 5898.
        int wakeTime = data[7] << 8 | data[8];
        int startHour = data[14] << 8;
        // wake-up before the start time means the next day
        if (wakeTime < (data[15] | startHour)) {
            // Adding 24 hours leaves the printed hour and minute the same. It only matters if the
            // calendar date is read later.
            calendar.add(11, 24);
        }
        return String.format(Locale.getDefault(), "%s,%02d%02d", result, Integer.valueOf(calendar.get(11)),
                Integer.valueOf(calendar.get(12)));
    }

    /**
     * Sets state to 2 and reports code -6 on the event channel. The state listener is told only
     * for devices whose name lacks "InBodyH20"; H20 devices get a different message text.
     */
    private void notifyReady() {
        state = 2;
        JSONObject json;
        if (!deviceName.contains("InBodyH20")) {
            json = buildStatusJson(1, -6, deviceName + " Connected", deviceName + " Ready for Commucation", state, -1, "");
            ConnectionStateListener listener = stateCallback;
            if (listener != null) {
                listener.onStateChanged(json);
            }
        } else {
            json = buildStatusJson(1, -6, deviceName + " Ready", deviceName + " Ready for InBody Test", state, -1, "");
        }
        notifying = true;
        notifyEvent(4, json);
        notifying = false;
    }
}
