/*
 * Drives one device session. connect or connectByAddress store the user's profile and the target
 * name, and findDevice and initAdapter resolve the device and the adapter. startScan then either
 * scans through BleManager2 or connects straight away, and startConnect opens an SPP link for the
 * two SPP names or a BandComm link for every other name. Bytes come back through
 * connectCallback.onDataReceived into parseResponse, which frames STX-to-ETX packets in the shared
 * static buffer, branches on the two command bytes at offsets 4 and 5, and often answers with the
 * next request built by buildPacket. scheduleCheckComm polls once a second and resends or
 * disconnects based on retryCount, which every received packet resets. Body-composition results
 * become ranges, goals and localized text through calculateResultJson, buildInterpretation and
 * interpretationText.
 */
package inbody.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import com.calretix.inbodysdk.IB_BTDeviceInfo;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The band SDK: connects to an InBody band or scale (BLE, or SPP for H20 and InLabActive), sends its
 * commands, parses every packet it sends back and reports them as JSON events. Keeps all connection
 * and user state in static fields, so every instance shares one device session.
 */
public class BleManager {
    private static final String TAG   = "IB_BleManager";
    /**
     * Read only by checkFirmwareUpdate, as the default of its property lookup. The response must
     * carry IsSuccess and a Data string that holds DownloadUrl.
     */
    private static final String FIRMWARE_CHECK_URL = "https://appapi.vendor.example/main/CheckUpdateBand2New";
    /**
     * startConnect, stopCommunication and the resend in scheduleCheckComm compare deviceName with
     * these two names by exact equality to choose sppClient over transport. Most other checks use
     * contains, so a longer H20 name still takes the H20 protocol branches but uses whichever link
     * the exact test picks.
     */
    private static final String H20_DEVICE = "InBodyH20";
    private static final String LAB_ACTIVE_DEVICE = "InLabActive";
    // Disconnection reason codes
    private static final int REASON_TIMEOUT = 2;
    /**
     * Reason codes read by onStopConnect. REASON_TIMEOUT and REASON_CONNECT_FAIL both give
     * ErrorCode -1 and REASON_TIME_EXCEED gives -9. The value 1, set when a UE packet arrives,
     * gives -3.
     */
    private static final int REASON_CONNECT_FAIL = 3;
    /**
     * Set only by the 15-second connect timeout in startConnect, so a link that never reaches
     * onStartCommunication is reported as not found.
     */
    private static final int REASON_TIME_EXCEED = 4;
    // Bond status
    private static final int BOND_IN_PROGRESS = -2;

    /*  connection state  */
    private static int     state;
    /**
     * Holds the reason for the next disconnect between the call that causes it and onStopConnect.
     * Each reason branch there resets it to 0 after use, so a later plain disconnect is not
     * reported with the old reason.
     */
    private static int     disconnectReason;
    /**
     * Created once by getInstance. The constructor sets eventListener to null, so setEventListener
     * has to be called after the first getInstance.
     */
    private static BleManager instance;
    private static byte[]  receiveBuffer;
    private static int     receiveIndex;
    /**
     * Most recent request sent to the device. parseResponse clears it on every framed packet, so a
     * non-null value means a request is still unanswered. scheduleCheckComm resends it on the
     * third tick, and for H-prefixed and on-scale names it treats it as a timeout on the sixth
     * tick.
     */
    private static byte[]  lastPacket;
    /**
     * Tick count for scheduleCheckComm, reset to 0 by each received packet. Handlers that expect a
     * long wait set it negative to push back the thresholds. From -40 it takes 46 one-second ticks
     * to reach 6, and from -300 it takes 306.
     */
    private static int     retryCount;
    private static int     timeoutCount;
    private static StringBuilder resultBuilder;
    private static StringBuilder dataBuilder;
    private static StringBuilder logBuilder;
    /**
     * Guards the handshake reply: once it is set, a repeated AK makes parseResponse return early.
     * onStartConnect and the UE packet clear it, and the H20 ready reply also sets it.
     */
    private static boolean busy;
    private static boolean stopRequested;
    private static int     receiveStep;
    private static int     expectedLength;
    private static int     receivedLength;
    private static byte[]  receivedPacket;
    private static String  lastResult;
    /**
     * Main-looper handler for delayed sends: the initial packet, the on-scale result request and
     * the ready report after bonding.
     */
    private static Handler writeHandler;
    /**
     * Main-looper handler for the poll ticks, the 15-second connect timeout, the Bluetooth enable
     * retry and the delayed completion events. removeCallbacksAndMessages(null) on it cancels all
     * of them together.
     */
    private static Handler connectHandler;
    private static float   measuredValue;
    /**
     * First condition tested in dispatchEvent; while it is false every event is dropped.
     */
    private static boolean notifying;
    /**
     * Receives all dispatchEvent output, but only while stateListener is null. The constructor
     * clears it.
     */
    private static BleJsonCallback eventListener;
    /**
     * When this is set, dispatchEvent drops everything, so the listener sees only the direct
     * onResult calls from notifyReady (non-H20 names) and from onStopConnect. It also stops
     * initAdapter and ensureAdapterAndConnect from turning on a disabled adapter.
     */
    private static ResultListener stateListener;
    /*  packet parameters  */
    private static int     userAge;
    /**
     * Height in centimetres. Only the profile connect overload changes it, and only with a
     * positive value. Packets carry it as tenths in two bytes, high byte first.
     */
    private static double  height;
    /**
     * Weight in kilograms, encoded the same way as height. The band's BFM in the HC branch is
     * derived from it.
     */
    private static double  weight;
    /**
     * Compared with "M" wherever a sex byte is built: 1 for "M", 0 for anything else. Also passed
     * to calculateResultJson as its gender argument.
     */
    private static String  accountId;
    private static boolean isanonymous;
    /*  target device type (set before scanning)  */
    private static String  deviceName;
    private static String  groupId;
    private static boolean skipWinder;
    private static boolean testStarted;
    /**
     * Target address, taken from the scan result or from findDevice. ensureAdapterAndConnect, the
     * handshake branch and getDeviceInfo (as UUID) all read it.
     */
    private static String  deviceAddress2;
    private static int     writeSeq;
    private static int     bondFlags;
    /**
     * Set by initAdapter, or lazily in ensureAdapterAndConnect. Scanning and connecting pass it on
     * to the link objects.
     */
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Non-null when findDevice located a bonded or cached device. startScan then connects without
     * scanning, and the handshake reply reports readiness instead of calling connectDevice.
     */
    private static BluetoothDevice  bluetoothDevice;
    private static boolean readyToBind;
    // --- instance dependencies ---
    private Context context;
    /**
     * Obtained once per instance. sppClient is used only when deviceName exactly matches one of
     * the two SPP names; transport serves every other link and every band command sent by the
     * public methods.
     */
    private final BleManager2 scanner = BleManager2.getInstance();
    private final SppClient sppClient = SppClient.getInstance();
    private final BandComm transport = BandComm.getInstance();
    /**
     * When true, the next AI reply is reported as event 5 instead of 12 and the flag is cleared.
     */
    private static boolean initialized = false;
    /**
     * Reassembly area for incoming bytes, with counter giving the number of valid bytes at its
     * front. The connect overloads and startConnect replace it with a new 2048-byte array.
     * parseResponse drops any chunk that does not fit in the space left.
     */
    private static byte[] buffer = null;
    private static int counter = 0;
    /**
     * Serial number text and battery value from the handshake reply; getDeviceInfo returns them.
     */
    private static StringBuilder serialNumber = null;
    private static int batteryLevel = 0;
    /**
     * Version text from the AI or A0 reply. The two builders differ only at packet offset 20:
     * firmVersion never includes that byte, and firmVersionFull includes it when it is 'N'.
     * checkFirmwareUpdate and loadFirmware look for "-A" or "-B" in firmVersion.
     */
    private static StringBuilder firmVersion = null;
    private static StringBuilder firmVersionFull = null;
    // Firmware update state
    private static int blockIndex;
    /**
     * Number of 128-byte blocks, rounded up. Example: 300 bytes are 2 full blocks plus a partial
     * one, so 3.
     */
    private static int blockCount;
    /**
     * Firmware length in bytes, set together with firmwareData. The A1 branch sends it as decimal
     * text, and buildFirmwareBlock stops copying at it.
     */
    private static int bufferIndex;
    /**
     * Total item count of the current download. It is taken from the first reply after a start
     * method resets it to 0, and every Percent value is computed against it.
     */
    private static float progress;
    /**
     * Holds "BE" or "HE" after the app echoed that end command, so the device's next BE or HE is
     * reported as completion instead of being echoed again.
     */
    private static String pendingEndCommand;
    private static int connectionState;
    /**
     * Set from the argument of the start methods. When true, the last record of a download is
     * followed by an end or acknowledge command to the device. When false, completion is reported
     * without one.
     */
    private static boolean connected;
    /**
     * True once initAdapter has found an adapter, whether or not it was enabled. isConnected
     * returns it.
     */
    private static boolean adapterReady;
    private static int offset;
    /**
     * When true, connectDevice starts bonding and reports readiness 1 second later instead of at
     * once.
     */
    private static boolean bondSupported;
    private static int attempts;
    /**
     * Firmware image, sent in 128-byte blocks. loadFirmware fills it from a file or an asset, and
     * checkFirmwareUpdate fills it from a download.
     */
    private static byte[] firmwareData;
    /**
     * When true, buildTimeBytes sets its last byte to 1.
     */
    private static boolean active = false;
    private static int receiveLength;
    private static boolean receiving;
    private static boolean updating;
    /**
     * Path from sendFirmwareFile. loadFirmware reads that file once and resets this to empty, so
     * later updates fall back to the online check or the bundled assets.
     */
    private static String firmwarePath;
    private static String deviceModel;
    private static int statusCode;
    private static int modeCode;
    private static int countValue;
    private static double savedValue;
    private static String savedText;
    private static boolean useCallback;
    private static String devName;
    private static String statusText;
    private static int indx;
    private static int numBytes;
    private static int localtemp;

    /**
     * Declares 24 result callbacks; dispatchEvent uses BleJsonCallback, not this interface.
     */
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

    /**
     * Implemented by connectCallback and registered on sppClient or transport with setCallback.
     * Both link events and raw received bytes arrive through it.
     */
    public interface ConnectionCallback {
        void onStartConnect(JSONObject json);

        void onStopConnect(JSONObject json);

        void onConnectReset(boolean bonded);

        void onStartCommunication(boolean bonded);

        void onDataReceived(byte[] data, int length);
    }

    /**
     * Registered by connectDevice before bonding starts. When the state reaches BONDED it
     * unregisters itself from the same context.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only BOND_STATE_CHANGED is handled.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A missing extra gives Integer.MIN_VALUE, which falls to the default case and is
                // ignored.
                switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE)) {
                    case BluetoothDevice.BOND_NONE: Log.i(TAG, "BOND_NONE"); break;
                    case BluetoothDevice.BOND_BONDING: Log.i(TAG, "BOND_BONDING"); break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.i(TAG, "BOND_BONDED");
                        BleManager.this.context.unregisterReceiver(BleManager.this.receiver);
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Registered on the scanner by startScan. Device list updates are forwarded as event 4.
     * onResult either connects to the single device found or reports why it could not, and
     * onCancel reports a user stop. Both failure paths leave state at 0, so startScan can begin
     * again.
     */
    BleManager2.ScanListener scanCallback = new BleManager2.ScanListener() {
        @Override public void onDevicesUpdated(List<IB_BTDeviceInfo> deviceList) {
            // IsSuccess 1 with the current state; -1 leaves IsAlreadyPaired out.
            JSONObject json = buildResult(1, 0, "", "", state, -1, "");
            try {
                json.put("ScannedList", deviceList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The notifying flag is set only around each dispatchEvent call. Other paths follow the
            // same set, notify, clear order.
            notifying = true;
            dispatchEvent(4, json);
            notifying = false;
        }
        @Override public void onResult(JSONObject result) {
            int isSuccess = 0, errorCode = 0;
            String equipmentName = "", errorMsg = "", error = "";
            try {
                // If a key is missing, the exception leaves the defaults (isSuccess 0 and
                // errorCode 0), which end in the unknown-error report below.
                isSuccess = result.getInt("IsSuccess");
                errorCode = result.getInt("ErrorCode");
                equipmentName = result.get("EXTRA_DEVICE").toString();
                Log.d(TAG, "CallbackStartScan:"+ result.get("EXTRA_DEVICE").toString() +","+  result.get("EXTRA_NAME").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(isSuccess == 1) {
                // State 3 marks connecting. The address is kept because ensureAdapterAndConnect
                // and the handshake branch both resolve the device from deviceAddress2.
                state = 3;
                deviceAddress2 = equipmentName;
                ensureAdapterAndConnect(bluetoothAdapter.getRemoteDevice(equipmentName));
            } else {
                // ErrorCode -4 gives the no-device messages and -5 the multiple-device messages.
                // Every other code is reported as unknown.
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

                // Reports with state 4, then returns to 0 so the next startScan takes the idle
                // branch.
                state = 4;
                JSONObject json = buildResult(0, errorCode, errorMsg, error, state, -1, "");
                notifying = true;
                dispatchEvent(4, json);
                notifying = false;
                state = 0;
            }
        }
        @Override public void onCancel(JSONObject arg1) {
            Log.d(TAG, "CallbackStopScan");
            // A user cancel is reported as IsSuccess 1 with ErrorCode -7.
            state = 4;
            JSONObject json = buildResult(1, -7, "Stop "+deviceName+" Scan", "Stoped "+deviceName+" scanning from user", state, -1, "");
            notifying = true;
            dispatchEvent(4, json);
            notifying = false;
            state = 0;
        }
    };
    ConnectionCallback connectCallback = new ConnectionCallback() {
        @Override public void onStartConnect(JSONObject result) {
            try {
                // The link's BleState replaces state; without that key the old value stays.
                state = result.getInt("BleState");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject bleJsonData = result;
            // State 3 means connecting. With a known device the message says so and
            // IsAlreadyPaired is 2; otherwise that key is left out. For other states the link's
            // own JSON is forwarded.
            if(state == 3) {
                if(bluetoothDevice != null)
                    bleJsonData = buildResult(1, 0, "Connecting...", "Connecting Previous "+deviceName+"...", state, 2, "");
                else
                    bleJsonData = buildResult(1, 0, "Connecting...",  deviceName + " Connecting...", state, -1, "");
            }
            // Cleared here so that the handshake reply on this connection is processed.
            busy = false;
            notifying = true;
            dispatchEvent(4, bleJsonData);
            notifying = false;
        }
        @Override public void onStopConnect(JSONObject result) {
            Log.i(TAG, "BleCallbackStopConnect");
            // Cancels the poll ticks, the connect timeout and any delayed result events before
            // reporting, so none of them runs after the link is gone.
            connectHandler.removeCallbacksAndMessages(null);
            int connstatus = 0;
            try{
                connstatus = result.getInt("Status");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            JSONObject json;
            // State is reset first, so every report below carries BleState 0.
            state = 0;
            // Reason 1 comes from a UE packet, REASON_TIMEOUT and REASON_CONNECT_FAIL come from
            // scheduleCheckComm, and REASON_TIME_EXCEED comes from the 15-second connect timeout.
            // A link Status of -999 is treated like REASON_TIME_EXCEED. Example: when the connect
            // timeout fires, ErrorCode is -9 and the reason is cleared.
            if(disconnectReason == 1) {
                disconnectReason = 0;
                json = buildResult(0, -3, deviceName + " Disconnected", deviceName + " Abnormal Timeout Disconnected", state, -1, "");
            }else if((disconnectReason == REASON_TIMEOUT) || (disconnectReason == REASON_CONNECT_FAIL)) {
                disconnectReason = 0;
                json = buildResult(0, -1, deviceName + " Disconnected", deviceName + " Timeout Disconnected", state, -1, "");
            } else if((disconnectReason == REASON_TIME_EXCEED) || (connstatus == -999)) {
                disconnectReason = 0;
                json = buildResult(0, -9, deviceName + " Disconnected", deviceName + " Can not found, Disconnected", state, -1, "");
            } else {
                // With no recorded reason, a nonzero Status is passed through as ErrorCode with
                // IsSuccess 0. Status 0 is a normal disconnect with IsSuccess 1.
                if(connstatus != 0){
                    json = buildResult(0, connstatus, deviceName + " Disconnected", deviceName + " Abnormal Disconnected with BLE Errorcode", state, -1, "");
                } else
                    json = buildResult(1, 0, deviceName + " Disconnected", deviceName + " Disconnected", state, -1, "");
            }

            notifying = true;
            dispatchEvent(4, json);
            notifying = false;
            // The ResultListener gets the same JSON directly, because dispatchEvent sends nothing
            // while it is set.
            if(stateListener != null) stateListener.onResult(json);
        }
        // Resets the poll count and cancels every pending task on both handlers, including a
        // queued initial packet.
        @Override public void onConnectReset(boolean isBonded) {
            retryCount = 0;
            writeHandler.removeCallbacksAndMessages(null);
            connectHandler.removeCallbacksAndMessages(null);
        }
        @Override public void onStartCommunication(boolean isBonded) {
            // send the device-specific initial packet shortly after communication starts
            writeHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    // H20 names get the HC packet carrying sex, age and height. It goes over SPP
                    // when the link reports bonded and over transport otherwise. The on-scale gets
                    // a prebuilt AK handshake packet.
                    if(deviceName.contains("InBodyH20")) {
                        lastPacket = buildPacket((byte)0x48, (byte)0x43, buildUserBytes(accountId, height, userAge));
                        if(isBonded) {
                            sppClient.write(lastPacket);
                        } else {
                            transport.send(lastPacket, lastPacket.length);
                        }
                    } else if(deviceName.contains("InBodyon")) {
                        // These are the same bytes buildPacket gives for AK with no payload and
                        // device byte 'W'. Length bytes 12 and 10 encode 8 - 6 = 2. For the
                        // checksum, 87+12+10+65+75 = 249, its low 6 bits are 57, and 57 + 10 = 67,
                        // which is 'C'.
                        lastPacket = new byte[]{'\2', 'W', 12, 10, 'A', 'K', 'C', '\3'};
                        transport.send(lastPacket, lastPacket.length);
                    } else {
                        // Other bands only store the handshake here without sending it.
                        // scheduleCheckComm sends lastPacket when its count reaches 3, about three
                        // seconds later, unless a packet arrives first and clears it.
                        lastPacket = new byte[]{'\2', 'W', 12, 10, 'A', 'K', 'C', '\3'};
                    }
                }
            }, 500L);
            // Cancels the connect timeout and starts polling again from 0.
            connectHandler.removeCallbacksAndMessages(null);
            retryCount = 0;
            scheduleCheckComm();
        }
        // Raw link bytes go straight to parseResponse, which may hold them until a full packet has
        // arrived.
        @Override public void onDataReceived(byte[] packet, int len) { parseResponse(packet, len); }
    };

    /**
     * Binds both handlers to the main looper, so every posted send, check and delayed event runs
     * on the main thread.
     */
    private BleManager() {
        notifying = false;
        eventListener = null;
        disconnectReason = 0;
        stopRequested = false;
        writeHandler = new Handler(Looper.getMainLooper());
        connectHandler = new Handler(Looper.getMainLooper());
    }

    /* Builds "[prefix;]yyyyMMdd,HHmm" followed by one ",HHmm,HHmm" pair per sleep record and the wake-up time. */
    private String parseSleepData(byte[] data, String prefix) {
        // Fewer than 16 bytes cannot hold the header date, so the caller gets the NoSleepData
        // marker it tests for.
        if (data.length < 16) {
            return "NoSleepData";
        }
        // A count byte above 99 marks values stored with 100 added. 100 is subtracted from every
        // byte from offset 6 to the third-last, in place, so the caller's array changes too.
        // Example: a count of 103 becomes 3.
        if ((data[6] & 0xff) > 99) {
            for (int index = 6; index < data.length - 2; index++) {
                data[index] = (byte) ((data[index] & 0xff) - 100);
            }
        }
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are read back from this calendar; the header text below uses the
        // raw bytes directly.
        calendar.set(data[11] + 2000, data[12], data[13], data[14], data[15]);
        String result;
        if (!"".equals(prefix)) {
            // Example: bytes 14 and 15 of 23 and 10 end the header with 2310. With a prefix, the
            // prefix comes first, followed by a semicolon.
            result = String.format(Locale.getDefault(), "%s;%04d%02d%02d,%02d%02d", prefix, data[11] + 2000,
                    data[12], data[13], data[14], data[15]);
        } else {
            result = String.format(Locale.getDefault(), "%04d%02d%02d,%02d%02d", data[11] + 2000,
                    data[12], data[13], data[14], data[15]);
        }
        // Each record takes four bytes from offset 16 and adds two HHmm values. The loop stops at
        // the record count, or when a record's last byte would pass the end. Example: three
        // records need at least 28 bytes, because the third ends at offset 27.
        for (int index = 0; index < data[6] && index * 4 + 19 < data.length; index++) {
            int offset = index * 4;
            result = String.format(Locale.getDefault(), "%s,%02d%02d,%02d%02d", result,
                    data[offset + 16], data[offset + 17], data[offset + 18], data[offset + 19]);
        }
        // Only the time of day changes; the date stays the one read from offsets 11 to 13.
        calendar.set(Calendar.HOUR_OF_DAY, data[7]);
        calendar.set(Calendar.MINUTE, data[8]);
        // Both sides pack hour*256 + minute, so the comparison is by time of day. Example: a start
        // of 23:10 is 5898 and a wake time of 06:30 is 1566, so the wake time falls on the next
        // day.
        int wakeTime = data[7] << 8 | data[8];
        int startHour = data[14] << 8;
        // wake-up before the start time means the next day
        if (wakeTime < (data[15] | startHour)) {
            calendar.add(Calendar.HOUR_OF_DAY, 24);
        }
        return String.format(Locale.getDefault(), "%s,%02d%02d", result, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    /**
     * Sets state 2 and reports readiness with ErrorCode -6 as event 4. Non-H20 names also go to
     * the ResultListener with a communication-ready message. H20 names get a test-ready message
     * through dispatchEvent only.
     */
    private void notifyReady() {
        state = 2;
        JSONObject json;
        if (!deviceName.contains("InBodyH20")) {
            json = buildResult(1, -6, deviceName + " Connected", deviceName + " Ready for Commucation", state, -1, "");
            ResultListener listener = stateListener;
            if (listener != null) {
                listener.onResult(json);
            }
        } else {
            json = buildResult(1, -6, deviceName + " Ready", deviceName + " Ready for InBody Test", state, -1, "");
        }
        notifying = true;
        dispatchEvent(4, json);
        notifying = false;
    }

    /**
     * Appends a chunk to buffer, then loops, taking out one complete STX-to-ETX packet per pass
     * and handling it by the command pair at offsets 4 and 5. Branches that end with continue and
     * branches that fall through both go on to the next buffered packet. Branches that return
     * leave the rest buffered until the next chunk arrives.
     */
    private void parseResponse(byte[] val, int length) {

        byte[] bb;
        int count;
        int packetLen = 0;

        // A chunk that would overrun the source array or the free space is dropped whole. Example:
        // with 2040 bytes buffered, a 10-byte chunk is discarded.
        if (length < 0 || length > val.length || length > buffer.length - counter)
            return;

        System.arraycopy(val, 0, buffer, counter, length);

        counter += length;

        // Drops any bytes before the first STX so the scan below starts at a packet.
        trimRecvBuffer();

        while(true) {

            // size of all buffered data when this packet is taken out
            int size = counter;

            // bb is sized to everything buffered, and size keeps that total. The size > 8 tests in
            // the branches below compare this total, not the length of this packet alone.
            bb = new byte[size];
            // each packet declares its own length
            packetLen = 0;

            // copy up to the ETX that closes the first complete packet
            for(count=0; count<counter; count++) {
                bb[count] = buffer[count];

                // The declared length is decoded once byte 3 is in, and an ETX only counts after
                // that length, so a 0x03 inside the payload is not taken as the end. Example:
                // length bytes 12 and 10 give 2 + 0 + 4 = 6, so an 8-byte packet ends at index 7.
                if (bb[0] == (byte) 0x02 && count > 2) {

                    // packet length is encoded in 6-bit groups offset by 0x0a
                    if (packetLen == 0)
                        packetLen = (bb[2] - (byte) 0x0a & 0x3f) + ((bb[3] - (byte) 0x0a & 0x3f) << 6) + 4;

                    if (count > packetLen && buffer[count] == (byte) 0x03)
                        break;
                }
            }

            // No ETX was found, so the packet is incomplete and its bytes stay for the next call.
            if(counter == count)
                return;

            // Shifts the remaining bytes left past this packet's ETX and zero-fills the tail.
            for(int i=0; i<buffer.length; i++) {

                if(i + count + 1 < buffer.length)
                    buffer[i] = buffer[i+count+1];
                else
                    buffer[i] = 0;
            }

            // Example: with 20 bytes buffered and the ETX at index 7, 12 bytes remain.
            counter -= count + 1;

            StringBuilder message = new StringBuilder();
            for(byte b : bb) message.append(String.format(Locale.getDefault(), "%02X ", b));
            Log.w("IB_BleManager", "Rcv : " + message.toString());

            // Any packet counts as a reply: polling restarts and the pending request is no longer
            // resent.
            retryCount = 0;
            lastPacket = null;

            try {
            // AK handshake reply. A packet longer than the bare command carries serial number
            // characters from offset 6 up to an ESC (0x1b), and a battery value three bytes before
            // the ETX.
            if(bb[4] == 0x41 && bb[5] == 0x4b) {

                // A repeated handshake returns at once; any bytes buffered after it wait until the
                // next chunk.
                if(busy)
                    return;

                busy = true;

                if(packetLen > 8) {

                    serialNumber = new StringBuilder();
                    int pi = 6;

                    while(pi < count && bb[pi] != 0x1b)
                        serialNumber.append((char)bb[pi++]);

                    batteryLevel = bb[count - 3];

                    Log.i("IB_BleManager", "SerialNumber : " + serialNumber.toString() + ", Battery : " + batteryLevel);
                }

                // With no known device yet, the scanned address is resolved and passed through
                // connectDevice, which saves it and may start bonding. A known device is reported
                // ready directly.
                if(bluetoothDevice == null) {

                    bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress2);
                    connectDevice(bluetoothDevice, deviceAddress2, deviceName);
                } else {

                    notifyReady();
                }

                // The on-scale also gets HO with the phone's date and time (year minus 2000
                // first), three state bytes and two fixed bytes.
                if("InBodyon".equals(deviceName)) {

                    byte[] data = new byte[11];
                    Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH) + 1;
                    int date = c.get(Calendar.DATE);
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int min = c.get(Calendar.MINUTE);
                    int sec = c.get(Calendar.SECOND);

                    data[0] = (byte) (year - 2000);
                    data[1] = (byte) month;
                    data[2] = (byte) date;
                    data[3] = (byte) hour;
                    data[4] = (byte) min;
                    data[5] = (byte) sec;
                    data[6] = (byte) connectionState;
                    data[7] = (byte) attempts;
                    data[8] = (byte) offset;
                    data[9] = (byte) 0x00;
                    data[10] = (byte) 0xf0;

                    byte[] sndData = buildPacket((byte)0x48, (byte)0x4f, data);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);
                }

            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x4f) {

                // HO reply: request HP. The on-scale sequence continues with HP, HW, HS, HI, HM
                // and HR, each reply triggering the next request below.
                byte[] sndData = buildPacket((byte)0x48, (byte)0x50, null);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);
            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x50) {

                // HP is repeated until byte 6 is '1' (0x31); then HW starts the live weight
                // readings.
                if(bb[6] == 0x31) {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x57, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);

                } else {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x50, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);
                }
            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x57) {

                // Weight is big-endian tenths of a kilogram: bytes 0x02 and 0xBC give 700, so 70.0
                // kg. Locale.KOREA keeps a dot as the decimal mark on every device.
                double w = (double) ((bb[6] << 8 & 0xff00) | (bb[7] & 0xff)) / 10;

                String result = "{" + String.format(Locale.KOREA, "\"Weight\":%.1fkg, \"IsComplete\":0}", w);
                JSONObject json = buildResult(1, -10, String.format(Locale.KOREA, "%s Weight %.1fkg", deviceName, w), "", state, -1, result);

                notifying = true;
                dispatchEvent(19, json);
                notifying = false;

                byte[] sndData = buildPacket((byte)0x48, (byte)0x57, null);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);
            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x53) {

                double w = (double) ((bb[6] << 8 & 0xff00) | (bb[7] & 0xff)) / 10;

                String result = "{" + String.format(Locale.KOREA, "\"Weight\":%.1fkg, \"IsComplete\":1}", w);
                JSONObject json = buildResult(1, -10, String.format(Locale.KOREA, "%s Weight %.1fkg", deviceName, w), String.format(Locale.KOREA, "%s Weight %.1fkg", deviceName, w), state, -1, result);

                notifying = true;
                dispatchEvent(19, json);
                notifying = false;

                byte[] data = new byte[4];

                // HS is followed by HI, which carries sex, age and height for the measurement.
                if("M".equals(accountId))
                    data[0] = (byte) 1;
                else
                    data[0] = (byte) 0;

                data[1] = (byte) userAge;

                // Height tenths are split into a high and a low byte: 170.0 cm is 1700, so 6 and
                // 164.
                data[2] = (byte)((int)(height * 10) / 256);
                data[3] = (byte)((int)(height * 10) % 256);

                byte[] sndData = buildPacket((byte)0x48, (byte)0x49, data);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);
            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x49) {

                byte[] sndData = buildPacket((byte)0x48, (byte)0x4d, null);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);
            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x4d) {

                // The progress percentage is byte 6 of the reply.
                String result = "{" + String.format(Locale.getDefault(), "\"Progress\":%d, \"IsComplete\":0}", bb[6]);

                // Until progress reaches 100 the same request is repeated. At 100 the result
                // request goes out on writeHandler after 2000 ms.
                if(bb[6] != 100) {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x4d, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);

                } else {

                    writeHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            byte[] sndData = buildPacket((byte) 0x48, (byte) 0x52, null);
                            lastPacket = sndData;
                            transport.send(sndData, sndData.length);
                        }
                    }, 2000);
                }

                JSONObject json = buildResult(1, 0, String.format(Locale.getDefault(), "%s Test %d%%", deviceName, bb[6]), "", state, -1, result);

                notifying = true;
                dispatchEvent(19, json);
                notifying = false;
            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x52) {

                // formatExtendedRecord returns comma-separated values; the first five are read as
                // height, weight, icw, ecw and a state code.
                String data = formatExtendedRecord(bb);

                String[] token = data.split(",");
                double height = Double.parseDouble(token[0]);
                double weight = Double.parseDouble(token[1]);
                double icw = Double.parseDouble(token[2]);
                double ecw = Double.parseDouble(token[3]);
                // This local state shadows the static field, so the buildResult call below names
                // BleManager.state explicitly.
                int state = (int)Double.parseDouble(token[4]);

                double meter = height / 100.0;
                // BMI is truncated to one decimal. Example: 70 kg at 1.75 m is 22.857; times 10
                // and truncated that is 228, so 22.8.
                double bmi = (int)(weight / (meter * meter) * 10.0) / 10.0;
                // Example: icw 40.0 and weight 70 give 280, truncated and divided by 10, so 28.0.
                double tbw = (int)(icw * weight / 10.0) / 10.0;
                double bmr = 0;

                // Arguments bind by position to calculateResultJson's parameters. tbw arrives as
                // bfm, ecw as smm, icw as pbf, bmr (0) as whr, and the state code as vfl.
                String result = calculateResultJson
                        (userAge, accountId, height, weight, tbw, ecw, icw, bmi, bmr, state);

                JSONObject json = buildResult(1, 0, String.format("%s Test Complete", deviceName), String.format("%s Test Complete", deviceName), BleManager.state, -1, result);

                notifying = true;
                dispatchEvent(19, json);
                notifying = false;
            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x45) {

                JSONObject json = buildResult(0, 0, String.format("%s Error Reveived", deviceName), String.format("%s Error Reveived", deviceName), state, -1, "");

                notifying = true;
                dispatchEvent(19, json);
                notifying = false;
            } else if (deviceName.contains("InBodyH20") && bb[4] == 0x48 && bb[5] == 0x41) {

                // HA from an H20 device is reported as a cancelled test with ErrorCode -7, as
                // event 20.
                JSONObject json = buildResult(0, -7, String.format("%s Test Canceled", deviceName), String.format("%s Pushed Dial or Change Height", deviceName), state, -1, "");

                notifying = true;
                dispatchEvent(20, json);
                notifying = false;
            } else if (deviceName.contains("InBodyH20") && (bb[4] == 0x48 && (bb[5] == 0x43 || bb[5] == 0x52))) {

                // With eight or fewer bytes buffered, an HC or HR from an H20 device is handled as
                // the ready reply. busy is set, and then readiness is reported, or connectDevice
                // runs for a device not yet known.
                if(size <= 8) {

                    busy = true;

                    if(bluetoothDevice == null) {

                        bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress2);
                        connectDevice(bluetoothDevice, deviceAddress2, deviceName);
                        continue;
                    }

                    notifyReady();
                    continue;
                }

                // A longer reply is the full result. It is parsed like the on-scale HR but with
                // formatFullRecord, and reported as event 20 with ErrorCode -8.
                String data = formatFullRecord(bb);

                String[] token = data.split(",");
                double height = Double.parseDouble(token[0]);
                double weight = Double.parseDouble(token[1]);
                double icw = Double.parseDouble(token[2]);
                double ecw = Double.parseDouble(token[3]);
                int state = (int)Double.parseDouble(token[4]);

                double meter = height / 100.0;
                double bmi = (int)(weight / (meter * meter) * 10.0) / 10.0;
                double tbw = (int)(icw * weight / 10.0) / 10.0;
                double bmr = 0;

                String result = calculateResultJson
                        (userAge, accountId, height, weight, tbw, ecw, icw, bmi, bmr, state);

                JSONObject json = buildResult(1, -8, String.format("%s Test Complete", deviceName), String.format("%s InBody Test Complete", deviceName), BleManager.state, -1, result);

                notifying = true;
                dispatchEvent(20, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x49) {

                ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);

                // Both builders are replaced even when the packet is too short to fill them, so
                // getDeviceInfo then sees empty text.
                firmVersion = new StringBuilder();
                firmVersionFull = new StringBuilder();

                // Version characters run from offset 6 to the ESC. Offset 20 is skipped in
                // firmVersion and kept in firmVersionFull only when it is 'N'. This needs a
                // declared length over 18.
                if(packetLen > 18) {

                    for(int i=6; i < count && bb[i] != 0x1b; i++) {

                        if(i == 20) {

                            if(bb[i] == 0x4e)
                                firmVersionFull.append((char)bb[i]);

                            continue;
                        }

                        firmVersion.append((char)bb[i]);
                        firmVersionFull.append((char)bb[i]);
                    }

                    Log.i("IB_BleManager", "FirmVer : " + firmVersion + "FirmVerFull : " + firmVersionFull);
                }

                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;

                // initialized selects event 5 once; later AI replies go out as event 12.
                if(initialized) {

                    initialized = false;
                    dispatchEvent(5, json);
                } else
                    dispatchEvent(12, json);

                notifying = false;

                continue;

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x50) {

                // AP, SS, SE and SA replies only confirm their command. Each reports IsComplete 1,
                // as events 25, 15, 16 and 17 in turn.
                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(25, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x53) {

                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(15, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x45) {

                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(16, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x41) {

                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(17, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x47) {

                // AG asks for a retry: polling gets 46 extra seconds and a Try Again event 10 is
                // sent.
                retryCount = -40;

                String result = "{\"IsComplete\":0}";

                JSONObject json = buildResult(0, -2, deviceName + " Try Again", deviceName + " Try Again", state, -1, result);

                notifying = true;
                dispatchEvent(10, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x48 && (bb[5] == (byte) 0x43 || bb[5] == (byte) 0x42 || bb[5] == (byte) 0x55)) {

                // HC, HB and HU carry body-composition data as little-endian tenths: PBF at 6-7,
                // FFM at 8-9, TBW at 10-11, IMP at 12-13 and SMM at 14-15.
                StringBuilder builder = new StringBuilder();
                builder.append("{");

                if(size > 8) {

                    // For the band name, the time stamp is the phone's clock and height, weight,
                    // age and sex come from the stored profile. Other devices send their own
                    // values at offsets 16 to 27.
                    if("InBodyBand".equals(deviceName)) {

                        Calendar c = Calendar.getInstance();
                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH) + 1;
                        int date = c.get(Calendar.DATE);
                        int hour = c.get(Calendar.HOUR_OF_DAY);
                        int min = c.get(Calendar.MINUTE);
                        int sec = c.get(Calendar.SECOND);
                        double smm = (double) ((bb[15] << 8 & 0xff00) | (bb[14] & 0xff)) / 10;

                        // An SMM below 1.0 is replaced by FFM times 0.5717. Example: FFM 50.0
                        // gives 28.585, printed as 28.6.
                        if(smm < 1.0) {
                            smm = (double) ((bb[9] << 8 & 0xff00) | (bb[8] & 0xff)) / 10;
                            smm *= 0.5717;
                        }

                        builder.append(String.format(Locale.getDefault(), "\"Date\":\"%04d-%02d-%02d\"", year, month, date));
                        builder.append(String.format(Locale.getDefault(), ", \"Time\":\"%02d:%02d:%02d\"", hour, min, sec));
                        builder.append(String
                                .format(Locale.KOREA, ", \"PBF\":%.1f", (double) ((bb[7] << 8 & 0xff00) | (bb[6] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"FFM\":%.1f", (double) ((bb[9] << 8 & 0xff00) | (bb[8] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"TBW\":%.1f", (double) ((bb[11] << 8 & 0xff00) | (bb[10] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"IMP\":%.1f", (double) ((bb[13] << 8 & 0xff00) | (bb[12] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"SMM\":%.1f", smm));
                        // BFM is the stored weight minus FFM: 70.0 and 50.0 give 20.0.
                        builder.append(String
                                .format(Locale.KOREA, ", \"BFM\":%.1f", weight - ((double) ((bb[9] << 8 & 0xff00) | (bb[8] & 0xff)) / 10)));
                        builder.append(String
                                .format(Locale.KOREA, ", \"HEIGHT\":%.1f", height));
                        builder.append(String
                                .format(Locale.KOREA, ", \"WEIGHT\":%.1f", weight));
                        builder.append(String
                                .format(Locale.getDefault(), ", \"AGE\":%d", userAge));
                        builder.append(String
                                .format(Locale.getDefault(), ", \"SEX\":%d", "M".equals(accountId) ? 1 : 0));
                    } else {

                        builder.append(String.format(Locale.getDefault(), "\"Date\":\"%04d-%02d-%02d\"", bb[22] + 2000, bb[23], bb[24]));
                        builder.append(String.format(Locale.getDefault(), ", \"Time\":\"%02d:%02d:%02d\"", bb[25], bb[26], bb[27]));
                        builder.append(String
                                .format(Locale.KOREA, ", \"PBF\":%.1f", (double) ((bb[7] << 8 & 0xff00) | (bb[6] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"FFM\":%.1f", (double) ((bb[9] << 8 & 0xff00) | (bb[8] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"TBW\":%.1f", (double) ((bb[11] << 8 & 0xff00) | (bb[10] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"IMP\":%.1f", (double) ((bb[13] << 8 & 0xff00) | (bb[12] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"SMM\":%.1f", (double) ((bb[15] << 8 & 0xff00) | (bb[14] & 0xff)) / 10));
                        // Here BFM is the reported weight at offsets 18-19 minus FFM.
                        builder.append(String
                                .format(Locale.KOREA, ", \"BFM\":%.1f", ((double) ((bb[19] << 8 & 0xff00) | (bb[18] & 0xff)) / 10) - ((double) ((bb[9] << 8 & 0xff00) | (bb[8] & 0xff)) / 10)));
                        builder.append(String
                                .format(Locale.KOREA, ", \"HEIGHT\":%.1f", (double) ((bb[17] << 8 & 0xff00) | (bb[16] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"WEIGHT\":%.1f", (double) ((bb[19] << 8 & 0xff00) | (bb[18] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.getDefault(), ", \"AGE\":%d", bb[20]));
                        builder.append(String
                                .format(Locale.getDefault(), ", \"SEX\":%d", bb[21]));
                    }
                }

                // HB is the last record: IsGuest comes from byte 28 and IsComplete 1 goes out as
                // event 10. HU is a ready notice: it gives 46 extra seconds of polling and reports
                // ErrorCode -6 as event 10.
                if(bb[5] == (byte) 0x42) {

                    builder.append(String
                            .format(Locale.getDefault(), ", \"IsGuest\":%d", bb[28]));

                    builder.append(", \"IsComplete\":1}");

                    String result = builder.toString();
                    JSONObject json = buildResult(1, -8, deviceName + " Test Completed", "", state, -1, result);

                    notifying = true;
                    dispatchEvent(10, json);
                    notifying = false;

                    continue;
                } else if (bb[5] == (byte) 0x55) {

                    retryCount = -40;

                    builder.append("\"IsComplete\":0}");

                    String result = builder.toString();
                    JSONObject json = buildResult(1, -6, deviceName + " BCA Ready", deviceName + " Connected", state, -1, result);

                    notifying = true;
                    dispatchEvent(10, json);
                    notifying = false;

                    continue;
                }

                // HC is an intermediate record. It is reported as event 6 and followed by a
                // request for the next record, except on the band.
                builder.append(String.format(Locale.getDefault(), ", \"IsGuest\":%d", 0));

                if ("InBodyBand".equals(deviceName))
                    builder.append(", \"IsComplete\":0}");
                else {

                    // The first remaining count becomes the total, and Percent is 100 minus
                    // (remaining - 1) / total * 100. Example: a total of 5 gives 20 at remaining 5
                    // and 100 at remaining 1.
                    if (progress == 0)
                        progress = bb[28];

                    builder.append(String
                            .format(Locale.getDefault(), ", \"Percent\":%d", 100 - (int) ((float) ((float) (bb[28] - 1) / progress) * 100)));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"RemainData\":%d", bb[28]));
                    builder.append(", \"IsComplete\":0}");
                }

                String result = builder.toString();
                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(6, json);
                notifying = false;

                if(!"InBodyBand".equals(deviceName)) {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x43, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);
                }

                continue;
            } else if ("BE".equals(pendingEndCommand) && bb[4] == (byte) 0x42 && bb[5] == (byte) 0x45) {

                // "BE" means the end command was sent while connected, so its echo is reported as
                // completion.
                pendingEndCommand = "";

                // Echo of the app's own BE: completion is reported as event 6.
                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(6, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x42 && bb[5] == (byte) 0x45) {

                String result;
                JSONObject json;

                // A BE from the device: when an end command is expected, BE is echoed and its echo
                // awaited; otherwise completion is reported now.
                if(connected) {
                    pendingEndCommand = "BE";
                    byte[] sndData = buildPacket((byte) 0x42, (byte) 0x45, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);
                } else {

                    result = "{\"IsComplete\":1}";
                    json = buildResult(1, 0, "", "", state, -1, result);

                    notifying = true;
                    dispatchEvent(6, json);
                    notifying = false;
                }

            } else if ((bb[4] == (byte) 0x48 && (bb[5] == (byte) 0x53 || bb[5] == (byte) 0x48 || bb[5] == (byte) 0x52))) {

                // HS, HH and HR carry heart-rate records: HR at 6, little-endian height tenths at
                // 7-8 and weight at 9-10, age at 11, sex at 12, date at 13-15 and time at 16-18.
                StringBuilder builder = new StringBuilder();
                builder.append("{");

                if(size > 8) {

                    builder.append(String
                            .format(Locale.getDefault(), "\"Date\":\"%04d-%02d-%02d\"", bb[13] + 2000, bb[14], bb[15]));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"Time\":\"%02d:%02d:%02d\"", bb[16], bb[17], bb[18]));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"HR\":%d", bb[6]));
                    builder.append(String
                            .format(Locale.KOREA, ", \"HEIGHT\":%.1f", (double) ((bb[8] << 8 & 0xff00) | (bb[7] & 0xff)) / 10));
                    builder.append(String
                            .format(Locale.KOREA, ", \"WEIGHT\":%.1f", (double) ((bb[10] << 8 & 0xff00) | (bb[9] & 0xff)) / 10));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"AGE\":%d", bb[11]));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"SEX\":%d", bb[12]));
                }

                // HH is the last record, reported as event 11 with ErrorCode -8. HR is a ready
                // notice with 36 extra seconds of polling. HS is intermediate and requests the
                // next record.
                if(bb[5] == (byte) 0x48) {

                    builder.append(", \"IsComplete\":1}");

                    String result = builder.toString();
                    JSONObject json = buildResult(1, -8, deviceName + " Test Completed", "", state, -1, result);

                    notifying = true;
                    dispatchEvent(11, json);
                    notifying = false;

                    continue;
                }
                else if (bb[5] == (byte) 0x52) {

                    retryCount = -30;

                    builder.append("\"IsComplete\":0}");

                    String result = builder.toString();
                    JSONObject json = buildResult(1, -6, deviceName + " HR Ready", deviceName + " Connected", state, -1, result);

                    notifying = true;
                    dispatchEvent(11, json);
                    notifying = false;

                    continue;
                }

                // Percent works as in the body-composition branch, using the remaining count at
                // byte 19.
                if (progress == 0)
                    progress = bb[19];

                builder.append(String
                        .format(Locale.getDefault(), ", \"Percent\":%d", 100 - (int) ((float) ((float) (bb[19] - 1) / progress) * 100)));
                builder.append(String
                        .format(Locale.getDefault(), ", \"RemainData\":%d", bb[19]));
                builder.append(", \"IsComplete\":0}");

                String result = builder.toString();
                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(7, json);
                notifying = false;

                byte[] sndData = buildPacket((byte) 0x48, (byte) 0x53, null);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);

                continue;
            } else if ("HE".equals(pendingEndCommand) && bb[4] == (byte) 0x48 && bb[5] == (byte) 0x45) {

                // Echo of the app's own HE: completion is reported as event 7.
                pendingEndCommand = "";

                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(7, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x48 && bb[5] == (byte) 0x45) {

                String result;
                JSONObject json;

                // An HE from the device is handled like BE: it is echoed when an end command is
                // expected, otherwise completion is reported.
                if(connected) {
                    pendingEndCommand = "HE";
                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x45, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);
                } else {

                    result = "{\"IsComplete\":1}";
                    json = buildResult(1, 0, "", "", state, -1, result);

                    notifying = true;
                    dispatchEvent(7, json);
                    notifying = false;
                }

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x43) {

                // AC activity records. The time stamp in bytes 6-10 is moved 30 minutes back, so
                // 10:15 becomes 09:45 and 00:10 rolls back into the previous day.
                Calendar calStart = Calendar.getInstance();
                calStart.set(Calendar.YEAR, bb[6] + 2000);
                calStart.set(Calendar.MONTH, bb[7] - 1);
                calStart.set(Calendar.DATE, bb[8]);
                calStart.set(Calendar.HOUR_OF_DAY, bb[9]);
                calStart.set(Calendar.MINUTE, bb[10]);
                calStart.set(Calendar.SECOND, 0);
                calStart.add(Calendar.MINUTE, -30);

                StringBuilder builder = new StringBuilder();
                builder.append("{");

                builder.append(String
                        .format(Locale.getDefault(), "\"Date\":\"%04d-%02d-%02d\"", calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH) + 1, calStart.get(Calendar.DAY_OF_MONTH)));
                builder.append(String
                        .format(Locale.getDefault(), ", \"Time\":\"%02d:%02d:%02d\"", calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE), calStart.get(Calendar.SECOND)));
                // Counts here are big-endian, high byte first, unlike the little-endian
                // body-composition fields.
                builder.append(String
                        .format(Locale.getDefault(), ", \"Walk\":%d", bb[11] << 8 & 0xff00 | bb[12] & 0xff));
                builder.append(String
                        .format(Locale.getDefault(), ", \"WalkTime\":%d", bb[15]));
                builder.append(String
                        .format(Locale.getDefault(), ", \"WalkCalories\":%d", bb[17] << 8 & 0xff00 | bb[18] & 0xff));
                builder.append(String
                        .format(Locale.getDefault(), ", \"WalkDistance\":%d", bb[21] << 8 & 0xff00 | bb[22] & 0xff));
                builder.append(String
                        .format(Locale.getDefault(), ", \"Run\":%d", bb[13] << 8 & 0xff00 | bb[14] & 0xff));
                builder.append(String
                        .format(Locale.getDefault(), ", \"RunTime\":%d", bb[16]));
                builder.append(String
                        .format(Locale.getDefault(), ", \"RunCalories\":%d", bb[19] << 8 & 0xff00 | bb[20] & 0xff));
                builder.append(String
                        .format(Locale.getDefault(), ", \"RunDistance\":%d", bb[23] << 8 & 0xff00 | bb[24] & 0xff));

                // The total is the remaining count plus one, so the first record already shows
                // progress. Example: remaining 9 gives a total of 10 and Percent 10.
                if (progress == 0)
                    progress = (bb[25] << 8 & 0xff00 | bb[26] & 0xff) + 1;

                builder.append(String
                        .format(Locale.getDefault(), ", \"Percent\":%d", 100 - (int) ((float) ((float) (bb[25] << 8 & 0xff00 | bb[26] & 0xff) / progress) * 100)));
                builder.append(String
                        .format(Locale.getDefault(), ", \"RemainData\":%d", bb[25] << 8 & 0xff00 | bb[26] & 0xff));

                // Non-band devices add a Level character from byte 27 when more than 29 bytes are
                // buffered, and '-' otherwise.
                if(!"InBodyBand".equals(deviceName))
                    builder.append(String
                            .format(Locale.getDefault(), ", \"Level\":\"%c\"", size > 29 ? bb[27] : '-'));

                builder.append(", \"IsComplete\":0}");

                String result = builder.toString();
                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(8, json);
                notifying = false;

                byte[] sndData = buildPacket((byte) 0x41, (byte) 0x43, null);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);

                continue;
            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x45) {

                // AE is the final activity summary. The date and hour come from the packet, the
                // minute and second from the phone's clock, and Percent is fixed at 100.
                Calendar calEnd = Calendar.getInstance();
                StringBuilder builder = new StringBuilder();
                builder.append("{")
                        .append(String.format(Locale.getDefault(), "\"Date\":\"%04d-%02d-%02d\"", bb[6] + 2000, bb[7], bb[8]))
                        .append(String.format(Locale.getDefault(), ", \"Time\":\"%02d:%02d:%02d\"", bb[9], calEnd.get(Calendar.MINUTE), calEnd.get(Calendar.SECOND)))

                        .append(String.format(Locale.getDefault(), ", \"Walk\":%d", (bb[10] << 8 & 0xff00) | (bb[11] & 0xff)))
                        .append(String.format(Locale.getDefault(), ", \"WalkTime\":%d", (bb[14] << 8 & 0xff00) | (bb[15] & 0xff)))
                        .append(String.format(Locale.getDefault(), ", \"WalkCalories\":%d", (bb[18] << 8 & 0xff00) | (bb[19] & 0xff)))
                        .append(String.format(Locale.getDefault(), ", \"WalkDistance\":%d", (bb[22] << 8 & 0xff00) | (bb[23] & 0xff)))

                        .append(String.format(Locale.getDefault(), ", \"Run\":%d", (bb[12] << 8 & 0xff00) | (bb[13] & 0xff)))
                        .append(String.format(Locale.getDefault(), ", \"RunTime\":%d", (bb[16] << 8 & 0xff00) | (bb[17] & 0xff)))
                        .append(String.format(Locale.getDefault(), ", \"RunCalories\":%d", (bb[20] << 8 & 0xff00) | (bb[21] & 0xff)))
                        .append(String.format(Locale.getDefault(), ", \"RunDistance\":%d", (bb[24] << 8 & 0xff00) | (bb[25] & 0xff)))

                        .append("InBodyBand".equals(deviceName)  ? "" :
                                String.format(Locale.getDefault(), ", \"Level\":\"%c\"", size > 28 ? bb[26] : '-'))

                        .append(", \"Percent\":100, \"IsComplete\":1}");

                String result = builder.toString();

                // When an end command is expected, ME is sent before the last event goes out.
                if(connected) {
                    byte [] sndData = buildPacket((byte)0x4d, (byte)0x45, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);
                }

                JSONObject json = buildResult(1, 0, "", "" , state, -1, result);

                notifying = true;
                dispatchEvent(8, json);
                notifying = false;

                continue;
            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x53) {

                // parseSleepData may change bb in place, so the byte dump built next shows the
                // adjusted values.
                String data = parseSleepData(bb, "");

                StringBuilder builder = new StringBuilder();
                message = new StringBuilder();
                builder.append("{");

                for(byte b : bb) message.append(String.format(Locale.getDefault(), "%02X ", b));

                if(!"NoSleepData".equals(data)) {

                    builder.append(String
                            .format(Locale.getDefault(), "\"Sleep\":\"%s\"", data));

                    // The remaining count sits in the fourth-last and third-last buffered bytes,
                    // big-endian.
                    if (progress == 0)
                        progress = (bb[size - 4] << 8 & 0xff00) | (bb[size - 3] & 0xff);

                    builder.append(String
                            .format(Locale.getDefault(), ", \"RemainData\":%d", (bb[size - 4] << 8 & 0xff00) | (bb[size - 3] & 0xff)));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"Percent\":%d", 100 - (int) ((float) (((bb[size - 4] << 8 & 0xff00) | (bb[size - 3] & 0xff)) - 1) / progress * 100)));
                    builder.append(", \"IsComplete\":0}");

                    String result = builder.toString();
                    JSONObject json = buildResult(1, 0, "", message.toString(), state, -1, result);

                    notifying = true;
                    dispatchEvent(9, json);
                    notifying = false;

                    byte[] sndData = buildPacket((byte) 0x41, (byte) 0x53, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);

                } else {

                    // No sleep data is left: Percent 100 and IsComplete 1 are reported, with ME
                    // sent first when an end command is expected.
                    builder.append("\"Percent\":100");
                    builder.append(", \"IsComplete\":1}");

                    if (connected) {

                        byte[] sndData = buildPacket((byte) 0x4d, (byte) 0x45, null);
                        lastPacket = sndData;
                        transport.send(sndData, sndData.length);
                    }

                    String result = builder.toString();
                    JSONObject json = buildResult(1, 0, "", message.toString(), state, -1, result);

                    notifying = true;
                    dispatchEvent(9, json);
                    notifying = false;
                }

                continue;
            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x57) {

                // AW confirms the wake-up request, as event 14.
                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(14, json);
                notifying = false;

                continue;
            } else if (bb[4] == (byte) 0x45 && bb[5] == (byte) 0x54) {

                // ET allows 306 seconds before the poll gives up. EZTraining, Action and Count are
                // bytes 6 to 8.
                retryCount = -300;

                StringBuilder builder = new StringBuilder();

                builder.append("{");

                if(size > 8) {

                    builder.append(String
                            .format(Locale.getDefault(), "\"EZTraining\":%d", bb[6]));
                    builder.append(String
                            .format(Locale.getDefault(), ",\"Action\":%d", bb[7]));
                    builder.append(String
                            .format(Locale.getDefault(), ",\"Count\":%d,", bb[8]));
                }

                builder.append("\"IsComplete\":0}");

                String result = builder.toString();

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(18, json);
                notifying = false;

                continue;
            } else if (bb[4] == (byte) 0x55 && bb[5] == (byte) 0x45) {

                // UE: busy is cleared for the next handshake and reason 1 is set, so the coming
                // disconnect reports ErrorCode -3. transport is then started again with
                // connectCallback.
                busy = false;

                disconnectReason = 1;
                transport.setCallback(connectCallback);
                transport.start();

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x56) {

                // SV, the reply to sendFirmwareFile, ends this call and leaves any later bytes
                // buffered.
                return;

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x30) {

                // A0 starts a firmware update: the version text is parsed as in the AI branch, the
                // image is loaded, and A1 is sent when there is at least one block.
                firmVersion = new StringBuilder();

                firmVersionFull = new StringBuilder();

                if(packetLen > 18) {

                    for(int i=6; i < count && bb[i] != 0x1b; i++) {

                        if(i == 20) {

                            if(bb[i] == 0x4e)
                                firmVersionFull.append((char)bb[i]);

                            continue;
                        }

                        firmVersion.append((char)bb[i]);
                        firmVersionFull.append((char)bb[i]);
                    }

                    Log.i("IB_BleManager", "FirmVer : " + firmVersion + "FirmVerFull : " + firmVersionFull);
                }

                try {

                    // When no image suits this device the call ends. An IOException is only
                    // logged, and the update carries on with whatever blockCount already holds.
                    if(!loadFirmware()) return;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                blockIndex = 0;

                if(blockCount > 0) {

                    byte[] sndData = buildPacket((byte) 0x41, (byte) 0x31, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);
                }

                return;

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x31) {

                // A1 reply: sends A2 with the image length as decimal text followed by an ESC.
                // Example: a 300-byte image sends '300' then 0x1b.
                StringBuilder builder = new StringBuilder();
                builder.append(bufferIndex);
                builder.append(Character.toString((char)0x1b));

                byte[] sndData = buildPacket((byte)0x41, (byte)0x32, builder.toString().getBytes());
                lastPacket = sndData;
                transport.send(sndData, sndData.length);
                return;

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x32) {

                // A2 reply: sends block 0 and reports progress as event 4 with state 5. Example:
                // with 3 blocks this shows 33%.
                byte[] sndData = buildPacket((byte)0x41, (byte)0x33, buildFirmwareBlock());
                lastPacket = sndData;
                transport.send(sndData, sndData.length);

                JSONObject json;

                int percent = (int)((double)(++blockIndex) / blockCount * 100);

                json = buildResult(1, 0, String.format(Locale.getDefault(), "%s Upgrade %d%%", deviceName, percent), "",
                        5, -1, String.format(Locale.getDefault(), "{\"Percent\":%d, \"IsComplete\":0}", percent));

                notifying = true;
                dispatchEvent(4, json);
                notifying = false;

                return;

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x33) {

                // A3 reply: unless byte 6 is 'E' or no block has gone out yet, the next block is
                // sent or completion is reported. Example with 3 blocks: 66% after block 1, 100%
                // after block 2, then the next A3 reports Upgrade Complete with state 6.
                if(bb[6] != (byte)0x45 && blockIndex >= 1) {

                    JSONObject json;

                    if(blockIndex < blockCount) {

                        byte[] sndData = buildPacket((byte) 0x41, (byte) 0x33, buildFirmwareBlock());
                        lastPacket = sndData;
                        transport.send(sndData, sndData.length);

                        int percent = (int)((double)(++blockIndex) / blockCount * 100);

                        json = buildResult(1, 0, String.format(Locale.getDefault(), "%s Upgrade %d%%", deviceName, percent), "",
                                5, -1, String.format(Locale.getDefault(), "{\"Percent\":%d, \"IsComplete\":0}", percent));

                        notifying = true;
                        dispatchEvent(4, json);
                        notifying = false;

                    } else {

                        json = buildResult(1, 0, String.format(Locale.getDefault(), "%s Upgrade Complete", deviceName), String.format(Locale.getDefault(), "%s Firmware Upgrade Done", deviceName),
                                6, -1, String.format(Locale.getDefault(), "{\"Percent\":%d, \"IsComplete\":1}", 100));

                        notifying = true;
                        dispatchEvent(4, json);
                        notifying = false;
                    }

                    return;
                }

                // restart the upgrade from the first block
                blockIndex = 0;

                byte[] sndData = buildPacket((byte) 0x41, (byte) 0x31, null);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);

                return;

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x43) {

                // Replies to the call, message and text notices (SC, SM and SN), and SX, all close
                // the link.
                stopCommunication();
                continue;

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x4d) {

                stopCommunication();
                continue;

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x4e) {

                stopCommunication();
                continue;

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x58) {

                stopCommunication();
                continue;

            } else if (bb[4] == (byte) 0x48 && bb[5] == (byte) 0x50) {

                // HP hourly heart rates: the hour stamp is in bytes 6-9, thirty values in 10-39,
                // and a big-endian remaining count in 40-41.
                int remain;
                JSONObject json;

                if(size > 8) {

                    StringBuilder builder = new StringBuilder();
                    builder.append("{");

                    Calendar calStart = Calendar.getInstance();
                    calStart.set(Calendar.YEAR, bb[6] + 2000);
                    calStart.set(Calendar.MONTH, bb[7] - 1);
                    calStart.set(Calendar.DAY_OF_MONTH, bb[8]);
                    calStart.set(Calendar.HOUR_OF_DAY, bb[9]);
                    calStart.set(Calendar.MINUTE, 0);
                    calStart.set(Calendar.SECOND, 0);

                    builder.append(String
                            .format(Locale.getDefault(), "\"Date\":\"%04d-%02d-%02d\"",
                                    calStart.get(Calendar.YEAR),
                                    calStart.get(Calendar.MONTH) + 1,
                                    calStart.get(Calendar.DAY_OF_MONTH)));

                    builder.append(String
                            .format(Locale.getDefault(), ", \"Time\":\"%02d:%02d:%02d\"",
                                    calStart.get(Calendar.HOUR_OF_DAY),
                                    calStart.get(Calendar.MINUTE),
                                    calStart.get(Calendar.SECOND)));

                    builder.append(String
                            .format(Locale.getDefault(), ", \"HR\":[%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d]",
                                    bb[10], bb[11], bb[12], bb[13], bb[14], bb[15], bb[16], bb[17], bb[18], bb[19],
                                    bb[20], bb[21], bb[22], bb[23], bb[24], bb[25], bb[26], bb[27], bb[28], bb[29],
                                    bb[30], bb[31], bb[32], bb[33], bb[34], bb[35], bb[36], bb[37], bb[38], bb[39]));

                    if (progress == 0)
                        progress = (bb[40] << 8 & 0xff00) | (bb[41] & 0xff);

                    // The remaining value is one less than the reported count, so the last record
                    // gives 0 and IsComplete 1. Example: a first count of 10 sets the total and
                    // shows Percent 10.
                    remain = ((bb[40] << 8 & 0xff00) | (bb[41] & 0xff)) - 1;

                    builder.append(String
                            .format(Locale.getDefault(), ", \"Percent\":%d", 100 - (int) ((float) ((float) (remain / progress) * 100))));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"RemainData\":%d", remain));

                    if(remain > 0)
                        builder.append(", \"IsComplete\":0}");
                    else
                        builder.append(", \"IsComplete\":1}");

                    String result = builder.toString();
                    json = buildResult(1, 0, "", "", state, -1, result);

                } else {

                    String result = "{\"IsComplete\":1}";

                    json = buildResult(1, 0, "", "", state, -1, result);
                    remain = 0;
                }

                // After the last record, with an end command expected, HK is sent and event 21
                // follows 2 seconds later. In every other case HP asks for more and the event goes
                // out at once.
                if(remain < 1 && connected) {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x4b, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);

                    connectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            notifying = true;
                            dispatchEvent(21, json);
                            notifying = false;
                        }
                    }, 2000);
                } else {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x50, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);

                    notifying = true;
                    dispatchEvent(21, json);
                    notifying = false;
                }

                continue;

            } else if (bb[4] == (byte) 0x48 && bb[5] == (byte) 0x54) {

                StringBuilder builder = new StringBuilder();
                builder.append("{");

                JSONObject json;

                if(size > 8) {

                    // HT list: each record is seven bytes from offset 7, read as index, year,
                    // month, day, hour and minute, with one more byte not read. Example: 22
                    // buffered bytes give (22 - 8) / 7 = 2 records.
                    int records = (size - 8) / 7;

                    Calendar calStart = Calendar.getInstance();

                    builder.append(String
                            .format(Locale.getDefault(), "\"DataCnt\":%d, \"Data\":[", bb[6]));

                    for(int i=0; i<records; i++) {

                        calStart.set(Calendar.YEAR, bb[7 + i * 7 + 1] + 2000);
                        calStart.set(Calendar.MONTH, bb[7 + i * 7 + 2] - 1);
                        calStart.set(Calendar.DAY_OF_MONTH, bb[7 + i * 7 + 3]);
                        calStart.set(Calendar.HOUR_OF_DAY, bb[7 + i * 7 + 4]);
                        calStart.set(Calendar.MINUTE, bb[7 + i * 7 + 5]);
                        calStart.set(Calendar.SECOND, 0);

                        if(i == 0 )
                            builder.append(String
                                    .format(Locale.getDefault(), "{\"Index\":%d", bb[7 + i * 7]));
                        else
                            builder.append(String
                                    .format(Locale.getDefault(), ",{\"Index\":%d", bb[7 + i * 7]));

                        builder.append(String
                                .format(Locale.getDefault(), ", \"Date\":\"%04d-%02d-%02d\"",
                                        calStart.get(Calendar.YEAR),
                                        calStart.get(Calendar.MONTH) + 1,
                                        calStart.get(Calendar.DAY_OF_MONTH)));

                        builder.append(String
                                .format(Locale.getDefault(), ", \"Time\":\"%02d:%02d:%02d\"}",
                                        calStart.get(Calendar.HOUR_OF_DAY),
                                        calStart.get(Calendar.MINUTE),
                                        calStart.get(Calendar.SECOND)));
                    }

                    builder.append("], \"IsComplete\":1}");

                    String result = builder.toString();
                    json = buildResult(1, 0, "", "", state, -1, result);

                } else {

                    String result = "{\"IsComplete\":1}";
                    json = buildResult(1, 0, "", "", state, -1, result);
                }

                // With an end command expected, HZ is sent and event 22 follows after 2 seconds.
                if(connected) {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x5a, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);

                    connectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            notifying = true;
                            dispatchEvent(22, json);
                            notifying = false;
                        }
                    }, 2000);

                } else {

                    notifying = true;
                    dispatchEvent(22, json);
                    notifying = false;
                }

                continue;

            } else if (bb[4] == (byte) 0x48 && bb[5] == (byte) 0x4d) {

                int remain;
                JSONObject json;

                if(size > 8) {

                    StringBuilder builder = new StringBuilder();
                    builder.append("{");

                    // HM ECG: the high nibble of byte 6 is the index, and its low nibble together
                    // with byte 7 is a 12-bit remaining count. Example: bytes 0x23 and 0x04 give
                    // index 2 and count 0x304 = 772.
                    builder.append(String
                            .format(Locale.getDefault(), "\"Index\":%d",
                                    (bb[6] & 0xf0) >> 4));

                    // Fifteen big-endian samples at offsets 8 to 37.
                    builder.append(String
                            .format(Locale.getDefault(), ", \"EcgRaw\":[%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d]",
                                    bb[8] << 8 & 0xff00 | bb[9] & 0xff,
                                    bb[10] << 8 & 0xff00 | bb[11] & 0xff,
                                    bb[12] << 8 & 0xff00 | bb[13] & 0xff,
                                    bb[14] << 8 & 0xff00 | bb[15] & 0xff,
                                    bb[16] << 8 & 0xff00 | bb[17] & 0xff,
                                    bb[18] << 8 & 0xff00 | bb[19] & 0xff,
                                    bb[20] << 8 & 0xff00 | bb[21] & 0xff,
                                    bb[22] << 8 & 0xff00 | bb[23] & 0xff,
                                    bb[24] << 8 & 0xff00 | bb[25] & 0xff,
                                    bb[26] << 8 & 0xff00 | bb[27] & 0xff,
                                    bb[28] << 8 & 0xff00 | bb[29] & 0xff,
                                    bb[30] << 8 & 0xff00 | bb[31] & 0xff,
                                    bb[32] << 8 & 0xff00 | bb[33] & 0xff,
                                    bb[34] << 8 & 0xff00 | bb[35] & 0xff,
                                    bb[36] << 8 & 0xff00 | bb[37] & 0xff));

                    if (progress == 0)
                        progress = (bb[6] & 0xf) << 8 | (bb[7] & 0xff);

                    remain = ((bb[6] & 0xf) << 8 | (bb[7] & 0xff)) - 1;

                    builder.append(String
                            .format(Locale.getDefault(), ", \"Percent\":%d", 100 - (int) ((float) ((float) (remain / progress) * 100))));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"RemainData\":%d", remain));

                    if(remain > 0)
                        builder.append(", \"IsComplete\":0}");
                    else
                        builder.append(", \"IsComplete\":1}");

                    String result = builder.toString();
                    json = buildResult(1, 0, "", "", state, -1, result);

                } else {

                    String result = "{\"IsComplete\":1}";

                    json = buildResult(1, 0, "", "", state, -1, result);
                    remain = 0;
                }

                // Last ECG block with an end command expected: HZ is sent, then event 23 follows
                // after 2 seconds.
                if(remain < 1 && connected) {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x5a, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);

                    connectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            notifying = true;
                            dispatchEvent(23, json);
                            notifying = false;
                        }
                    }, 2000);
                } else {

                    notifying = true;
                    dispatchEvent(23, json);
                    notifying = false;
                }

                continue;

            } else if (bb[4] == (byte) 0x48 && bb[5] == (byte) 0x5a) {

                // acknowledgement of HZ needs no handling

            } else if (bb[4] == (byte) 0x48 && bb[5] == (byte) 0x7a) {

                // Hz is reported as event 24 with no JSON and echoed back.
                notifying = true;
                dispatchEvent(24, null);
                notifying = false;

                byte[] sndData = buildPacket((byte) 0x48, (byte) 0x7a, null);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);

                continue;

            }
            } catch (ArrayIndexOutOfBoundsException e) {
                // A packet shorter than its branch reads is logged. It has already left the
                // buffer, and the loop goes on to the next packet.
                Log.w("IB_BleManager", "Packet too short : " + e.getMessage());
            }
        }
    }

    /**
     * With the adapter off, this stops with state 0 when a ResultListener is set; otherwise it
     * enables the adapter and retries startConnect after 1 second. With the adapter on, it fetches
     * the adapter if needed and connects. Both paths resolve the device from deviceAddress2, not
     * from the argument.
     */
    private void ensureAdapterAndConnect(BluetoothDevice connectDevice) {

        if(bluetoothAdapter != null  && !bluetoothAdapter.isEnabled()) {

            if(stateListener != null) {
                Log.i("IB_BleManager", "Bluetooth is turn off");
                state = 0;
                return;
            }

            Log.i("IB_BleManager", "Bluetooth is turn on");
            bluetoothAdapter.enable();

            // The retry after 1 second runs whether or not the adapter has finished turning on.
            connectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    startConnect(bluetoothAdapter.getRemoteDevice(deviceAddress2));
                }
            }, 1000);

            return;
        }

        if (bluetoothAdapter == null)
            bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        startConnect(bluetoothAdapter.getRemoteDevice(deviceAddress2));
    }

    /**
     * Reads the whole body into memory in 4 KB chunks. Any IOException returns null rather than a
     * partial body.
     */
    private byte[] downloadBytes(URL url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream inputStream = url.openStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = inputStream.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return out.toByteArray();
    }

    /**
     * Double-checked creation of the one shared instance.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null)
                    instance = new BleManager();
            }
        }

        return instance;
    }

    /**
     * Returns template text for a key. Placeholder tokens come first and are the same for all
     * locales. Then come Korean for locales containing "ko", Japanese for "ja", the Hant set, the
     * "zh" set, and English for anything else. Hant is tested before zh because a traditional
     * Chinese locale string contains both. Unknown keys give an empty string.
     */
    private String interpretationText(String key, String locale) {

        // Placeholder tokens, the same for every locale
        if (key.equals("interpretation_percent")) return "%";
        if (key.equals("interpretation_percent")) return "%";
        if (key.equals("interpretation_genter")) return "M";
        if (key.equals("interpretation_agecode0")) return "age0";
        if (key.equals("interpretation_agecode1")) return "age1";
        if (key.equals("interpretation_agecode2")) return "age2";
        if (key.equals("interpretation_agecode3")) return "age3";
        // buildInterpretation passes these tokens to replaceAll as regular expressions. '#',
        // letters, digits and '_' have no special meaning there, so each token matches literally.
        if (key.equals("interpretation_x1")) return "#X1#";
        if (key.equals("interpretation_x2")) return "#X2#";
        if (key.equals("interpretation_x3")) return "#X3#";
        if (key.equals("interpretation_x4")) return "#X4#";
        if (key.equals("interpretation_x5")) return "#X5#";
        if (key.equals("interpretation_x6")) return "#X6#";
        if (key.equals("interpretation_x7")) return "#X7#";
        if (key.equals("interpretation_SMMMENT")) return "#SMMMENT#";
        if (key.equals("interpretation_BFMMENT")) return "#BFMMENT#";
        if (key.equals("interpretation_WT")) return "#WT#";
        if (key.equals("interpretation_IWT")) return "#IWT#";
        if (key.equals("interpretation_CBFM")) return "#CBFM#";
        if (key.equals("interpretation_CSMM")) return "#CSMM#";
        if (key.equals("interpretation_SMM")) return "#SMM#";
        if (key.equals("interpretation_ISMM")) return "#ISMM#";
        if (key.equals("interpretation_BFM")) return "#BFM#";
        if (key.equals("interpretation_IBFM")) return "#IBFM#";
        if (key.equals("interpretation_PBF")) return "#PBF#";
        if (key.equals("interpretation_PBF_MIN")) return "#PBF_MIN#";
        if (key.equals("interpretation_PBF_MAX")) return "#PBF_MAX#";
        if (key.equals("interpretation_DSMM")) return "#DSMM#";
        if (key.equals("interpretation_DBFM")) return "#DBFM#";

        //--Korean
        if (locale.contains("ko")) {
            // Korean texts are kept as Unicode escapes. The #...# tokens inside them are filled in
            // by buildInterpretation.
            if (key.equals("interpretation_title")) return "\uacb0\uacfc\ud574\uc124";
            if (key.equals("interpretation_ment_1")) return "\ud68c\uc6d0\ub2d8\uc758 \uccb4\uc911\uc740 #WT#kg\uc774\uba70, \ud68c\uc6d0\ub2d8\uc758 \uc2e0\uc7a5\uc5d0 \uc801\ud569\ud55c \ud45c\uc900 \uccb4\uc911\uc740 #IWT#kg\uc785\ub2c8\ub2e4. ";
            if (key.equals("interpretation_ment_2")) return "\uccb4\uc9c0\ubc29\uc744 #X1# \uadfc\uc721\uc744 #X2# \uade0\ud615\uc801\uc778 \uccb4\uc131\ubd84 \uc0c1\ud0dc\ub97c \ub9cc\ub4e4 \uc218 \uc788\uc2b5\ub2c8\ub2e4.\n\n";
            if (key.equals("interpretation_ment_3")) return "\uadfc\uc721\ub7c9\uc740 #SMM#kg\uc73c\ub85c \ud45c\uc900(#ISMM#kg)#X3##X4#\n\n";
            if (key.equals("interpretation_ment_4")) return "\uccb4\uc9c0\ubc29\ub7c9\uc740 #BFM#kg\uc774\uba70, \ud45c\uc900(#IBFM#kg)#X5##X6#, ";
            if (key.equals("interpretation_ment_5")) return "\uccb4\uc9c0\ubc29\ub960(#PBF##PERCENT#)\uc740 \ud45c\uc900 \ubc94\uc704(#PBF_MIN#~#PBF_MAX##PERCENT#)#X7#";

            if (key.equals("interpretation_ment_6")) return "\n\n \uc138\ud3ec\uc678\uc218\ubd84\ube44\ub294 \ubab8\uc758 50~70%\ub294 \uc218\ubd84\uc73c\ub85c \uc774\ub8e8\uc5b4\uc838 \uc788\uace0 \uc774 \uc218\ubd84\uc740 \uc138\ud3ec \uc548\ucabd\uc758 \uc218\ubd84\uacfc \ubc14\uae65\ucabd\uc758 \uc218\ubd84\uc73c\ub85c \ub098\ub269\ub2c8\ub2e4. \uc138\ud3ec\uc678\uc218\ubd84\ube44\ub294 \uc804\uccb4 \uccb4\uc218\ubd84\uc5d0 \ube44\ud55c \uc138\ud3ec\uc678\uc218\ubd84\uc758 \ube44\uc728\uc785\ub2c8\ub2e4. \uac74\uac15\ud55c \uc0ac\ub78c\uc740 \uc138\ud3ec\uc678\uc218\ubd84\ube44\uac00 \uc77c\uc815\ud558\uc9c0\ub9cc, \uc2ec\uc7a5, \uc2e0\uc7a5, \uac04 \uc9c8\ud658\uc774 \uc788\uac70\ub098 \ud639\uc740 \ud53c\ub85c\ub85c \uc778\ud574 \uc2e0\uccb4\uc758 \ub9ac\ub4ec\uc774 \uae68\uc9c4 \uc0ac\ub78c\uc758 \uacbd\uc6b0\uc5d0\ub294 \uc138\ud3ec\uc678\uc218\ubd84\ube44\uac00 \uc99d\uac00\ud558\uc5ec \ud754\ud788 \ub9d0\ud558\ub294 \ubab8\uc774 \ubd80\uc740 \uc0c1\ud0dc\uac00 \ub420 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
            if (key.equals("interpretation_ment_7")) return "\n\n \ub2e4\ub9ac\uadfc\uc721\ub7c9\uc740 \ubab8\uc744 \uc9c0\ud0f1\ud558\uace0 \uc788\ub294 \ub2e4\ub9ac\uadfc\uc721\uc758 \ubb34\uac8c\uc785\ub2c8\ub2e4. \ubab8\uc758 \ud070 \uadfc\uc721 \uc911 \ud558\ub098\uc5d0 \ud574\ub2f9\ud558\uae30 \ub54c\ubb38\uc5d0 \ub2e4\ub9ac\uadfc\uc721\ub7c9\uc774 \uac10\uc18c\ud558\uba74 \uc804\uccb4 \uadfc\uc721\ub7c9\uc5d0\ub3c4 \uc601\ud5a5\uc774 \ud07d\ub2c8\ub2e4. \ub2e4\ub9ac\uadfc\uc721\ub7c9\uc740 \ub098\uc774\uac00 \ub4e4\uc218\ub85d \uac10\uc18c\ud558\ub294 \uacbd\ud5a5\uc744 \ubcf4\uc774\ubbc0\ub85c \uaddc\uce59\uc801\uc778 \uc6b4\ub3d9\uc744 \ud1b5\ud55c \uad00\ub9ac\uac00 \ud544\uc694\ud569\ub2c8\ub2e4.";

            if (key.equals("interpretation_CBFM_1")) return "#CBFM#kg \uc904\uc774\uace0";
            if (key.equals("interpretation_CBFM_2")) return "#CBFM#kg \ub298\ub9ac\uace0";
            if (key.equals("interpretation_CBFM_3")) return "\uadf8\ub300\ub85c \uc720\uc9c0\ud558\uace0";
            if (key.equals("interpretation_CSMM_1")) return "\uadf8\ub300\ub85c \uc720\uc9c0\ud558\uba74";
            if (key.equals("interpretation_CSMM_2")) return "#CSMM#kg \ub298\ub9ac\uba74";
            if (key.equals("interpretation_CSMM_3")) return "\uadf8\ub300\ub85c \uc720\uc9c0\ud558\uba74";

            if (key.equals("interpretation_DSMM_1")) return "\ubcf4\ub2e4 #DSMM#kg ";
            if (key.equals("interpretation_DSMM_2")) return "\ubcf4\ub2e4 #DSMM#kg ";
            if (key.equals("interpretation_DSMM_3")) return "\uacfc \uac19\uc544";
            if (key.equals("interpretation_Type_plus_1")) return "\uc6d4\ub4f1\ud788 \uc801\uc73c\ubbc0\ub85c \uadfc\uc721\uc744 \ub298\ub9ac\ub294 \uac83\uc774 \ub9e4\uc6b0 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_2")) return "\uc801\uc73c\ubbc0\ub85c \uadfc\uc721\uc744 \ub298\ub9ac\ub294 \uac83\uc774 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_3")) return "\uc870\uae08 \uc801\uc73c\ubbc0\ub85c \uadfc\uc721\uc744 \ub298\ub9ac\ub294 \uac83\uc774 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_4")) return "\uc870\uae08 \ub9ce\uc740 \ud45c\uc900\uc774\ubbc0\ub85c \uadfc\uc721\uc758 \uc720\uc9c0\uac00 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_5")) return "\uc870\uae08 \uc801\uc740 \ud45c\uc900\uc774\ubbc0\ub85c \uadfc\uc721\uc758 \uc720\uc9c0\uac00 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_6")) return "\ud45c\uc900\uc774\ubbc0\ub85c \uadfc\uc721\uc758 \uc720\uc9c0\uac00 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_7")) return "\uc870\uae08 \ub9ce\uc73c\ubbc0\ub85c \uadfc\uc721\uc758 \uc720\uc9c0\uac00 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_8")) return "\ub9ce\uc73c\ubbc0\ub85c \uadfc\uc721\uc758 \uc720\uc9c0\uac00 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_9")) return "\uc6d4\ub4f1\ud788 \ub9ce\uc73c\ubbc0\ub85c \uadfc\uc721\uc758 \uc720\uc9c0\uac00 \uc911\uc694\ud569\ub2c8\ub2e4.";

            if (key.equals("interpretation_DBFM_1")) return "\ubcf4\ub2e4 #DBFM#kg ";
            if (key.equals("interpretation_DBFM_2")) return "\ubcf4\ub2e4 #DBFM#kg ";
            if (key.equals("interpretation_DBFM_3")) return "\uacfc \uac19\uc544";
            if (key.equals("interpretation_Type_minus_1")) return "\uc6d4\ub4f1\ud788 \uc801\uc73c\uba70";
            if (key.equals("interpretation_Type_minus_2")) return "\uc801\uc73c\uba70";
            if (key.equals("interpretation_Type_minus_3")) return "\uc870\uae08 \uc801\uc73c\uba70";
            if (key.equals("interpretation_Type_minus_4")) return "\uc870\uae08 \ub9ce\uc740 \ud45c\uc900\uc774\uba70";
            if (key.equals("interpretation_Type_minus_5")) return "\uc870\uae08 \uc801\uc740 \ud45c\uc900\uc774\uba70";
            if (key.equals("interpretation_Type_minus_6")) return "\ud45c\uc900\uc774\uba70";
            if (key.equals("interpretation_Type_minus_7")) return "\uc870\uae08 \ub9ce\uc73c\uba70";
            if (key.equals("interpretation_Type_minus_8")) return "\ub9ce\uc73c\uba70";
            if (key.equals("interpretation_Type_minus_9")) return "\uc6d4\ub4f1\ud788 \ub9ce\uc73c\uba70";

            if (key.equals("interpretation_PBF_replace")) return "";

            if (key.equals("interpretation_PBF_1")) return "\uc5d0 \uc18d\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_PBF_2")) return "\ubcf4\ub2e4 \ub0ae\uc2b5\ub2c8\ub2e4.";
            if (key.equals("interpretation_PBF_3")) return "\ubcf4\ub2e4 \ub192\uc2b5\ub2c8\ub2e4.";

            if (key.equals("interpretation_smm_us")) return "";
            // Unknown keys in the Korean block end here with an empty string; the other locale
            // blocks fall through to the final return.
            return "";
        }

        //--Japanese
        if (locale.contains("ja")) {
            // Japanese texts, also stored as Unicode escapes, use the same token set as Korean.
            if (key.equals("interpretation_title")) return "\u7d50\u679c\u89e3\u8aac";
            if (key.equals("interpretation_ment_1")) return "\u3042\u306a\u305f\u306e\u4f53\u91cd\u306f#WT#kg\u3067\u3001\u3042\u306a\u305f\u306e\u8eab\u9577\u306b\u9069\u5207\u306a\u6a19\u6e96\u4f53\u91cd\u306f#IWT#kg\u3067\u3059\u3002";
            if (key.equals("interpretation_ment_2")) return "\u4f53\u8102\u80aa\u91cf\u3092#X1#\u3001\u7b4b\u8089\u91cf\u3092#X2#\u5747\u8861\u306e\u53d6\u308c\u305f\u4f53\u6210\u5206\u72b6\u614b\u306b\u306a\u308a\u307e\u3059\u3002\n\n";
            if (key.equals("interpretation_ment_3")) return "\u9aa8\u683c\u7b4b\u91cf\u306f#SMM#kg\u3067\u3001\u6a19\u6e96(#ISMM#kg)#X3##X4#";
            if (key.equals("interpretation_ment_4")) return "\u4f53\u8102\u80aa\u91cf\u306f#BFM#kg\u3067\u3001\u6a19\u6e96(#IBFM#kg)#X5##X6#";
            if (key.equals("interpretation_ment_5")) return "\u4f53\u8102\u80aa\u7387(#PBF##PERCENT#)\u306f\u6a19\u6e96\u7bc4\u56f2(#PBF_MIN#~#PBF_MAX##PERCENT#)#X7#";

            if (key.equals("interpretation_ment_6")) return "\n\n \u4f53\u306e50~70%\u306f\u6c34\u5206\u3067\u69cb\u6210\u3055\u308c\u3066\u304a\u308a\u3001\u3053\u306e\u6c34\u5206\u306f\u7d30\u80de\u5185\u3068\u7d30\u80de\u5916\u306e\u6c34\u5206\u306b\u5206\u304b\u308c\u307e\u3059\u3002\u7d30\u80de\u5916\u6c34\u5206\u6bd4\u306f\u5168\u4f53\u4f53\u6c34\u5206\u306b\u5bfe\u3059\u308b\u7d30\u80de\u5916\u6c34\u5206\u306e\u5272\u5408\u3067\u3059\u3002\u5065\u5e38\u4eba\u306f\u7d30\u80de\u5916\u6c34\u5206\u6bd4\u304c\u4e00\u5b9a\u3067\u3059\u304c\u3001\u5fc3\u30fb\u814e\u30fb\u809d\u75be\u60a3\u3092\u6301\u3063\u3066\u3044\u305f\u308a\u3001\u6804\u990a\u72b6\u614b\u304c\u60aa\u3044\u5834\u5408\u3001\u7d30\u80de\u5916\u6c34\u5206\u6bd4\u304c\u5897\u52a0\u3057\u3066\u4f53\u304c\u3080\u304f\u3080\u3053\u3068\u304c\u3042\u308a\u307e\u3059\u3002";
            if (key.equals("interpretation_ment_7")) return "\n\n \u4e0b\u534a\u8eab\u7b4b\u8089\u91cf\u306f\u4f53\u3092\u652f\u3048\u3066\u3044\u308b\u811a\u306e\u7b4b\u8089\u91cf\u306e\u91cd\u3055\u3067\u3059\u3002\u4f53\u306e\u5927\u304d\u3044\u7b4b\u8089\u306e\u4e00\u3064\u3067\u3082\u3042\u308b\u305f\u3081\u3001\u4e0b\u534a\u8eab\u7b4b\u8089\u91cf\u304c\u6e1b\u5c11\u3059\u308b\u3068\u5168\u4f53\u306e\u7b4b\u8089\u91cf\u306b\u3082\u5f71\u97ff\u3092\u53ca\u307c\u3057\u307e\u3059\u3002\u4e0b\u534a\u8eab\u7b4b\u8089\u91cf\u306f\u52a0\u9f62\u306b\u3088\u3063\u3066\u6e1b\u5c11\u3059\u308b\u50be\u5411\u304c\u3042\u308b\u305f\u3081\u3001\u5b9a\u671f\u7684\u306a\u904b\u52d5\u306b\u3088\u308b\u7ba1\u7406\u304c\u5fc5\u8981\u3067\u3059\u3002";

            if (key.equals("interpretation_CBFM_1")) return "#CBFM#kg\u6e1b\u3089\u3057";
            if (key.equals("interpretation_CBFM_2")) return "#CBFM#kg\u5897\u3084\u3057";
            if (key.equals("interpretation_CBFM_3")) return "\u3053\u306e\u307e\u307e\u7dad\u6301\u3057";
            if (key.equals("interpretation_CSMM_1")) return "\u3053\u306e\u307e\u307e\u7dad\u6301\u3059\u308b\u3068\u3001";
            if (key.equals("interpretation_CSMM_2")) return "#CSMM#kg\u5897\u3084\u3059\u3068\u3001";
            if (key.equals("interpretation_CSMM_3")) return "\u3053\u306e\u307e\u307e\u7dad\u6301\u3059\u308b\u3068\u3001";

            if (key.equals("interpretation_DSMM_1")) return "\u3088\u308a#DSMM#kg";
            if (key.equals("interpretation_DSMM_2")) return "\u3088\u308a#DSMM#kg";
            if (key.equals("interpretation_DSMM_3")) return "\u3068\u540c\u3058";
            if (key.equals("interpretation_Type_plus_1")) return "\u3068\u3066\u3082\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_plus_2")) return "\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_plus_3")) return "\u3084\u3084\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_plus_4")) return "\u50c5\u304b\u306b\u591a\u304f\u3001";
            if (key.equals("interpretation_Type_plus_5")) return "\u50c5\u304b\u306b\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_plus_6")) return "\u5024\u3067\u3001";
            if (key.equals("interpretation_Type_plus_7")) return "\u3084\u3084\u591a\u304f\u3001";
            if (key.equals("interpretation_Type_plus_8")) return "\u591a\u304f\u3001";
            if (key.equals("interpretation_Type_plus_9")) return "\u3068\u3066\u3082\u591a\u304f\u3001";

            if (key.equals("interpretation_DBFM_1")) return "\u3088\u308a#DBFM#kg";
            if (key.equals("interpretation_DBFM_2")) return "\u3088\u308a#DBFM#kg";
            if (key.equals("interpretation_DBFM_3")) return "\u3068\u540c\u3058";
            if (key.equals("interpretation_Type_minus_1")) return "\u3068\u3066\u3082\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_minus_2")) return "\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_minus_3")) return "\u3084\u3084\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_minus_4")) return "\u50c5\u304b\u306b\u591a\u304f\u3001";
            if (key.equals("interpretation_Type_minus_5")) return "\u50c5\u304b\u306b\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_minus_6")) return "\u5024\u3067\u3001";
            if (key.equals("interpretation_Type_minus_7")) return "\u3084\u3084\u591a\u304f\u3001";
            if (key.equals("interpretation_Type_minus_8")) return "\u591a\u304f\u3001";
            if (key.equals("interpretation_Type_minus_9")) return "\u3068\u3066\u3082\u591a\u304f\u3001";

            if (key.equals("interpretation_PBF_replace")) return "";

            if (key.equals("interpretation_PBF_1")) return "\u306b\u8a72\u5f53\u3057\u307e\u3059\u3002";
            if (key.equals("interpretation_PBF_2")) return "\u3088\u308a\u4f4e\u3044\u3067\u3059\u3002";
            if (key.equals("interpretation_PBF_3")) return "\u3088\u308a\u9ad8\u3044\u3067\u3059\u3002";

            if (key.equals("interpretation_smm_us")) return "\u9aa8\u683c\u7b4b\u91cf";

        } else if(locale.contains("Hant")) {
            //--Chinese, for locales tagged Hant
            if (key.equals("interpretation_title")) return "\u7ed3\u679c\u9879\u76ee\u89e3\u6790";
            // The texts in this block match the zh set below. Their sentences use #X1# to #X7# in
            // a different order from Korean.
            if (key.equals("interpretation_ment_1")) return "\u60a8\u7684\u4f53\u91cd\u662f#WT#kg\u3002\u60a8\u7684\u7406\u60f3\u4f53\u91cd\u662f#IWT#kg\u3002 ";
            if (key.equals("interpretation_ment_2")) return "\u808c\u8089\u91cf\u662f#SMM#kg\u3002#X3#\u3002\n";
            if (key.equals("interpretation_ment_3")) return "\u60a8\u7684\u4f53\u8102\u80aa\u542b\u91cf\u662f#BFM#kg\u3002";
            if (key.equals("interpretation_ment_4")) return "#X5#\u3002\u4f53\u8102\u767e\u5206\u6bd4\u662f#PBF##PERCENT#, #X7#\u6b63\u5e38\u8303\u56f4(#PBF_MIN#~#PBF_MAX##PERCENT#)\u3002\n";
            if (key.equals("interpretation_ment_5")) return "\u4e3a\u4e86\u8fbe\u5230\u60a8\u7684\u7406\u60f3\u503c, \u5e94#X1#\u4f53\u8102\u80aa\u542b\u91cf, #X2#\u808c\u8089\u91cf\u3002";

            if (key.equals("interpretation_ment_6")) return "\n\n \u8eab\u4f53\u768450~70%\u7531\u6c34\u5206\u6784\u6210\uff0c \u6c34\u5206\u53c8\u5206\u4e3a\u7ec6\u80de\u5185\u6c34\u5206\u548c\u7ec6\u80de\u5916\u6c34\u5206\u3002\u7ec6\u80de\u5916\u6c34\u5206\u6bd4\u7387\u662f\u8eab\u4f53\u603b\u6c34\u5206\u4e2d\u7ec6\u80de\u5916\u6c34\u5206\u6240\u5360\u7684\u6bd4\u4f8b\u3002  \u5065\u5eb7\u7684\u4eba\u7ec6\u80de\u5916\u6c34\u5206\u6bd4\u7387\u4e00\u822c\u76f8\u5bf9\u56fa\u5b9a,\u4f46\u662f\u6709\u5fc3\u810f\u3001\u80be\u810f\u3001\u809d\u810f\u75be\u75c5\u7684\u60a3\u8005\u5219\u5bb9\u6613\u56e0\u4e3a\u75b2\u52b3\uff0c\u8eab\u4f53\u89c4\u5f8b\u7d0a\u4e71\u800c\u9020\u6210\u7684\u7ec6\u80de\u5916\u6c34\u5206\u6bd4\u7387\u589e\u52a0\uff0c\u5373\u6211\u4eec\u5e38\u8bf4\u7684\u6d6e\u80bf\u72b6\u6001\u3002";
            if (key.equals("interpretation_ment_7")) return "\n\n \u4e0b\u80a2\u808c\u8089\u91cf\u662f\u652f\u6491\u8eab\u4f53\u7684\u817f\u90e8\u808c\u8089\u7684\u91cd\u91cf\u3002\u4e0b\u80a2\u808c\u8089\u5c5e\u4e8e\u8eab\u4f53\u5927\u808c\u8089\u4e2d\u7684\u4e00\u9879\uff0c\u56e0\u6b64\u4e0b\u80a2\u808c\u8089\u51cf\u5c11\u7684\u8bdd\u5bf9\u6574\u4f53\u808c\u8089\u91cf\u7684\u5f71\u54cd\u4e5f\u6bd4\u8f83\u5927\u3002\u4e0b\u80a2\u808c\u8089\u91cf\u968f\u7740\u5e74\u9f84\u7684\u589e\u957f\uff0c\u6709\u51cf\u5c11\u7684\u8d8b\u52bf\uff0c\u56e0\u6b64\u9700\u8981\u901a\u8fc7\u6709\u89c4\u5f8b\u7684\u8fd0\u52a8\u8fdb\u884c\u7ba1\u7406\u3002";

            if (key.equals("interpretation_CBFM_1")) return "\u51cf\u5c11#CBFM#kg\u7684";
            if (key.equals("interpretation_CBFM_2")) return "\u589e\u52a0#CBFM#kg\u7684";
            if (key.equals("interpretation_CBFM_3")) return "\u7ef4\u6301";
            if (key.equals("interpretation_CSMM_1")) return "\u7ef4\u6301";
            if (key.equals("interpretation_CSMM_2")) return "\u589e\u52a0#CSMM#kg\u7684";
            if (key.equals("interpretation_CSMM_3")) return "\u7ef4\u6301";

            if (key.equals("interpretation_DSMM_1")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u808c\u8089\u91cf(#ISMM#kg)\u9ad8#DSMM#kg";
            if (key.equals("interpretation_DSMM_2")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u808c\u8089\u91cf(#ISMM#kg)\u4f4e#DSMM#kg";
            if (key.equals("interpretation_DSMM_3")) return "\u4e0e\u60a8\u7684\u7406\u60f3\u808c\u8089\u91cf(#ISMM#kg)\u76f8\u540c";

            if (key.equals("interpretation_Type_plus_1")) return "\u7279\u522b\u4f4e";
            if (key.equals("interpretation_Type_plus_2")) return "\u4f4e";
            if (key.equals("interpretation_Type_plus_3")) return "\u504f\u4f4e";
            if (key.equals("interpretation_Type_plus_4")) return "\u9ad8\u4e8e\u6b63\u5e38\u6807\u51c6";
            if (key.equals("interpretation_Type_plus_5")) return "\u4f4e\u4e8e\u6b63\u5e38\u8303\u56f4";
            if (key.equals("interpretation_Type_plus_6")) return "\u6807\u51c6";
            if (key.equals("interpretation_Type_plus_7")) return "\u504f\u9ad8";
            if (key.equals("interpretation_Type_plus_8")) return "\u9ad8";
            if (key.equals("interpretation_Type_plus_9")) return "\u7279\u522b\u9ad8";

            if (key.equals("interpretation_DBFM_1")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u8102\u80aa\u91cf(#IBFM#kg)\u9ad8#DBFM#kg";
            if (key.equals("interpretation_DBFM_2")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u8102\u80aa\u91cf(#IBFM#kg)\u4f4e#DBFM#kg";
            if (key.equals("interpretation_DBFM_3")) return "\u4e0e\u60a8\u7684\u7406\u60f3\u8102\u80aa\u91cf(#IBFM#kg)\u76f8\u540c";

            if (key.equals("interpretation_Type_minus_1")) return "\u7279\u522b\u4f4e";
            if (key.equals("interpretation_Type_minus_2")) return "\u4f4e";
            if (key.equals("interpretation_Type_minus_3")) return "\u504f\u4f4e";
            if (key.equals("interpretation_Type_minus_4")) return "\u9ad8\u4e8e\u6b63\u5e38\u6807\u51c6";
            if (key.equals("interpretation_Type_minus_5")) return "\u4f4e\u4e8e\u6b63\u5e38\u6807\u51c6";
            if (key.equals("interpretation_Type_minus_6")) return "\u6807\u51c6";
            if (key.equals("interpretation_Type_minus_7")) return "\u504f\u9ad8";
            if (key.equals("interpretation_Type_minus_8")) return "\u9ad8";
            if (key.equals("interpretation_Type_minus_9")) return "\u975e\u5e38\u9ad8";

            // PBF_replace is the text that follows #X7# in ment_4 for these locales;
            // buildInterpretation removes it together with #X7# in the in-range case.
            if (key.equals("interpretation_PBF_replace")) return "\u6b63\u5e38\u8303\u56f4";

            if (key.equals("interpretation_PBF_1")) return "\u5728\u6b63\u5e38\u8303\u56f4\u5185";
            if (key.equals("interpretation_PBF_2")) return "\u4f4e\u4e8e";
            if (key.equals("interpretation_PBF_3")) return "\u9ad8\u4e8e";

            if (key.equals("interpretation_smm_us")) return "\u9aa8\u9abc\u808c\u8d28\u91cf";

        } else if(locale.contains("zh")) {

            //--Chinese
            if (key.equals("interpretation_title")) return "\u7ed3\u679c\u9879\u76ee\u89e3\u6790";
            if (key.equals("interpretation_ment_1")) return "\u60a8\u7684\u4f53\u91cd\u662f#WT#kg\u3002\u60a8\u7684\u7406\u60f3\u4f53\u91cd\u662f#IWT#kg\u3002 ";
            if (key.equals("interpretation_ment_2")) return "\u808c\u8089\u91cf\u662f#SMM#kg\u3002#X3#\u3002\n";
            if (key.equals("interpretation_ment_3")) return "\u60a8\u7684\u4f53\u8102\u80aa\u542b\u91cf\u662f#BFM#kg\u3002";
            if (key.equals("interpretation_ment_4")) return "#X5#\u3002\u4f53\u8102\u767e\u5206\u6bd4\u662f#PBF##PERCENT#, #X7#\u6b63\u5e38\u8303\u56f4(#PBF_MIN#~#PBF_MAX##PERCENT#)\u3002\n";
            if (key.equals("interpretation_ment_5")) return "\u4e3a\u4e86\u8fbe\u5230\u60a8\u7684\u7406\u60f3\u503c, \u5e94#X1#\u4f53\u8102\u80aa\u542b\u91cf, #X2#\u808c\u8089\u91cf\u3002";

            if (key.equals("interpretation_ment_6")) return "\n\n \u8eab\u4f53\u768450~70%\u7531\u6c34\u5206\u6784\u6210\uff0c \u6c34\u5206\u53c8\u5206\u4e3a\u7ec6\u80de\u5185\u6c34\u5206\u548c\u7ec6\u80de\u5916\u6c34\u5206\u3002\u7ec6\u80de\u5916\u6c34\u5206\u6bd4\u7387\u662f\u8eab\u4f53\u603b\u6c34\u5206\u4e2d\u7ec6\u80de\u5916\u6c34\u5206\u6240\u5360\u7684\u6bd4\u4f8b\u3002  \u5065\u5eb7\u7684\u4eba\u7ec6\u80de\u5916\u6c34\u5206\u6bd4\u7387\u4e00\u822c\u76f8\u5bf9\u56fa\u5b9a,\u4f46\u662f\u6709\u5fc3\u810f\u3001\u80be\u810f\u3001\u809d\u810f\u75be\u75c5\u7684\u60a3\u8005\u5219\u5bb9\u6613\u56e0\u4e3a\u75b2\u52b3\uff0c\u8eab\u4f53\u89c4\u5f8b\u7d0a\u4e71\u800c\u9020\u6210\u7684\u7ec6\u80de\u5916\u6c34\u5206\u6bd4\u7387\u589e\u52a0\uff0c\u5373\u6211\u4eec\u5e38\u8bf4\u7684\u6d6e\u80bf\u72b6\u6001\u3002";
            if (key.equals("interpretation_ment_7")) return "\n\n \u4e0b\u80a2\u808c\u8089\u91cf\u662f\u652f\u6491\u8eab\u4f53\u7684\u817f\u90e8\u808c\u8089\u7684\u91cd\u91cf\u3002\u4e0b\u80a2\u808c\u8089\u5c5e\u4e8e\u8eab\u4f53\u5927\u808c\u8089\u4e2d\u7684\u4e00\u9879\uff0c\u56e0\u6b64\u4e0b\u80a2\u808c\u8089\u51cf\u5c11\u7684\u8bdd\u5bf9\u6574\u4f53\u808c\u8089\u91cf\u7684\u5f71\u54cd\u4e5f\u6bd4\u8f83\u5927\u3002\u4e0b\u80a2\u808c\u8089\u91cf\u968f\u7740\u5e74\u9f84\u7684\u589e\u957f\uff0c\u6709\u51cf\u5c11\u7684\u8d8b\u52bf\uff0c\u56e0\u6b64\u9700\u8981\u901a\u8fc7\u6709\u89c4\u5f8b\u7684\u8fd0\u52a8\u8fdb\u884c\u7ba1\u7406\u3002";

            if (key.equals("interpretation_CBFM_1")) return "\u51cf\u5c11#CBFM#kg\u7684";
            if (key.equals("interpretation_CBFM_2")) return "\u589e\u52a0#CBFM#kg\u7684";
            if (key.equals("interpretation_CBFM_3")) return "\u7ef4\u6301";
            if (key.equals("interpretation_CSMM_1")) return "\u7ef4\u6301";
            if (key.equals("interpretation_CSMM_2")) return "\u589e\u52a0#CSMM#kg\u7684";
            if (key.equals("interpretation_CSMM_3")) return "\u7ef4\u6301";

            if (key.equals("interpretation_DSMM_1")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u808c\u8089\u91cf(#ISMM#kg)\u9ad8#DSMM#kg";
            if (key.equals("interpretation_DSMM_2")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u808c\u8089\u91cf(#ISMM#kg)\u4f4e#DSMM#kg";
            if (key.equals("interpretation_DSMM_3")) return "\u4e0e\u60a8\u7684\u7406\u60f3\u808c\u8089\u91cf(#ISMM#kg)\u76f8\u540c";

            if (key.equals("interpretation_Type_plus_1")) return "\u7279\u522b\u4f4e";
            if (key.equals("interpretation_Type_plus_2")) return "\u4f4e";
            if (key.equals("interpretation_Type_plus_3")) return "\u504f\u4f4e";
            if (key.equals("interpretation_Type_plus_4")) return "\u9ad8\u4e8e\u6b63\u5e38\u6807\u51c6";
            if (key.equals("interpretation_Type_plus_5")) return "\u4f4e\u4e8e\u6b63\u5e38\u8303\u56f4";
            if (key.equals("interpretation_Type_plus_6")) return "\u6807\u51c6";
            if (key.equals("interpretation_Type_plus_7")) return "\u504f\u9ad8";
            if (key.equals("interpretation_Type_plus_8")) return "\u9ad8";
            if (key.equals("interpretation_Type_plus_9")) return "\u7279\u522b\u9ad8";

            if (key.equals("interpretation_DBFM_1")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u8102\u80aa\u91cf(#IBFM#kg)\u9ad8#DBFM#kg";
            if (key.equals("interpretation_DBFM_2")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u8102\u80aa\u91cf(#IBFM#kg)\u4f4e#DBFM#kg";
            if (key.equals("interpretation_DBFM_3")) return "\u4e0e\u60a8\u7684\u7406\u60f3\u8102\u80aa\u91cf(#IBFM#kg)\u76f8\u540c";

            if (key.equals("interpretation_Type_minus_1")) return "\u7279\u522b\u4f4e";
            if (key.equals("interpretation_Type_minus_2")) return "\u4f4e";
            if (key.equals("interpretation_Type_minus_3")) return "\u504f\u4f4e";
            if (key.equals("interpretation_Type_minus_4")) return "\u9ad8\u4e8e\u6b63\u5e38\u6807\u51c6";
            if (key.equals("interpretation_Type_minus_5")) return "\u4f4e\u4e8e\u6b63\u5e38\u6807\u51c6";
            if (key.equals("interpretation_Type_minus_6")) return "\u6807\u51c6";
            if (key.equals("interpretation_Type_minus_7")) return "\u504f\u9ad8";
            if (key.equals("interpretation_Type_minus_8")) return "\u9ad8";
            if (key.equals("interpretation_Type_minus_9")) return "\u975e\u5e38\u9ad8";

            if (key.equals("interpretation_PBF_replace")) return "\u6b63\u5e38\u8303\u56f4";

            if (key.equals("interpretation_PBF_1")) return "\u5728\u6b63\u5e38\u8303\u56f4\u5185";
            if (key.equals("interpretation_PBF_2")) return "\u4f4e\u4e8e";
            if (key.equals("interpretation_PBF_3")) return "\u9ad8\u4e8e";

            if (key.equals("interpretation_smm_us")) return "\u9aa8\u9abc\u808c\u8d28\u91cf";

        } else {
            //--English, also the fallback for every other locale
            if (key.equals("interpretation_title")) return "Interpretation";
            // English texts are the fallback for every unmatched locale. Their #X# tokens take
            // single words and the recommendation sentence chosen in buildInterpretation.
            if (key.equals("interpretation_ment_1")) return "Your weight is #WT#kg, which is #X1# the normal range for someone of your height and gender. ";
            if (key.equals("interpretation_ment_2")) return "Your Muscle Mass (#SMM#kg) is #X2# the normal range and ";
            // #X3# and #X4# sit next to each other: X3 becomes 'also ' or nothing, and X4 the fat
            // rating.
            if (key.equals("interpretation_ment_3")) return "your Body Fat Mass (#BFM#kg) is #X3##X4# the normal range.\n ";
            if (key.equals("interpretation_ment_4")) return "Your Percent Body Fat (#PBF##PERCENT#) is #X5# the normal range (#PBF_MIN#~#PBF_MAX##PERCENT#). ";
            if (key.equals("interpretation_ment_5")) return "Based on your results, Northwind Clinical Team recommends that you ";
            if (key.equals("interpretation_smm_us")) return "Skeletal Muscle Mass";

            if (key.equals("interpretation_ment_6")) return "Human body is made 50~70% of water and this can be divided into water inside the cell and outside the celll. ECW ratio is the rate of extracellular water to total body water. Healthy people have a consistent ECW ratio. However, people with heart, kidney or liver disease, or whose body rhythm is upset by fatigue, can have a raised ECW ratio, which shows as swelling.";
            if (key.equals("interpretation_ment_7")) return "Leg muscle mass if the weight of the muscle that supports the body. Leg muscle takes up a big part of the muscle, so decrease in leg muscle can influences the whole body muscle mass. Leg muscle tends to decrease by aging, so mangement by regular exercise is needed.";

            if (key.equals("interpretation_CBFM_1")) return "Decrease #CBFM#kg";
            if (key.equals("interpretation_CBFM_2")) return "Increase #CBFM#kg";
            if (key.equals("interpretation_CBFM_3")) return "Maintain";
            if (key.equals("interpretation_CSMM_1")) return "If you maintain";
            if (key.equals("interpretation_CSMM_2")) return "If you increase #CSMM#kg";
            if (key.equals("interpretation_CSMM_3")) return "If you maintain";

            if (key.equals("interpretation_DSMM_1")) return "#DSMM#kg than";
            if (key.equals("interpretation_DSMM_2")) return "#DSMM#kg than";
            if (key.equals("interpretation_DSMM_3")) return "equal to";

            if (key.equals("interpretation_Type_plus_1")) return "exceptionally lower than";
            if (key.equals("interpretation_Type_plus_2")) return "lower than";
            if (key.equals("interpretation_Type_plus_3")) return "bit lower than";
            if (key.equals("interpretation_Type_plus_4")) return "higher end of the normal range";
            if (key.equals("interpretation_Type_plus_5")) return "lower end of the normal range";
            if (key.equals("interpretation_Type_plus_6")) return "normal";
            if (key.equals("interpretation_Type_plus_7")) return "bit higher than";
            if (key.equals("interpretation_Type_plus_8")) return "higher";
            if (key.equals("interpretation_Type_plus_9")) return "exceptionally higher";

            if (key.equals("interpretation_DBFM_1")) return "#DBFM#kg than";
            if (key.equals("interpretation_DBFM_2")) return "#DBFM#kg than";
            if (key.equals("interpretation_DBFM_3")) return "equal to";

            if (key.equals("interpretation_Type_minus_1")) return "exceptionally low";
            if (key.equals("interpretation_Type_minus_2")) return "low";
            if (key.equals("interpretation_Type_minus_3")) return "a bit low";
            if (key.equals("interpretation_Type_minus_4")) return "higher end of the normal range";
            if (key.equals("interpretation_Type_minus_5")) return "lower end of the normal range";
            if (key.equals("interpretation_Type_minus_6")) return "normal";
            if (key.equals("interpretation_Type_minus_7")) return "a bit higher";
            if (key.equals("interpretation_Type_minus_8")) return "higher";
            if (key.equals("interpretation_Type_minus_9")) return "exceptionally high";

            if (key.equals("interpretation_PBF_1")) return "belong to";
            if (key.equals("interpretation_PBF_2")) return "lower than";
            if (key.equals("interpretation_PBF_3")) return "higher than";

            if (key.equals("interpretation_PBF_replace")) return "";
            return "";
        }

        return "";
    }

    /**
     * Listener that dispatchEvent calls. The method picked for each event number comes from the
     * switch there, not from the method names.
     */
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

    /**
     * Returns 0 when the adapter is ready, and also when it is off but a ResultListener is set.
     * Returns -1 without a context, -2 without a BluetoothManager, -3 without an adapter, and -4
     * after asking a disabled adapter to turn on. adapterReady is true for 0 and -4.
     */
    private int initAdapter() {
        if (context == null) {
            Log.i(TAG, "Context is not initialized");
            adapterReady = false;
            return -1;
        }
        // Cleared first so that a failed lookup leaves no stale adapter.
        bluetoothAdapter = null;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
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

    /**
     * Saves the device to the PairedDevices cache, then continues only when state is not idle.
     * With bonding supported, the H20New name is reported ready at once; any other device gets the
     * bond receiver, a createBond call and a ready report 1 second later. Without bonding the
     * device is reported ready immediately.
     */
    private void connectDevice(BluetoothDevice device, String address, String name) {
        IB_BTDeviceInfo info = new IB_BTDeviceInfo();
        info.setAddress(address);
        info.setName(name);
        info.setAlias(name);
        info.setDevice(device);
        info.setType(64759);
        PairedDevices.save(context, info);
        // When idle, only the save happens.
        if (state == 0) {
            return;
        }
        if (bondSupported) {
            if ("InBodyH20New".equals(device.getName())) {
                notifyReady();
                return;
            }
            // Sets the poll count to -2, which gives two extra seconds before the thresholds at 6.
            retryCount = BOND_IN_PROGRESS;
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(receiver, filter);
            try {
                // createBond is invoked by reflection. Any failure is only logged, and readiness
                // is still reported after the delay.
                device.getClass().getMethod("createBond").invoke(device);
                Log.i(TAG, "createBond");
            } catch (Exception e) {
                e.printStackTrace();
            }
            writeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyReady();
                }
            }, 1000L);
        } else {
            notifyReady();
        }
    }

    /** Discard leading bytes in recv buffer */
    private void trimRecvBuffer() {
        // Already aligned on STX.
        if (buffer[0] == 2) {
            return;
        }
        // With no STX among the valid bytes, offset stays 0 and the buffer is left as it is.
        int offset = 0;
        for (int i = 0; i < counter; i++) {
            if (buffer[i] == 2) {
                offset = i;
                break;
            }
        }
        // Example: 5 bytes with STX at index 2 move bytes 2-4 to positions 0-2 and leave counter
        // at 3.
        for (int i = 0; i < buffer.length; i++) {
            if (i < counter - offset) {
                buffer[i] = buffer[i + offset];
            } else {
                buffer[i] = 0;
            }
        }
        counter -= offset;
    }

    /**
     * Posts a one-second tick that re-posts itself while state is 2 or 3, adding 1 to retryCount
     * each time. At 3 the pending packet is resent once. For H-prefixed and on-scale names,
     * reaching 6 with a packet still pending disconnects with REASON_TIMEOUT, while 6 with nothing
     * pending ends the polling. For other names any count over 5 disconnects with
     * REASON_CONNECT_FAIL.
     */
    private void scheduleCheckComm() {
        connectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Checkcomm Called : " + retryCount);
                // Any other state ends the chain, so a disconnect or a new scan stops the polling.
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
                    // The resend picks the link the same way startConnect did, then keeps polling.
                    if (lastPacket != null && retryCount == 3) {
                        Log.i(TAG, "Resend buffer");
                        if (deviceName.equals(H20_DEVICE) || deviceName.equals(LAB_ACTIVE_DEVICE)) {
                            sppClient.write(lastPacket);
                        } else {
                            transport.send(lastPacket, lastPacket.length);
                        }
                        scheduleCheckComm();
                        return;
                    }
                    scheduleCheckComm();
                }
            }
        }, 1000L);
    }

    /**
     * Delivers an event only when notifying is true, eventListener is set and no ResultListener is
     * set. Each number maps to one callback; for example, 4 goes to onScanStopped and 6 to
     * onDataReceived. 13 and any other unlisted number are ignored. Delivery is synchronous on the
     * caller's thread.
     */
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

    /**
     * Asks the update service for firmware matching the installed type and, on success, downloads
     * the image and sets firmwareData, bufferIndex and blockCount. Only a band-2 name whose
     * version contains "-A" or "-B" leads to a request; every failure returns false.
     */
    private boolean checkFirmwareUpdate() {
        try {
            // The system property "inbody.firmwareCheckUrl" points the check at another server.
            URL url = new URL(System.getProperty("inbody.firmwareCheckUrl", FIRMWARE_CHECK_URL));
            // Nothing is sent until getOutputStream is called below.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            JSONObject body = new JSONObject();
            // FirmwareVersion is always sent as "000". Type carries the letter found after the
            // dash in the version text.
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
            // Data is a JSON string inside the response, so it is parsed a second time.
            if (!json.getBoolean("IsSuccess")) {
                return false;
            }
            JSONObject data = new JSONObject(json.getString("Data"));
            URL downloadUrl = new URL(data.getString("DownloadUrl"));
            // downloadBytes returns null on failure; reading the length then throws, and the catch
            // returns false.
            firmwareData = downloadBytes(downloadUrl);
            bufferIndex = firmwareData.length;
            // Example: 70000 bytes are 546 full blocks plus a partial one, so 547.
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

    /**
     * Clears the reassembly buffer and normalizes H20 names. It then opens an SPP link for the two
     * exact SPP names or a transport link for the rest, and sets state 3 in either case.
     */
    private void startConnect(BluetoothDevice device) {
        // A fresh buffer and counter mean no bytes from an earlier link reach the new one.
        buffer = new byte[2048];
        counter = 0;
        if (deviceName.contains(H20_DEVICE)) {
            if (device.getName() != null) {
                // The advertised name replaces the configured one, and the bare short H name maps
                // to H20_DEVICE so that the exact test below picks SPP.
                deviceName = device.getName();
            }
            if ("InBodyH".equals(deviceName)) {
                deviceName = H20_DEVICE;
            }
        }
        if (deviceName.equals(H20_DEVICE) || deviceName.equals(LAB_ACTIVE_DEVICE)) {
            sppClient.setCallback(connectCallback);
            sppClient.connect(deviceName, context, bluetoothAdapter, device);
        } else {
            // Transport connects get 15 seconds. onStartCommunication and onStopConnect cancel
            // this timeout by clearing connectHandler; otherwise it disconnects with
            // REASON_TIME_EXCEED.
            connectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnectReason = REASON_TIME_EXCEED;
                    stopCommunication();
                }
            }, 15000L);
            transport.setCallback(connectCallback);
            String manufacturer = Build.MANUFACTURER;
            // One manufacturer on API level 29 and above gets the transport's alternate connect
            // method.
            if (Build.VERSION.SDK_INT >= 29 && "samsung".equals(manufacturer.toLowerCase())) {
                transport.connectSamsung(deviceName, context, bluetoothAdapter, device);
            } else {
                transport.connect(deviceName, context, bluetoothAdapter, device);
            }
        }
        state = 3;
    }

    /**
     * Cancels connectHandler work and asks the link that startConnect chose to disconnect.
     * onStopConnect then builds its report from disconnectReason.
     */
    private void stopCommunication() {
        connectHandler.removeCallbacksAndMessages(null);
        if (deviceName.equals(H20_DEVICE) || deviceName.equals(LAB_ACTIVE_DEVICE)) {
            sppClient.setCallback(connectCallback);
            sppClient.disconnect();
        } else {
            transport.setCallback(connectCallback);
            transport.disconnect();
        }
    }

    // 得到身体机能报告文本
    private String buildInterpretation(double weight,
                                       double idealWeight_min,
                                       double idealWeight_max,
                                       double idealWeight,
                                       double SMM,
                                       double idealMuscleMass_min,
                                       double idealMuscleMass_max,
                                       double idealSMM,
                                       double BFM,
                                       double IBFM,
                                       double PBF,
                                       double idealPBF_min,
                                       double idealPBF_max,
                                       String sex, double age,String language) {
        // 肌肉量、体脂量与理想值之差
        double DSMM = SMM - idealSMM;
        // Signed distances from the ideals; a positive value means above the ideal.
        double DBFM = BFM - IBFM;
        double CSMM;
        double CBFM;

        // MM is fat-free mass. Whether it meets the ideal decides which fat rule applies below.
        double MM = weight - BFM;
        double idealMM = idealWeight - IBFM;
        Locale aDefault = Locale.getDefault();
        // Only a US country code counts as home. For US users the values below are converted to
        // pounds, and 'kg' becomes 'lbs' at the end.
        boolean overSeaLocal = !context.getResources().getConfiguration().locale.getCountry().equals("US");
        // Fat change CBFM. Enough lean mass at or under ideal weight gives the gap to ideal
        // weight. Over ideal weight with PBF at or below the range midpoint gives 0. Above the
        // midpoint it is the fat to lose to reach 15% (M) or 23%, made negative. Otherwise it is
        // ideal fat minus actual fat. Example: M, 80 kg, 20 kg fat gives (2000 - 1200) / 85 =
        // 9.41, so -9.41.
        if ((MM >= idealMM) && (weight <= idealWeight)) {

            CBFM = idealWeight - weight;

        } else if ((MM >= idealMM) && (weight >= idealWeight)
                && (PBF <= (idealPBF_max + idealPBF_min) / 2.00)) {

            CBFM = 0.00;

        } else if ((MM >= idealMM) && (weight >= idealWeight)
                && (PBF >= (idealPBF_max + idealPBF_min) / 2.00)) {

            if (sex.equals("M")) {
                CBFM = (BFM * 100 - 15 * weight) / 85.00;
            } else {
                CBFM = (BFM * 100 - 23 * weight) / 77.00;
            }
            if (CBFM > 0.00) {
                CBFM = CBFM * (-1.00);
            }

        } else {
            CBFM = IBFM - BFM;
        }

        // Muscle change applies only below the ideal muscle, and is the weight gap left after the
        // fat change. Example: ideal 70, weight 80 and CBFM -9.41 give -0.59.
        if (DSMM < 0.00) {
            CSMM = idealWeight - weight - CBFM;
        } else {
            CSMM = 0.00;
        }

        int type;
        // Percent ratios pick a body type. The muscle band (over 130, 110, 105, 95, 90, 80, else)
        // gives column 7 down to 1. The fat band (over 280, 160, 105, 95, 80, 60, else) gives row
        // 6 down to 0. Type is row * 7 + column. Example: dSMM 100 and dBFM 120 give 4 * 7 + 4 =
        // 32.
        double dSMM = (SMM / idealSMM) * 100;
        double dBFM = (BFM / IBFM) * 100;
        // 按骨骼肌与体脂量相对理想值的比例得到体型编号 1-49
        if (dSMM > 130) {
            if (dBFM > 280) {
                type = 49;
            } else if (dBFM > 160) {
                type = 42;
            } else if (dBFM > 105) {
                type = 35;
            } else if (dBFM > 95) {
                type = 28;
            } else if (dBFM > 80) {
                type = 21;
            } else if (dBFM > 60) {
                type = 14;
            } else {
                type = 7;
            }
        } else if (dSMM > 110) {
            if (dBFM > 280) {
                type = 48;
            } else if (dBFM > 160) {
                type = 41;
            } else if (dBFM > 105) {
                type = 34;
            } else if (dBFM > 95) {
                type = 27;
            } else if (dBFM > 80) {
                type = 20;
            } else if (dBFM > 60) {
                type = 13;
            } else {
                type = 6;
            }
        } else if (dSMM > 105) {
            if (dBFM > 280) {
                type = 47;
            } else if (dBFM > 160) {
                type = 40;
            } else if (dBFM > 105) {
                type = 33;
            } else if (dBFM > 95) {
                type = 26;
            } else if (dBFM > 80) {
                type = 19;
            } else if (dBFM > 60) {
                type = 12;
            } else {
                type = 5;
            }
        } else if (dSMM > 95) {
            if (dBFM > 280) {
                type = 46;
            } else if (dBFM > 160) {
                type = 39;
            } else if (dBFM > 105) {
                type = 32;
            } else if (dBFM > 95) {
                type = 25;
            } else if (dBFM > 80) {
                type = 18;
            } else if (dBFM > 60) {
                type = 11;
            } else {
                type = 4;
            }
        } else if (dSMM > 90) {
            if (dBFM > 280) {
                type = 45;
            } else if (dBFM > 160) {
                type = 38;
            } else if (dBFM > 105) {
                type = 31;
            } else if (dBFM > 95) {
                type = 24;
            } else if (dBFM > 80) {
                type = 17;
            } else if (dBFM > 60) {
                type = 10;
            } else {
                type = 3;
            }
        } else if (dSMM > 80) {
            if (dBFM > 280) {
                type = 44;
            } else if (dBFM > 160) {
                type = 37;
            } else if (dBFM > 105) {
                type = 30;
            } else if (dBFM > 95) {
                type = 23;
            } else if (dBFM > 80) {
                type = 16;
            } else if (dBFM > 60) {
                type = 9;
            } else {
                type = 2;
            }
        } else {
            if (dBFM > 280) {
                type = 43;
            } else if (dBFM > 160) {
                type = 36;
            } else if (dBFM > 105) {
                type = 29;
            } else if (dBFM > 95) {
                type = 22;
            } else if (dBFM > 80) {
                type = 15;
            } else if (dBFM > 60) {
                type = 8;
            } else {
                type = 1;
            }
        }

        if (age >= 65) {
            interpretationText("interpretation_agecode3",language);
        } else if (age >= 20) {
            interpretationText("interpretation_agecode2",language);
        } else if (age >= 13) {
            interpretationText("interpretation_agecode1",language);
        } else {
            interpretationText("interpretation_agecode0",language);
        }

        // 美国地区将公斤换算为磅
        if (!overSeaLocal) {

            // 2.204667 pounds per kilogram. Here idealWeight and idealSMM become range midpoints
            // instead of the ideals passed in.
            weight = weight * 2.204667;
            idealWeight = ((idealWeight_min + idealWeight_max) / 2.00) * 2.204667;
            CBFM = CBFM * 2.204667;
            CSMM = CSMM * 2.204667;
            SMM = SMM * 2.204667;
            idealSMM = ((idealMuscleMass_min + idealMuscleMass_max) / 2.00) * 2.204667;
            BFM = BFM * 2.204667;
            IBFM = IBFM * 2.204667;
            DSMM = DSMM * 2.204667;
            DBFM = DBFM * 2.204667;
        }

        // These are token strings, not texts: each #X# is later replaced by a phrase.
        String interpretation_x1= interpretationText("interpretation_x1",language);
        String interpretation_x2=interpretationText("interpretation_x2",language);
        String interpretation_x3=interpretationText("interpretation_x3",language);
        String interpretation_x4=interpretationText("interpretation_x4",language);
        String interpretation_x5=interpretationText("interpretation_x5",language);
        String interpretation_x6=interpretationText("interpretation_x6",language);
        String interpretation_x7=interpretationText("interpretation_x7",language);
        String interpretation;
        // ko and ja share one path. Five sentences are joined, then each #X# is replaced by a
        // phrase picked from the signs of CBFM, CSMM, DSMM and DBFM, the body type and the PBF
        // range.
        if (language.contains("ko")|| language.contains("ja") ) {
            interpretation = "";
            interpretation = interpretation + interpretationText("interpretation_ment_1",language);
            interpretation = interpretation + interpretationText("interpretation_ment_2",language);
            interpretation = interpretation + interpretationText("interpretation_ment_3",language);
            interpretation = interpretation + interpretationText("interpretation_ment_4",language);
            interpretation = interpretation + interpretationText("interpretation_ment_5",language);

            // The chosen phrase may bring in #CBFM# or #CSMM#, which the number pass at the end
            // fills.
            if (CBFM < 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x1,
                        interpretationText("interpretation_CBFM_1",language));
            } else if (CBFM > 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x1,
                        interpretationText("interpretation_CBFM_2",language));
            } else {

                interpretation = interpretation.replaceAll(interpretation_x1,
                        interpretationText("interpretation_CBFM_3",language));
            }
            if(CSMM <0.00){
                interpretation = interpretation.replaceAll(interpretation_x2,
                        interpretationText("interpretation_CSMM_1",language));
            }else if(CSMM >0.00){
                interpretation = interpretation.replaceAll(interpretation_x2,
                        interpretationText("interpretation_CSMM_2",language));
            }else{
                interpretation = interpretation.replaceAll(interpretation_x2,
                        interpretationText("interpretation_CSMM_3",language));
            }

            if (DSMM > 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x3,
                        interpretationText("interpretation_DSMM_1",language));

            } else if (DSMM < 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x3,
                        interpretationText("interpretation_DSMM_2",language));
            } else {
                interpretation = interpretation.replaceAll(interpretation_x3,
                        interpretationText("interpretation_DSMM_3",language));

            }

            // 体型编号在表中的列
            int plusType = type;
            // Column within the type table: (32 + 7) % 7 = 4, with 0 standing for column 7.
            plusType = (plusType + 7) % 7;
            if (plusType == 1) {
                interpretation = interpretation.replaceAll(interpretation_x4,
                        interpretationText("interpretation_Type_plus_1",language));
            } else if (plusType == 2) {
                interpretation = interpretation.replaceAll(interpretation_x4,
                        interpretationText("interpretation_Type_plus_2",language));
            } else if (plusType == 3) {

                interpretation = interpretation.replaceAll(interpretation_x4,
                        interpretationText("interpretation_Type_plus_3",language));

            } else if (plusType == 4) {
                if (DSMM > 0.00) {
                    interpretation = interpretation.replaceAll(interpretation_x4,
                            interpretationText("interpretation_Type_plus_4",language));
                } else if (DSMM < 0.00) {
                    interpretation = interpretation.replaceAll(interpretation_x4,
                            interpretationText("interpretation_Type_plus_5",language));
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x4,
                            interpretationText("interpretation_Type_plus_6",language));
                }
            } else if (plusType == 5) {
                interpretation = interpretation.replaceAll(interpretation_x4,
                        interpretationText("interpretation_Type_plus_7",language));

            } else if (plusType == 6) {
                interpretation = interpretation.replaceAll(interpretation_x4,
                        interpretationText("interpretation_Type_plus_8",language));

            } else if (plusType == 0) {

                interpretation = interpretation.replaceAll(interpretation_x4,
                        interpretationText("interpretation_Type_plus_9",language));
            }

            if (DBFM > 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x5,
                        interpretationText("interpretation_DBFM_1",language));
            } else if (DBFM < 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x5,
                        interpretationText("interpretation_DBFM_2",language));
            } else {
                interpretation = interpretation.replaceAll(interpretation_x5,
                        interpretationText("interpretation_DBFM_3",language));
            }
            // 体型编号在表中的行
            int minusType = type;
            // Row within the type table: (32 - 1) / 7 = 4, which gives Type_minus_7.
            minusType = (minusType - 1) / 7;

            if (minusType == 0) {
                interpretation = interpretation.replaceAll(interpretation_x6,
                        interpretationText("interpretation_Type_minus_1",language));
            } else if (minusType == 1) {
                interpretation = interpretation.replaceAll(interpretation_x6,
                        interpretationText("interpretation_Type_minus_2",language));
            } else if (minusType == 2) {
                interpretation = interpretation.replaceAll(interpretation_x6,
                        interpretationText("interpretation_Type_minus_3",language));
            } else if (minusType == 3) {
                if (DBFM > 0.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,
                            interpretationText("interpretation_Type_minus_4",language));
                } else if (DBFM < 0.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,
                            interpretationText("interpretation_Type_minus_5",language));
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,
                            interpretationText("interpretation_Type_minus_6",language));
                }
            } else if (minusType == 4) {

                interpretation = interpretation.replaceAll(interpretation_x6,
                        interpretationText("interpretation_Type_minus_7",language));
            } else if (minusType == 5) {

                interpretation = interpretation.replaceAll(interpretation_x6,
                        interpretationText("interpretation_Type_minus_8",language));
            } else if (minusType == 6) {

                interpretation = interpretation.replaceAll(interpretation_x6,
                        interpretationText("interpretation_Type_minus_9",language));
            }

            // PBF in [min, max) gives PBF_1, below min gives PBF_2, and at or above max gives
            // PBF_3.
            if (idealPBF_min <= PBF && PBF < idealPBF_max) {
                interpretation = interpretation.replaceAll(interpretation_x7,
                        interpretationText("interpretation_PBF_1",language));

            } else if (idealPBF_min > PBF) {
                interpretation = interpretation.replaceAll(interpretation_x7,
                        interpretationText("interpretation_PBF_2",language));
            } else {
                interpretation = interpretation.replaceAll(interpretation_x7,
                        interpretationText("interpretation_PBF_3",language));
            }

            // Numbers are filled last, so tokens brought in by phrases are covered too. Each token
            // is closed by '#', so #PBF# cannot match inside #PBF_MIN# and #SMM# cannot match
            // inside #ISMM#.
            interpretation = interpretation.replaceAll(interpretationText("interpretation_WT",language),
                    String.format(aDefault,
                            "%.1f", weight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IWT",language),
                    String.format(aDefault,
                            "%.1f", idealWeight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CBFM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_SMM",language),
                    String.format(aDefault,
                            "%.1f", SMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_ISMM",language),
                    String.format(aDefault,
                            "%.1f", idealSMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_BFM",language),
                    String.format(aDefault,
                            "%.1f", BFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IBFM",language),
                    String.format(aDefault,
                            "%.1f", IBFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF",language),
                    String.format(aDefault,
                            "%.1f", PBF));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MIN",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_min));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MAX",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_max));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DBFM)));

        } else if (language.contains("en")) {
            // English: each #X# is filled with a plain word. Weight is compared with 1.15 and 0.85
            // of ideal, muscle with 1.1 and 0.9, and fat with 1.6 and 0.8. The muscle and fat
            // ratings also build a two-digit code: 0 over, 1 within, 2 under. Example: a muscle
            // ratio of 1.0 and a fat ratio of 1.7 give "10".
            interpretation = "";
            interpretation = interpretation + interpretationText("interpretation_ment_1",language);

            interpretation = interpretation + interpretationText("interpretation_ment_2",language);
            interpretation = interpretation + interpretationText("interpretation_ment_3",language);
            interpretation = interpretation + interpretationText("interpretation_ment_4",language);
            interpretation = interpretation + interpretationText("interpretation_ment_5",language);
            // #X6# is appended here and later replaced by the recommendation chosen from the code.
            interpretation = interpretation + "#X6#";

            String number = "";
            if (weight / idealWeight > 1.15) {
                //over
                interpretation = interpretation.replaceAll(interpretation_x1,"over");

            } else if (weight / idealWeight > 0.85) {
                //IBW
                interpretation = interpretation.replaceAll(interpretation_x1,"within");

            } else {
                //under
                interpretation = interpretation.replaceAll(interpretation_x1,"under");
            }
            if (SMM / idealSMM > 1.1) {
                interpretation = interpretation.replaceAll(interpretation_x2,"over");
                number = number + "0";
            } else if (SMM / idealSMM > 0.9) {
                interpretation = interpretation.replaceAll(interpretation_x2,"within");
                number = number + "1";
            } else {
                interpretation = interpretation.replaceAll(interpretation_x2,"under");
                number = number + "2";
            }

            if (BFM / IBFM > 1.6) {
                interpretation = interpretation.replaceAll(interpretation_x4,"over");
                number = number + "0";
            } else if (BFM / IBFM > 0.8) {
                interpretation = interpretation.replaceAll(interpretation_x4,"within");
                number = number + "1";
            } else {
                interpretation = interpretation.replaceAll(interpretation_x4,"under");
                number = number + "2";
            }

            // 'also ' is used only when muscle and fat share a rating.
            if (number.equals("00") || number.equals("11") || number.equals("22")) {
                interpretation = interpretation.replaceAll(interpretation_x3,"also ");
            } else {
                interpretation = interpretation.replaceAll(interpretation_x3,"");
            }

            // The comparisons are strict: PBF equal to max reads 'within', and PBF equal to min
            // reads 'under'.
            if (idealPBF_max < PBF) {
                interpretation = interpretation.replaceAll(interpretation_x5,"over");
            } else if (idealPBF_min < PBF) {
                interpretation = interpretation.replaceAll(interpretation_x5,"within");
            } else {
                interpretation = interpretation.replaceAll(interpretation_x5,"under");
            }

            //x6

            if ("00".equals(number)) {
                // Each code picks a recommendation. Within-range codes also look at whether the
                // ratio is above or below 1.0. Any recommendation may bring in #CBFM# or #CSMM#,
                // which are filled below.
                interpretation = interpretation.replaceAll(interpretation_x6,"lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
            } else if ("10".equals(number)) {
                if (SMM / idealSMM < 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                }
            } else if ("20".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
            } else if ("01".equals(number)) {
                if (BFM / IBFM > 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
                }
            } else if ("11".equals(number)) {
                if (SMM / idealSMM < 1.00 && BFM / IBFM > 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else if (SMM / idealSMM < 1.00 && BFM / IBFM < 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and maintain your Body Fat Mass to better optimize your body composition.");
                } else if (SMM / idealSMM > 1.00 && BFM / IBFM > 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
                }
            } else if ("21".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and maintain your Body Fat Mass to better optimize your body composition.");
            } else if ("02".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
            } else if ("12".equals(number)) {
                if (SMM / idealSMM < 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
                }
            } else if ("22".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass to better optimize your body composition.");
            }

            interpretation = interpretation.replaceAll(interpretationText("interpretation_WT",language),
                    String.format(aDefault,
                            "%.1f", weight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IWT",language),
                    String.format(aDefault,
                            "%.1f", idealWeight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CBFM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_SMM",language),
                    String.format(aDefault,
                            "%.1f", SMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_ISMM",language),
                    String.format(aDefault,
                            "%.1f", idealSMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_BFM",language),
                    String.format(aDefault,
                            "%.1f", BFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IBFM",language),
                    String.format(aDefault,
                            "%.1f", IBFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF",language),
                    String.format(aDefault,
                            "%.1f", PBF));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MIN",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_min));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MAX",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_max));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DBFM)));

            // US users see the muscle wording replaced by interpretation_smm_us.
            if (!overSeaLocal) {
                interpretation=interpretation.replaceAll("Muscle Mass",interpretationText("interpretation_smm_us",language));
            }

        } else if (language.contains("zh")) {
            // zh uses the ko/ja phrase choices for X1, X2, X3, X5 and X7, but has no body-type
            // tokens.
            interpretation = "";
            interpretation = interpretation + interpretationText("interpretation_ment_1",language);
            interpretation = interpretation + interpretationText("interpretation_ment_2",language);
            interpretation = interpretation + interpretationText("interpretation_ment_3",language);
            interpretation = interpretation + interpretationText("interpretation_ment_4",language);
            interpretation = interpretation + interpretationText("interpretation_ment_5",language);

            if (CBFM < 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x1,
                        interpretationText("interpretation_CBFM_1",language));
            } else if (CBFM > 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x1,
                        interpretationText("interpretation_CBFM_2",language));
            } else {

                interpretation = interpretation.replaceAll(interpretation_x1,
                        interpretationText("interpretation_CBFM_3",language));
            }

            if (CSMM < 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x2,
                        interpretationText("interpretation_CSMM_1",language));
            } else if (CSMM > 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x2,
                        interpretationText("interpretation_CSMM_2",language));
            } else {
                interpretation = interpretation.replaceAll(interpretation_x2,
                        interpretationText("interpretation_CSMM_3",language));
            }

            if (DSMM > 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x3,
                        interpretationText("interpretation_DSMM_1",language));

            } else if (DSMM < 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x3,
                        interpretationText("interpretation_DSMM_2",language));
            } else {
                interpretation = interpretation.replaceAll(interpretation_x3,
                        interpretationText("interpretation_DSMM_3",language));

            }

            if (DBFM > 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x5,
                        interpretationText("interpretation_DBFM_1",language));

            } else if (DBFM < 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x5,
                        interpretationText("interpretation_DBFM_2",language));
            } else {
                interpretation = interpretation.replaceAll(interpretation_x5,
                        interpretationText("interpretation_DBFM_3",language));
            }

            if (idealPBF_min <= PBF && idealPBF_max > PBF) {
                // In range, #X7# is replaced together with the PBF_replace text that follows it,
                // so that text drops out of the sentence.
                interpretation = interpretation.replaceAll(interpretation_x7 + interpretationText("interpretation_PBF_replace",language),
                        interpretationText("interpretation_PBF_1",language));
            } else if (idealPBF_min > PBF) {
                interpretation = interpretation.replaceAll(interpretation_x7,
                        interpretationText("interpretation_PBF_2",language));
            } else {
                interpretation = interpretation.replaceAll(interpretation_x7,
                        interpretationText("interpretation_PBF_3",language));
            }

            interpretation = interpretation.replaceAll(interpretationText("interpretation_WT",language),
                    String.format(aDefault,
                            "%.1f", weight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IWT",language),
                    String.format(aDefault,
                            "%.1f", idealWeight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CBFM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_SMM",language),
                    String.format(aDefault,
                            "%.1f", SMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_ISMM",language),
                    String.format(aDefault,
                            "%.1f", idealSMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_BFM",language),
                    String.format(aDefault,
                            "%.1f", BFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IBFM",language),
                    String.format(aDefault,
                            "%.1f", IBFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF",language),
                    String.format(aDefault,
                            "%.1f", PBF));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MIN",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_min));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MAX",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_max));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DBFM)));

        } else {
            // Every other language takes the English path, without the US muscle renaming, using
            // the English fallback texts.
            interpretation = "";
            interpretation = interpretation + interpretationText("interpretation_ment_1",language);
            interpretation = interpretation + interpretationText("interpretation_ment_2",language);
            interpretation = interpretation + interpretationText("interpretation_ment_3",language);
            interpretation = interpretation + interpretationText("interpretation_ment_4",language);
            interpretation = interpretation + interpretationText("interpretation_ment_5",language);
            interpretation = interpretation + "#X6#";

            String number = "";
            if (weight / idealWeight > 1.15) {
                interpretation = interpretation.replaceAll(interpretation_x1,"over");
            } else if (weight / idealWeight > 0.85) {
                interpretation = interpretation.replaceAll(interpretation_x1,"within");
            } else {
                interpretation = interpretation.replaceAll(interpretation_x1,"under");
            }
            if (SMM / idealSMM > 1.1) {
                interpretation = interpretation.replaceAll(interpretation_x2,"over");
                number = number + "0";
            } else if (SMM / idealSMM > 0.9) {
                interpretation = interpretation.replaceAll(interpretation_x2,"within");
                number = number + "1";
            } else {
                interpretation = interpretation.replaceAll(interpretation_x2,"under");
                number = number + "2";
            }

            if (BFM / IBFM > 1.6) {
                interpretation = interpretation.replaceAll(interpretation_x4,"over");
                number = number + "0";
            } else if (BFM / IBFM > 0.8) {
                interpretation = interpretation.replaceAll(interpretation_x4,"within");
                number = number + "1";
            } else {
                interpretation = interpretation.replaceAll(interpretation_x4,"under");
                number = number + "2";
            }

            if (number.equals("00") || number.equals("11") || number.equals("22")) {
                interpretation = interpretation.replaceAll(interpretation_x3,"also ");
            } else {
                interpretation = interpretation.replaceAll(interpretation_x3,"");
            }

            if (idealPBF_max < PBF) {
                interpretation = interpretation.replaceAll(interpretation_x5,"over");
            } else if (idealPBF_min < PBF) {
                interpretation = interpretation.replaceAll(interpretation_x5,"within");
            } else {
                interpretation = interpretation.replaceAll(interpretation_x5,"under");
            }

            if ("00".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
            } else if ("10".equals(number)) {
                if (SMM / idealSMM < 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                }
            } else if ("20".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
            } else if ("01".equals(number)) {
                if (BFM / IBFM > 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
                }
            } else if ("11".equals(number)) {
                if (SMM / idealSMM < 1.00 && BFM / IBFM > 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else if (SMM / idealSMM < 1.00 && BFM / IBFM < 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and maintain your Body Fat Mass to better optimize your body composition.");
                } else if (SMM / idealSMM > 1.00 && BFM / IBFM > 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
                }
            } else if ("21".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and maintain your Body Fat Mass to better optimize your body composition.");
            } else if ("02".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
            } else if ("12".equals(number)) {
                if (SMM / idealSMM < 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
                }
            } else if ("22".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass to better optimize your body composition.");
            }

            interpretation = interpretation.replaceAll(interpretationText("interpretation_WT",language),
                    String.format(aDefault,
                            "%.1f", weight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IWT",language),
                    String.format(aDefault,
                            "%.1f", idealWeight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CBFM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_SMM",language),
                    String.format(aDefault,
                            "%.1f", SMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_ISMM",language),
                    String.format(aDefault,
                            "%.1f", idealSMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_BFM",language),
                    String.format(aDefault,
                            "%.1f", BFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IBFM",language),
                    String.format(aDefault,
                            "%.1f", IBFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF",language),
                    String.format(aDefault,
                            "%.1f", PBF));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MIN",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_min));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MAX",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_max));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DBFM)));
        }

        // #PERCENT# in the templates becomes a percent sign.
        interpretation = interpretation.replaceAll("#PERCENT#", "%");
        // US readers get every 'kg' turned into 'lbs'.
        return !overSeaLocal ? interpretation.replaceAll("kg", "lbs") : interpretation;
    }

    public interface ResultListener {
        void onResult(JSONObject result);
    }

    /**
     * Searches bonded devices for an exact name match or, for H20 names, any bonded name
     * containing the short H prefix; the last match wins. A bonded match not yet cached is passed
     * to connectDevice, which saves it. Without a bonded match, the PairedDevices cache supplies
     * the address and device, or the result is null.
     */
    private BluetoothDevice findDevice(String deviceName) {
        // Uses the default adapter directly, because findDevice runs before initAdapter in the
        // connect overloads.
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        BluetoothDevice matched = null;
        if (bondedDevices.size() != 0) {
            for (BluetoothDevice device : bondedDevices) {
                boolean isMatch = device.getName() != null
                        && ((device.getName() != null && deviceName.equals(device.getName()))
                                || (deviceName.contains("InBodyH20")
                                        && device.getName().contains("InBodyH")));
                if (isMatch) {
                    matched = device;
                }
            }
        }
        if (matched != null) {
            deviceAddress2 = matched.getAddress();
            IB_BTDeviceInfo cached = PairedDevices.findDevice(context, deviceName);
            // connectDevice saves the device, and continues past saving only when state is not
            // idle.
            if (cached == null) {
                connectDevice(matched, deviceAddress2, deviceName);
            }
            return matched;
        }
        IB_BTDeviceInfo cached = PairedDevices.findDevice(context, deviceName);
        if (cached != null) {
            deviceAddress2 = cached.getAddress();
            return cached.getDevice();
        }
        return null;
    }

    /**
     * Builds a 136-byte frame. First come eight ASCII digits giving the number of blocks still to
     * send, this one included, right-aligned and zero-padded. Then come 128 data bytes from
     * blockIndex * 128, zero-padded past the end of the image. Example: 547 blocks at index 0 give
     * '00000547'.
     */
    private byte[] buildFirmwareBlock() {
        int offset = blockIndex * 128;
        byte[] frame = new byte[136];
        byte[] numBytes = (blockCount - blockIndex + "").getBytes();
        frame[0] = 48;
        frame[1] = 48;
        frame[2] = 48;
        frame[3] = 48;
        frame[4] = 48;
        frame[5] = 48;
        frame[6] = 48;
        frame[7] = 48;
        for (int i = 0; i < numBytes.length; i++) {
            frame[(7 - numBytes.length) + i + 1] = numBytes[i];
        }
        for (int k = 0; k < 128; k++) {
            if (offset + k >= bufferIndex) {
                return frame;
            }
            frame[k + 8] = firmwareData[offset + k];
        }
        return frame;
    }

    private byte[] buildTimeBytes(boolean includeExtra) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // DAY_OF_WEEK - 1 makes Sunday 0 and Saturday 6.
        int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // requestAnalysisInfo calls this with false, which gives 14 bytes ending with age and the
        // active flag.
        byte[] result = new byte[includeExtra ? 12 : 14];
        result[0] = (byte) (year - 2000);
        result[1] = (byte) month;
        result[2] = (byte) day;
        result[3] = (byte) weekday;
        result[4] = (byte) hour;
        result[5] = (byte) minute;
        result[6] = (byte) second;
        // High byte of the weight tenths: 70.0 kg is 700, so 2 here and 188 in the next byte.
        result[7] = (byte) (int) (weight * 10.0 / 256.0);
        result[8] = (byte) ((int) (weight * 10) % 256);
        result[9] = (byte) (int) (height * 10.0 / 256.0);
        result[10] = (byte) ((int) (height * 10) % 256);
        if (accountId.equals("M")) {
            result[11] = 1;
        } else {
            result[11] = 0;
        }
        if (!includeExtra || active) {
            result[12] = (byte) userAge;
            if (active) {
                result[13] = 1;
            } else {
                result[13] = 0;
            }
        }
        return result;
    }

    /**
     * Builds the event JSON. BleState and IsAlreadyPaired are added only when 0 or more, so -1
     * leaves them out. ErrorCode, IsSuccess and JsonData are always added, and Log and DetailLog
     * with a non-null log. A null log gives an empty object. JsonData stays a string, not a nested
     * object.
     */
    private JSONObject buildResult(int isSuccess, int errorCode, String log, String detailLog, int bleState, int isAlreadyPaired, String jsonData) {
        JSONObject result = new JSONObject();
        if (log != null) {
            // Messages show the H20New name as plain H20.
            log = log.replace("InBodyH20New", "InBodyH20");
            detailLog = detailLog.replace("InBodyH20New", "InBodyH20");
            try {
                if (bleState > -1) {
                    result.put("BleState", bleState);
                }
                if (log != null) {
                    result.put("DetailLog", detailLog);
                }
                result.put("ErrorCode", errorCode);
                if (isAlreadyPaired > -1) {
                    result.put("IsAlreadyPaired", isAlreadyPaired);
                }
                result.put("IsSuccess", isSuccess);
                result.put("JsonData", jsonData);
                if (log != null) {
                    result.put("Log", log);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sex byte (1 only for "M"), age, and height tenths as high and low bytes, as in the H20 HC
     * packet.
     */
    private byte[] buildUserBytes(String gender, double height, int age) {
        byte[] result = new byte[4];
        if (gender.equals("M")) {
            result[0] = 1;
        } else {
            result[0] = 0;
        }
        result[1] = (byte) age;
        result[2] = (byte) (int) (height * 10.0 / 256.0);
        result[3] = (byte) ((int) (height * 10) % 256);
        return result;
    }

    /**
     * Frames a command: STX (2), a device byte (72 for H20 and on-scale names, 87 otherwise), two
     * length bytes, the two command bytes, the payload, a checksum and ETX (3). The length is the
     * total minus 6, split into two 6-bit groups each plus 10. The checksum is the low 6 bits of
     * the sum of bytes 1 to n-3, plus 10. parseResponse decodes the same length rule.
     */
    private byte[] buildPacket(byte type1, byte type2, byte[] payload) {
        if (payload == null) {
            payload = new byte[0];
        }
        byte[] packet = new byte[payload.length + 8];
        packet[0] = 2;
        if (deviceName.contains("InBodyH20") || deviceName.contains("InBodyon")) {
            packet[1] = 72;
        } else {
            packet[1] = 87;
        }
        // Both groups fall in 10 to 73, so a length byte never equals STX or ETX. Example: a
        // 4-byte payload makes a 12-byte packet, and its length of 6 is encoded as 16 and 10.
        packet[2] = (byte) (10 + ((packet.length - 6) & 63));
        packet[3] = (byte) (10 + (((packet.length - 6) >> 6) & 63));
        packet[4] = type1;
        packet[5] = type2;
        System.arraycopy(payload, 0, packet, 6, payload.length);
        packet[packet.length - 2] = 0;
        // Byte addition wraps at 256, a multiple of 64, so the low 6 bits come out the same as
        // with a full sum.
        for (int i = 1; i < packet.length - 2; i++) {
            packet[packet.length - 2] = (byte) (packet[packet.length - 2] + packet[i]);
        }
        // The +10 keeps the checksum out of the STX and ETX values as well.
        packet[packet.length - 2] = (byte) ((packet[packet.length - 2] & 63) + 10);
        packet[packet.length - 1] = 3;
        return packet;
    }

    /**
     * Chooses the image. A file from sendFirmwareFile comes first. Otherwise, when bufferIndex is
     * at most 300000 and the online check fails, a bundled asset is picked by device name and
     * version. A successful check keeps the downloaded image, and an image already over 300000
     * bytes is reused without a check; both cases return true. Returns false only when no asset
     * suits the name.
     */
    private boolean loadFirmware() throws IOException {
        InputStream input;
        if ((firmwarePath != null && !"".equals(firmwarePath)) || (bufferIndex <= 300000 && !checkFirmwareUpdate())) {
            if (firmwarePath != null && !"".equals(firmwarePath)) {
                File file = new File(firmwarePath);
                input = new FileInputStream(file);
                firmwarePath = "";
            } else if (!deviceName.contains("InBodyBand2")
                    || !firmVersion.toString().contains("-A")) {
                if (deviceName.contains("InBodyBand2")) {
                    input = context.getAssets().open("InBand2MS-B.bin");
                } else if (deviceName.contains("InBodyBand")) {
                    input = context.getAssets().open("InBandMS-A.bin");
                } else if (deviceName.contains("InLab2")) {
                    input = context.getAssets().open("InLab2MS-A.bin");
                } else {
                    return false;
                }
            } else {
                input = context.getAssets().open("InBand2MS-A.bin");
            }
            // The length comes from available() and the data from a single read call.
            bufferIndex = input.available();
            // Example: 20000 bytes are 156 full blocks plus a partial one, so 157.
            blockCount = bufferIndex / 128;
            if (bufferIndex % 128 > 0) {
                blockCount++;
            }
            firmwareData = new byte[bufferIndex];
            input.read(firmwareData);
            input.close();
            return true;
        }
        return true;
    }

    /**
     * Formats an H20 result. Bytes 6-13 give four big-endian tenths. A fifth value comes from
     * bytes 14-15, where the high byte counts 10 rather than 256, so 2 and 5 give 25. Then 41
     * big-endian pairs from offset 16: thousandths for items 16-20, hundredths for item 3, tenths
     * otherwise. Last come nine characters from offset 98 when the packet is longer than 108
     * bytes, or '0'.
     */
    private String formatFullRecord(byte[] value) {
        StringBuilder sb = new StringBuilder();
        sb.append(((value[6] << 8 & 65280) | (value[7] & 255)) / 10.0);
        sb.append(",");
        sb.append(((value[8] << 8 & 65280) | (value[9] & 255)) / 10.0);
        sb.append(",");
        sb.append(((value[10] << 8 & 65280) | (value[11] & 255)) / 10.0);
        sb.append(",");
        sb.append(((value[12] << 8 & 65280) | (value[13] & 255)) / 10.0);
        sb.append(",");
        int temp = (value[14] << 8 & 65280) > 0 ? 10 * ((value[14] << 8 & 65280) / 256) : (value[14] << 8 & 65280);
        sb.append(temp + (value[15] & 255));
        sb.append(",");
        for (int i = 0; i < 41; i++) {
            int i2 = ((value[(i * 2) + 16] << 8) & 65280) | (value[((i * 2) + 16) + 1] & 255);
            if (i == 16 || i == 17 || i == 18 || i == 19 || i == 20) {
                sb.append(i2 / 1000.0);
                sb.append(",");
            } else if (i == 3) {
                sb.append(i2 / 100.0);
                sb.append(",");
            } else {
                sb.append(i2 / 10.0);
                sb.append(",");
            }
        }
        try {
            if (value.length > 108) {
                for (int i3 = 0; i3 < 9; i3++) {
                    sb.append((char) value[i3 + 98]);
                }
            } else {
                sb.append("0");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Starts the same way as formatFullRecord, but with 59 pairs from offset 16 and no trailing
     * text; the last value has no comma. The packet needs at least 134 bytes; otherwise the read
     * throws and parseResponse logs it.
     */
    private String formatExtendedRecord(byte[] value) {
        StringBuilder sb = new StringBuilder();
        sb.append(((value[6] << 8 & 65280) | (value[7] & 255)) / 10.0);
        sb.append(",");
        sb.append(((value[8] << 8 & 65280) | (value[9] & 255)) / 10.0);
        sb.append(",");
        sb.append(((value[10] << 8 & 65280) | (value[11] & 255)) / 10.0);
        sb.append(",");
        sb.append(((value[12] << 8 & 65280) | (value[13] & 255)) / 10.0);
        sb.append(",");
        int temp = (value[14] << 8 & 65280) > 0 ? 10 * ((value[14] << 8 & 65280) / 256) : (value[14] << 8 & 65280);
        sb.append(temp + (value[15] & 255));
        sb.append(",");
        for (int i = 0; i < 59; i++) {
            int i2 = ((value[(i * 2) + 16] << 8) & 65280) | (value[((i * 2) + 16) + 1] & 255);
            if (i == 16 || i == 17 || i == 18 || i == 19 || i == 20) {
                sb.append(i2 / 1000.0);
                sb.append(",");
            } else if (i == 3) {
                sb.append(i2 / 100.0);
                sb.append(",");
            } else if (i >= 41 && i <= 50) {
                sb.append(i2 / 10.0);
                sb.append(",");
            } else if (i < 58) {
                sb.append(i2 / 10.0);
                sb.append(",");
            } else {
                sb.append(i2 / 10.0);
            }
        }
        return sb.toString();
    }

    /**
     * Switches the target name and bond flag without touching the profile or context, then looks
     * the device up. Reports event 2 with BleState 0 and IsAlreadyPaired 2 when the device is
     * found, or 3 when it is not. Needs a context from an earlier connect overload.
     */
    public void connect(String deviceName, boolean bondSupported) {
        BleManager.deviceName = deviceName;
        BleManager.bondSupported = bondSupported;
        JSONObject result;
        bluetoothDevice = findDevice(deviceName);
        if (bluetoothDevice != null) {
            result = buildResult(1, 0, "", "", 0, 2, "");
        } else {
            result = buildResult(1, 0, "", "", 0, 3, "");
        }
        notifying = true;
        dispatchEvent(2, result);
        notifying = false;
    }

    public void connectToDevice(BluetoothDevice device) {
        scanner.completeWithDevice(device);
    }

    /**
     * SC call notice: one byte per digit holding its value (not its character code), ESC, the name
     * in UTF-16BE, ESC. At most 14 digits are kept. A name over 14 characters is cut to 12,
     * trimmed and given '..'. Example: "12-34" sends 1, 2, 3, 4.
     */
    public void sendCallNotice(String number, String name) {
        byte[] finalPayload = null;
        String phoneNumber = number != null ? number : "";
        if (name == null || "".equals(name)) {
            name = "CALL";
        }
        // Digits only; every remaining character is parsed into a 0-9 byte value. Anything over 14
        // digits is cut to 14.
        String phoneDigits = phoneNumber.replaceAll("[^0-9]", "");
        if (phoneDigits.length() > 14) {
            phoneDigits = phoneDigits.substring(0, 14);
        }
        if (name.length() > 14) {
            name = name.substring(0, 12).trim() + "..";
        }

        try {
            byte[] nameBytes = name.getBytes("UTF-16BE");
            char[] phoneChars = phoneDigits.toCharArray();
            // Layout is digits, one ESC, the name bytes, one ESC. An empty number gives a payload
            // that starts with ESC.
            byte[] payload = new byte[phoneChars.length + 2 + nameBytes.length];
            for (int i = 0; i < phoneChars.length; i++) {
                payload[i] = (byte) Integer.parseInt(phoneChars[i] + "");
            }
            payload[phoneChars.length] = 27;
            for (int k = 0; k < nameBytes.length; k++) {
                payload[phoneChars.length + 1 + k] = nameBytes[k];
            }
            payload[phoneChars.length + nameBytes.length + 1] = 27;
            finalPayload = payload;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        // buildPacket treats a null payload as empty.
        byte[] packet = buildPacket((byte) 83, (byte) 67, finalPayload);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    /**
     * SM message notice. The digit field is taken from senderName and the UTF-16BE text field from
     * senderNumber (defaulting to "CALL"), each followed by ESC. Then come a length byte and the
     * message in UTF-16BE.
     */
    public void sendMessageNotice(String senderName, String senderNumber, String message) {
        byte[] finalPayload = null;
        if (senderName == null) {
            senderName = "";
        }
        if (senderNumber == null || "".equals(senderNumber)) {
            senderNumber = "CALL";
        }
        if (message == null) {
            message = "";
        }
        String senderDigits = senderName.replaceAll("[^0-9]", "");
        if (senderDigits.length() > 14) {
            senderDigits = senderDigits.substring(0, 14);
        }
        if (senderNumber.length() > 14) {
            senderNumber = senderNumber.substring(0, 12) + "..";
        }

        try {
            char[] nameChars = senderDigits.toCharArray();
            byte[] numberBytes = senderNumber.getBytes("UTF-16BE");
            byte[] messageBytes = message.getBytes("UTF-16BE");
            byte[] payload = new byte[nameChars.length + 2 + numberBytes.length + 1 + messageBytes.length];
            for (int i = 0; i < nameChars.length; i++) {
                payload[i] = (byte) Integer.parseInt(nameChars[i] + "");
            }
            payload[nameChars.length] = 27;
            for (int k = 0; k < numberBytes.length; k++) {
                payload[nameChars.length + 1 + k] = numberBytes[k];
            }
            payload[nameChars.length + numberBytes.length + 1] = 27;
            // Length is in UTF-16 code units: "Hi" is 4 bytes, so 2.
            payload[nameChars.length + numberBytes.length + 2] = (byte) (messageBytes.length / 2);
            for (int m = 0; m < messageBytes.length; m++) {
                payload[nameChars.length + numberBytes.length + 3 + m] = messageBytes[m];
            }
            finalPayload = payload;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        byte[] packet = buildPacket((byte) 83, (byte) 77, finalPayload);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    /**
     * SN text notice: msgType as two bytes with the high byte first, then the title in UTF-16BE
     * followed by ESC, a length byte in UTF-16 units, and the body. Example: msgType 0x0102 gives
     * 1 and 2, and a 20-character title becomes 12 characters plus '..'.
     */
    public void sendTextNotice(int msgType, String title, String body) {
        byte[] finalPayload = null;
        int high = (msgType & 65280) >> 8;
        int low = msgType & 255;
        if (title == null) {
            title = "";
        }
        if (body == null) {
            body = "";
        }
        if (title.length() > 14) {
            title = title.substring(0, 12).trim() + "..";
        }

        try {
            byte[] titleBytes = title.getBytes("UTF-16BE");
            byte[] bodyBytes = body.getBytes("UTF-16BE");
            byte[] payload = new byte[2 + titleBytes.length + 1 + 1 + bodyBytes.length];
            payload[0] = (byte) high;
            payload[1] = (byte) low;
            System.arraycopy(titleBytes, 0, payload, 2, titleBytes.length);
            payload[2 + titleBytes.length] = 27;
            payload[2 + titleBytes.length + 1] = (byte) (bodyBytes.length / 2);
            for (int i = 0; i < bodyBytes.length; i++) {
                payload[2 + titleBytes.length + 2 + i] = bodyBytes[i];
            }
            finalPayload = payload;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        byte[] packet = buildPacket((byte) 83, (byte) 78, finalPayload);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    /**
     * Frames the whole rawData array as SS.
     */
    public void sendRaw(byte[] rawData, int length) {
        byte[] packet = buildPacket((byte) 83, (byte) 83, rawData);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    /**
     * SE packet; a null argument uses the built-in default payload. Bytes 16 and 17 are stored
     * through BleHelper.writePref before sending.
     */
    public void sendBandData(byte[] data, int length) {
        if (data == null) {
            data = new byte[]{39, 16, 1, 0, 0, 0, 0, 0, 0,
                    (byte) 1, (byte) 9, (byte) 0, (byte) 17,
                    (byte) 0, (byte) 1, (byte) -91, (byte) -4,
                    (byte) -9, (byte) 0, (byte) 0, (byte) 20,
                    (byte) 0, (byte) 8, (byte) 0, (byte) 1,
                    (byte) 0, (byte) 0, (byte) 5, (byte) 3,
                    (byte) 1, (byte) 1, (byte) 1, (byte) 1,
                    (byte) 18, (byte) 33, (byte) 51, (byte) 68,
                    (byte) 85, (byte) 1, (byte) 80, (byte) 1, (byte) 0, (byte) 0};
        }
        BleHelper.writePref(data[16], data[17], context, "InBodyBand2");
        byte[] packet = buildPacket((byte) 83, (byte) 69, data);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public void setEventListener(BleJsonCallback listener) {
        eventListener = listener;
    }

    /**
     * ET with three raw bytes. The device's ET replies are parsed in parseResponse with a long
     * poll allowance.
     */
    public void sendTimeSet(int val0, int val1, int val2) {
        byte[] packet = buildPacket((byte) 69, (byte) 84, new byte[]{(byte) val0, (byte) val1, (byte) val2});
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public void setResultListener(ResultListener listener) {
        stateListener = listener;
    }

    /**
     * AI request carrying the phone time and profile; the reply brings the firmware version.
     */
    public void requestAnalysisInfo() {
        byte[] payload = buildTimeBytes(false);
        byte[] packet = buildPacket((byte) 65, (byte) 73, payload);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    /**
     * AW request; its reply is reported as event 14.
     */
    public void requestWakeUp() {
        byte[] packet = buildPacket((byte) 65, (byte) 87, null);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    /**
     * HR with sex, age, height and weight tenths, and the sport flag. The reply is an HR notice
     * that extends polling.
     */
    public void sendUserInfo(Boolean sport1) {
        byte[] payload = new byte[7];
        if ("M".equals(accountId)) {
            payload[0] = 1;
        } else {
            payload[0] = 0;
        }
        payload[1] = (byte) userAge;
        payload[2] = (byte) ((int) (height * 10) / 256);
        payload[3] = (byte) ((int) (height * 10) % 256);
        payload[4] = (byte) ((int) (weight * 10) / 256);
        payload[5] = (byte) ((int) (weight * 10) % 256);
        if (sport1) {
            payload[6] = 1;
        } else {
            payload[6] = 0;
        }
        byte[] packet = buildPacket((byte) 72, (byte) 82, payload);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    /**
     * HU with the profile, two flags, and target muscle and fat tenths. Byte 7 is 80 or 77
     * depending on koreanSport.
     */
    public void sendTargetValues(double targetMuscle, double targetFat, Boolean sport, Boolean koreanSport) {
        byte[] payload = new byte[12];
        if ("M".equals(accountId)) {
            payload[0] = 1;
        } else {
            payload[0] = 0;
        }
        payload[1] = (byte) userAge;
        payload[2] = (byte) ((int) (height * 10) / 256);
        payload[3] = (byte) ((int) (height * 10) % 256);
        payload[4] = (byte) ((int) (weight * 10) / 256);
        payload[5] = (byte) ((int) (weight * 10) % 256);
        if (sport) {
            payload[6] = 1;
        } else {
            payload[6] = 0;
        }
        if (koreanSport) {
            payload[7] = 80;
        } else {
            payload[7] = 77;
        }
        payload[8] = (byte) ((int) (targetMuscle * 10) / 256);
        payload[9] = (byte) ((int) (targetMuscle * 10) % 256);
        payload[10] = (byte) ((int) (targetFat * 10) / 256);
        payload[11] = (byte) ((int) (targetFat * 10) % 256);
        byte[] packet = buildPacket((byte) 72, (byte) 85, payload);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    /**
     * Stores the path for loadFirmware and sends SV; the file is read at the next A0 packet.
     */
    public void sendFirmwareFile(String filePath) {
        firmwarePath = filePath;
        byte[] packet = buildPacket((byte) 83, (byte) 86, null);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    /**
     * Returns adapterReady, which tells whether initAdapter found an adapter, not whether a device
     * link is up.
     */
    public boolean isConnected() {
        return adapterReady;
    }

    // state: 0 idle, 1 scanning, 2 and 3 connecting or connected
    public void startScan(boolean isInfoRequest) {
        // Acts as a toggle on state. Idle starts a connect or a scan, scanning cancels the scan,
        // and connecting or connected disconnects. State -1 (no adapter) does nothing.
        switch (state) {
            case 0:
                // A known device skips scanning; ensureAdapterAndConnect may still reset state to
                // 0 if the adapter is off.
                if (bluetoothDevice != null) {
                    state = 3;
                    ensureAdapterAndConnect(bluetoothDevice);
                    return;
                }
                state = 1;
                JSONObject scanResult = buildResult(1, 0, "Scanning...", "Scanning " + deviceName + "...", state, 3, "");
                notifying = true;
                dispatchEvent(4, scanResult);
                notifying = false;
                scanner.setListener(scanCallback);
                // isInfoRequest selects the scan without a timeout.
                if (isInfoRequest) {
                    scanner.startScanningNoTimeout(deviceName, context, bluetoothAdapter);
                    return;
                } else {
                    scanner.startScanning(deviceName, context, bluetoothAdapter);
                    return;
                }
            case 1:
                scanner.setListener(scanCallback);
                scanner.cancelScan();
                return;
            case 2:
            case 3:
                stopCommunication();
                return;
            default:
                return;
        }
    }

    public int getScanState() {
        return state;
    }

    /**
     * Values may be null before the first handshake or AI reply; org.json's put with null removes
     * the key.
     */
    public JSONObject getDeviceInfo() {
        JSONObject result = new JSONObject();
        try {
            result.put("Firmware", firmVersion);
            result.put("FirmwareFull", firmVersionFull);
            result.put("SerialNumber", serialNumber);
            result.put("Battery", batteryLevel);
            result.put("UUID", deviceAddress2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * HT request for the stored list. hasCache becomes the end-command flag, and progress
     * restarts.
     */
    public void startMeasurement(boolean hasCache) {
        connected = hasCache;
        progress = 0.0f;
        byte[] packet = buildPacket((byte) 72, (byte) 84, null);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    /**
     * HM with 0 and the mode byte starts the ECG transfer; the replies are HM blocks.
     */
    public void startMeasurementMode(boolean isAppIn, int mode) {
        connected = isAppIn;
        progress = 0.0f;
        byte[] packet = buildPacket((byte) 72, (byte) 77, new byte[]{0, (byte) mode});
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    /**
     * HS starts the heart-rate record transfer; the replies are HS records ending with HH.
     */
    public void requestHeartSummary(Boolean isAppIn) {
        connected = isAppIn;
        progress = 0.0f;
        byte[] packet = buildPacket((byte) 72, (byte) 83, null);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    //  ==================== Callback Interface ====================

    public String calculateResultJson(
            double age,
            String gender,
            double height,
            double weight,
            double bfm,       // body fat mass
            double smm,       // skeletal muscle mass
            double pbf,
            double bmi,
            double whr,
            int vfl) {

        // Basic ranges and ideals
        String lang_locale = context.getResources().getConfiguration().locale.toString();

        // BMR = 370 + 21.6 * lean mass. Example: 70 kg with 15 kg fat gives 370 + 1188 = 1558.
        String bmr = String.format(Locale.KOREA, "%.0f", 370 + (21.6 * (weight - bfm)));
        double leanShare;
        if (gender.equals("M")) {
            leanShare = 0.85;
        } else {
            leanShare = 0.77;
        }
        // The range is 90% to 110% of the BMR of a BMI-22 body, with lean share 0.85 for M and
        // 0.77 otherwise. Example, M at 175 cm: 22 * 3.0625 * 0.85 = 57.27 kg lean, BMR 1607,
        // range 1446 to 1768.
        String bmr_level_min = String.format(Locale.KOREA, "%.0f", (370 + (21.6 * (((height / 100) * (height / 100) * 22) * leanShare))) * 0.9);
        String bmr_level_max = String.format(Locale.KOREA, "%.0f", (370 + (21.6 * (((height / 100) * (height / 100) * 22) * leanShare))) * 1.1);
        String iwhr;
        if (gender.equals("M")) {
            iwhr = "0.85";
        } else {
            iwhr = "0.8";
        }
        // The WHR ideal is 0.85 for M and 0.8 otherwise, with a range of plus or minus 0.05.
        String whr_level = String.format(Locale.KOREA, "%.2f", Double.parseDouble(iwhr));
        String whr_level_min = String.format(Locale.KOREA, "%.2f", Double.parseDouble(iwhr) - 0.05);
        String whr_level_max = String.format(Locale.KOREA, "%.2f", Double.parseDouble(iwhr) + 0.05);

        // Ideal body fat percentage by age and gender
        String ipbf;
        double strIpbf = 0;

        // Ideal PBF: adults get 15 for M and 23 otherwise, and children step by age. Example: a
        // girl of 12.5 gets 20, with a range of 15.0 to 25.0.
        if (age < 18.0) {
            if (gender.equals("M")) {
                if (age < 5.0) {
                    strIpbf = 17;
                } else if (age < 5.6) {
                    strIpbf = 16;
                } else {
                    strIpbf = 15;
                }
            } else {
                if (age < 4.0) {
                    strIpbf = 18;
                } else if (age < 5.0) {
                    strIpbf = 17;
                } else if (age < 9.0) {
                    strIpbf = 16;
                } else if (age < 10.0) {
                    strIpbf = 17;
                } else if (age < 11.0) {
                    strIpbf = 18;
                } else if (age < 12.0) {
                    strIpbf = 19;
                } else if (age < 13.0) {
                    strIpbf = 20;
                } else if (age < 14.0) {
                    strIpbf = 21;
                } else if (age < 15.0) {
                    strIpbf = 22;
                } else {
                    strIpbf = 23;
                }
            }
        } else {
            if (gender.equals("M")) {
                strIpbf = 15;
            } else {
                strIpbf = 23;
            }
        }
        ipbf = String.format(Locale.KOREA, "%.1f", strIpbf);
        String pbf_level_min = String.format(Locale.KOREA, "%.1f", Double.parseDouble(ipbf) - 5f);
        String pbf_level_max = String.format(Locale.KOREA, "%.1f", Double.parseDouble(ipbf) + 5f);

        // Ideal BMI, by height for children
        String ibmi;
        String bmi_level_min;
        String bmi_level_max;
        double strIbmi = 0;

        if (age < 18.0) {

            // height - 1 < X holds for heights under X + 1, so each band reaches just below the
            // next whole centimetre. Example: 120.5 cm gives 119.5, which first passes the < 120
            // test, so 15.7.
            if (height - 1 < 85) {
                strIbmi = 23.4;
            } else if (height - 1 < 86) {
                strIbmi = 22.7;
            } else if (height - 1 < 87) {
                strIbmi = 22;
            } else if (height - 1 < 88) {
                strIbmi = 21.3;
            } else if (height - 1 < 89) {
                strIbmi = 20.7;
            } else if (height - 1 < 90) {
                strIbmi = 20.2;
            } else if (height - 1 < 91) {
                strIbmi = 19.6;
            } else if (height - 1 < 92) {
                strIbmi = 19.2;
            } else if (height - 1 < 93) {
                strIbmi = 18.7;
            } else if (height - 1 < 94) {
                strIbmi = 18.3;
            } else if (height - 1 < 94.1) {
                strIbmi = 18.3;
            } else if (height - 1 < 95) {
                strIbmi = 18;
            } else if (height - 1 < 95.7) {
                strIbmi = 17.7;
            } else if (height - 1 < 96) {
                strIbmi = 17.6;
            } else if (height - 1 < 97) {
                strIbmi = 17.3;
            } else if (height - 1 < 98) {
                strIbmi = 17;
            } else if (height - 1 < 99) {
                strIbmi = 16.8;
            } else if (height - 1 < 100) {
                strIbmi = 16.5;
            } else if (height - 1 < 101) {
                strIbmi = 16.3;
            } else if (height - 1 < 102) {
                strIbmi = 16.2;
            } else if (height - 1 < 102.2) {
                strIbmi = 16.1;
            } else if (height - 1 < 103) {
                strIbmi = 16;
            } else if (height - 1 < 103.7) {
                strIbmi = 15.9;
            } else if (height - 1 < 105) {
                strIbmi = 15.7;
            } else if (height - 1 < 106) {
                strIbmi = 15.6;
            } else if (height - 1 < 108) {
                strIbmi = 15.5;
            } else if (height - 1 < 109) {
                strIbmi = 15.4;
            } else if (height - 1 < 109.6) {
                strIbmi = 15.4;
            } else if (height - 1 < 116) {
                strIbmi = 15.5;
            } else if (height - 1 < 118) {
                strIbmi = 15.6;
            } else if (height - 1 < 120) {
                strIbmi = 15.7;
            } else if (height - 1 < 121) {
                strIbmi = 15.8;
            } else if (height - 1 < 122.4) {
                strIbmi = 15.9;
            } else if (height - 1 < 123) {
                strIbmi = 16;
            } else if (height - 1 < 124) {
                strIbmi = 16.1;
            } else if (height - 1 < 125) {
                strIbmi = 16.2;
            } else if (height - 1 < 126) {
                strIbmi = 16.3;
            } else if (height - 1 < 127) {
                strIbmi = 16.4;
            } else if (height - 1 < 127.6) {
                strIbmi = 16.5;
            } else if (height - 1 < 129) {
                strIbmi = 16.6;
            } else if (height - 1 < 130) {
                strIbmi = 16.8;
            } else if (height - 1 < 131) {
                strIbmi = 16.9;
            } else if (height - 1 < 132) {
                strIbmi = 17;
            } else if (height - 1 < 132.3) {
                strIbmi = 17.1;
            } else if (height - 1 < 133) {
                strIbmi = 17.2;
            } else if (height - 1 < 134) {
                strIbmi = 17.3;
            } else if (height - 1 < 135) {
                strIbmi = 17.5;
            } else if (height - 1 < 136) {
                strIbmi = 17.6;
            } else if (height - 1 < 137) {
                strIbmi = 17.7;
            } else if (height - 1 < 137.7) {
                strIbmi = 17.9;
            } else if (height - 1 < 139) {
                strIbmi = 18;
            } else if (height - 1 < 140) {
                strIbmi = 18.2;
            } else if (height - 1 < 141) {
                strIbmi = 18.3;
            } else if (height - 1 < 142) {
                strIbmi = 18.5;
            } else if (height - 1 < 143) {
                strIbmi = 18.6;
            } else if (height - 1 < 143.2) {
                strIbmi = 18.7;
            } else if (height - 1 < 144) {
                strIbmi = 18.8;
            } else if (height - 1 < 145) {
                strIbmi = 18.9;
            } else if (height - 1 < 146) {
                strIbmi = 19.1;
            } else if (height - 1 < 147) {
                strIbmi = 19.2;
            } else if (height - 1 < 148) {
                strIbmi = 19.4;
            } else if (height - 1 < 149) {
                strIbmi = 19.5;
            } else if (height - 1 < 150) {
                strIbmi = 19.6;
            } else if (height - 1 < 151) {
                strIbmi = 19.8;
            } else if (height - 1 < 151.7) {
                strIbmi = 19.9;
            } else if (height - 1 < 153) {
                strIbmi = 20.1;
            } else if (height - 1 < 154) {
                strIbmi = 20.2;
            } else if (height - 1 < 155) {
                strIbmi = 20.3;
            } else if (height - 1 < 155.3) {
                strIbmi = 20.4;
            } else if (height - 1 < 157) {
                strIbmi = 20.6;
            } else if (height - 1 < 157.8) {
                strIbmi = 20.7;
            } else if (height - 1 < 159) {
                strIbmi = 20.8;
            } else if (height - 1 < 160) {
                strIbmi = 20.9;
            } else if (height - 1 < 160.5) {
                strIbmi = 21;
            } else if (height - 1 < 162) {
                strIbmi = 21.1;
            } else if (height - 1 < 163) {
                strIbmi = 21.2;
            } else if (height - 1 < 163.6) {
                strIbmi = 21.3;
            } else if (height - 1 < 165) {
                strIbmi = 21.4;
            } else if (height - 1 < 166) {
                strIbmi = 21.5;
            } else if (height - 1 < 167) {
                strIbmi = 21.6;
            } else if (height - 1 < 168) {
                strIbmi = 21.7;
            } else if (height - 1 < 169) {
                strIbmi = 21.8;
            } else if (height - 1 < 171) {
                strIbmi = 21.9;
            } else {
                strIbmi = 22;
            }

            // The children's BMI range is the ideal plus or minus 3.
            ibmi = String.format(Locale.KOREA, "%.1f", strIbmi);
            bmi_level_min = String.format(Locale.KOREA, "%.1f", strIbmi - 3);
            bmi_level_max = String.format(Locale.KOREA, "%.1f", strIbmi + 3);

        } else {
            // Adults get 22.0 for M; otherwise 21.5 when the locale contains "en" and 21.0
            // elsewhere. The range is 18.5 to 23.0.
            if (gender.equals("M")) {
                ibmi = "22.0";
            } else {
                if (lang_locale.contains("en")) {
                    ibmi = "21.5";
                } else {
                    ibmi = "21.0";
                }
            }
            bmi_level_min = "18.5";
            bmi_level_max = "23.0";
        }
        // The BFM range is 0.8 to 1.6 times the fat of an ideal-BMI body at the ideal PBF.
        // Example, M at 175 cm: 67.375 * 0.15 = 10.1, range 8.1 to 16.2.
        String bfm_level_min = String.format(Locale.KOREA, "%.1f", Double.parseDouble(ibmi) * ((height / 100f) * (height / 100f)) * (Double.parseDouble(ipbf) / 100f) * 0.8);
        String bfm_level_max = String.format(Locale.KOREA, "%.1f", Double.parseDouble(ibmi) * ((height / 100f) * (height / 100f)) * (Double.parseDouble(ipbf) / 100f) * 1.6);

        // Ideal skeletal muscle mass by height, gender and age group
        double strIsmm;

        // Ideal skeletal muscle by height and sex: one table for under 18 starting at 100 cm, and
        // one for adults starting at 123 cm. Example: an adult man of 175.0 cm first passes the <
        // 175 test, so 32.03.
        if (age < 18.0) {
            if (height - 1 < 100) {
                if (gender.equals("M"))
                    strIsmm = 6.28;
                else
                    strIsmm = 6.24;
            } else if (height - 1 < 101) {
                if (gender.equals("M"))
                    strIsmm = 6.35;
                else
                    strIsmm = 6.31;
            } else if (height - 1 < 102) {
                if (gender.equals("M"))
                    strIsmm = 6.42;
                else
                    strIsmm = 6.46;
            } else if (height - 1 < 103) {
                if (gender.equals("M"))
                    strIsmm = 6.62;
                else
                    strIsmm = 6.54;
            } else if (height - 1 < 104) {
                if (gender.equals("M"))
                    strIsmm = 6.72;
                else
                    strIsmm = 6.63;
            } else if (height - 1 < 105) {
                if (gender.equals("M"))
                    strIsmm = 6.82;
                else
                    strIsmm = 6.73;
            } else if (height - 1 < 106) {
                if (gender.equals("M"))
                    strIsmm = 6.92;
                else
                    strIsmm = 6.84;
            } else if (height - 1 < 107) {
                if (gender.equals("M"))
                    strIsmm = 7.04;
                else
                    strIsmm = 6.95;
            } else if (height - 1 < 108) {
                if (gender.equals("M"))
                    strIsmm = 7.16;
                else
                    strIsmm = 7.07;
            } else if (height - 1 < 109) {
                if (gender.equals("M"))
                    strIsmm = 7.30;
                else
                    strIsmm = 7.20;
            } else if (height - 1 < 110) {
                if (gender.equals("M"))
                    strIsmm = 7.52;
                else
                    strIsmm = 7.34;
            } else if (height - 1 < 111) {
                if (gender.equals("M"))
                    strIsmm = 7.67;
                else
                    strIsmm = 7.49;
            } else if (height - 1 < 112) {
                if (gender.equals("M"))
                    strIsmm = 7.83;
                else
                    strIsmm = 7.64;
            } else if (height - 1 < 113) {
                if (gender.equals("M"))
                    strIsmm = 8;
                else
                    strIsmm = 7.81;
            } else if (height - 1 < 114) {
                if (gender.equals("M"))
                    strIsmm = 8.18;
                else
                    strIsmm = 7.98;
            } else if (height - 1 < 115) {
                if (gender.equals("M"))
                    strIsmm = 8.36;
                else
                    strIsmm = 8.16;
            } else if (height - 1 < 116) {
                if (gender.equals("M"))
                    strIsmm = 8.55;
                else
                    strIsmm = 8.35;
            } else if (height - 1 < 117) {
                if (gender.equals("M"))
                    strIsmm = 8.76;
                else
                    strIsmm = 8.54;
            } else if (height - 1 < 118) {
                if (gender.equals("M"))
                    strIsmm = 8.97;
                else
                    strIsmm = 8.75;
            } else if (height - 1 < 119) {
                if (gender.equals("M"))
                    strIsmm = 9.18;
                else
                    strIsmm = 8.96;
            } else if (height - 1 < 120) {
                if (gender.equals("M"))
                    strIsmm = 9.41;
                else
                    strIsmm = 9.18;
            } else if (height - 1 < 121) {
                if (gender.equals("M"))
                    strIsmm = 9.65;
                else
                    strIsmm = 9.41;
            } else if (height - 1 < 122) {
                if (gender.equals("M"))
                    strIsmm = 9.89;
                else
                    strIsmm = 9.65;
            } else if (height - 1 < 123) {
                if (gender.equals("M"))
                    strIsmm = 10.14;
                else
                    strIsmm = 9.90;
            } else if (height - 1 < 124) {
                if (gender.equals("M"))
                    strIsmm = 10.41;
                else
                    strIsmm = 10.15;
            } else if (height - 1 < 125) {
                if (gender.equals("M"))
                    strIsmm = 10.68;
                else
                    strIsmm = 10.42;
            } else if (height - 1 < 126) {
                if (gender.equals("M"))
                    strIsmm = 10.95;
                else
                    strIsmm = 10.56;
            } else if (height - 1 < 127) {
                if (gender.equals("M"))
                    strIsmm = 11.24;
                else
                    strIsmm = 10.84;
            } else if (height - 1 < 128) {
                if (gender.equals("M"))
                    strIsmm = 11.54;
                else
                    strIsmm = 11.12;
            } else if (height - 1 < 129) {
                if (gender.equals("M"))
                    strIsmm = 11.84;
                else
                    strIsmm = 11.42;
            } else if (height - 1 < 130) {
                if (gender.equals("M"))
                    strIsmm = 12.16;
                else
                    strIsmm = 11.72;
            } else if (height - 1 < 131) {
                if (gender.equals("M"))
                    strIsmm = 12.48;
                else
                    strIsmm = 12.03;
            } else if (height - 1 < 132) {
                if (gender.equals("M"))
                    strIsmm = 12.81;
                else
                    strIsmm = 12.20;
            } else if (height - 1 < 133) {
                if (gender.equals("M"))
                    strIsmm = 13.14;
                else
                    strIsmm = 12.52;
            } else if (height - 1 < 134) {
                if (gender.equals("M"))
                    strIsmm = 13.49;
                else
                    strIsmm = 12.85;
            } else if (height - 1 < 135) {
                if (gender.equals("M"))
                    strIsmm = 13.85;
                else
                    strIsmm = 13.19;
            } else if (height - 1 < 136) {
                if (gender.equals("M"))
                    strIsmm = 14.21;
                else
                    strIsmm = 13.53;
            } else if (height - 1 < 137) {
                if (gender.equals("M"))
                    strIsmm = 14.58;
                else
                    strIsmm = 13.89;
            } else if (height - 1 < 138) {
                if (gender.equals("M"))
                    strIsmm = 14.96;
                else
                    strIsmm = 14.07;
            } else if (height - 1 < 139) {
                if (gender.equals("M"))
                    strIsmm = 15.34;
                else
                    strIsmm = 14.44;
            } else if (height - 1 < 140) {
                if (gender.equals("M"))
                    strIsmm = 15.74;
                else
                    strIsmm = 14.81;
            } else if (height - 1 < 141) {
                if (gender.equals("M"))
                    strIsmm = 16.14;
                else
                    strIsmm = 15.18;
            } else if (height - 1 < 142) {
                if (gender.equals("M"))
                    strIsmm = 16.55;
                else
                    strIsmm = 15.57;
            } else if (height - 1 < 143) {
                if (gender.equals("M"))
                    strIsmm = 16.96;
                else
                    strIsmm = 15.96;
            } else if (height - 1 < 144) {
                if (gender.equals("M"))
                    strIsmm = 17.39;
                else
                    strIsmm = 16.16;
            } else if (height - 1 < 145) {
                if (gender.equals("M"))
                    strIsmm = 17.82;
                else
                    strIsmm = 16.56;
            } else if (height - 1 < 146) {
                if (gender.equals("M"))
                    strIsmm = 18.25;
                else
                    strIsmm = 16.96;
            } else if (height - 1 < 147) {
                if (gender.equals("M"))
                    strIsmm = 18.70;
                else
                    strIsmm = 17.38;
            } else if (height - 1 < 148) {
                if (gender.equals("M"))
                    strIsmm = 19.15;
                else
                    strIsmm = 17.79;
            } else if (height - 1 < 149) {
                if (gender.equals("M"))
                    strIsmm = 19.61;
                else
                    strIsmm = 18.22;
            } else if (height - 1 < 150) {
                if (gender.equals("M"))
                    strIsmm = 20.07;
                else
                    strIsmm = 18.65;
            } else if (height - 1 < 151) {
                if (gender.equals("M"))
                    strIsmm = 20.79;
                else
                    strIsmm = 19.18;
            } else if (height - 1 < 152) {
                if (gender.equals("M"))
                    strIsmm = 21.26;
                else
                    strIsmm = 19.61;
            } else if (height - 1 < 153) {
                if (gender.equals("M"))
                    strIsmm = 21.72;
                else
                    strIsmm = 20.05;
            } else if (height - 1 < 154) {
                if (gender.equals("M"))
                    strIsmm = 22.19;
                else
                    strIsmm = 20.48;
            } else if (height - 1 < 155) {
                if (gender.equals("M"))
                    strIsmm = 22.66;
                else
                    strIsmm = 20.63;
            } else if (height - 1 < 156) {
                if (gender.equals("M"))
                    strIsmm = 23.14;
                else
                    strIsmm = 21.07;
            } else if (height - 1 < 157) {
                if (gender.equals("M"))
                    strIsmm = 23.62;
                else
                    strIsmm = 21.51;
            } else if (height - 1 < 158) {
                if (gender.equals("M"))
                    strIsmm = 24.10;
                else
                    strIsmm = 21.64;
            } else if (height - 1 < 159) {
                if (gender.equals("M"))
                    strIsmm = 24.58;
                else
                    strIsmm = 22.08;
            } else if (height - 1 < 160) {
                if (gender.equals("M"))
                    strIsmm = 25.06;
                else
                    strIsmm = 22.51;
            } else if (height - 1 < 161) {
                if (gender.equals("M"))
                    strIsmm = 25.54;
                else
                    strIsmm = 22.95;
            } else if (height - 1 < 162) {
                if (gender.equals("M"))
                    strIsmm = 26.03;
                else
                    strIsmm = 23.39;
            } else if (height - 1 < 163) {
                if (gender.equals("M"))
                    strIsmm = 26.51;
                else
                    strIsmm = 23.83;
            } else if (height - 1 < 164) {
                if (gender.equals("M"))
                    strIsmm = 27.00;
                else
                    strIsmm = 24.27;
            } else if (height - 1 < 165) {
                if (gender.equals("M"))
                    strIsmm = 27.48;
                else
                    strIsmm = 24.71;
            } else if (height - 1 < 166) {
                if (gender.equals("M"))
                    strIsmm = 27.97;
                else
                    strIsmm = 25.15;
            } else if (height - 1 < 167) {
                if (gender.equals("M"))
                    strIsmm = 28.45;
                else
                    strIsmm = 25.58;
            } else if (height - 1 < 168) {
                if (gender.equals("M"))
                    strIsmm = 28.93;
                else
                    strIsmm = 26.02;
            } else if (height - 1 < 169) {
                if (gender.equals("M"))
                    strIsmm = 29.41;
                else
                    strIsmm = 26.45;
            } else if (height - 1 < 170) {
                if (gender.equals("M"))
                    strIsmm = 29.89;
                else
                    strIsmm = 26.89;
            } else if (height - 1 < 171) {
                if (gender.equals("M"))
                    strIsmm = 30.36;
                else
                    strIsmm = 27.32;
            } else if (height - 1 < 172) {
                if (gender.equals("M"))
                    strIsmm = 30.83;
                else
                    strIsmm = 27.74;
            } else if (height - 1 < 173) {
                if (gender.equals("M"))
                    strIsmm = 31.3;
                else
                    strIsmm = 28.16;
            } else if (height - 1 < 174) {
                if (gender.equals("M"))
                    strIsmm = 31.76;
                else
                    strIsmm = 28.58;
            } else if (height - 1 < 175) {
                if (gender.equals("M"))
                    strIsmm = 32.22;
                else
                    strIsmm = 29.0;
            } else if (height - 1 < 176) {
                if (gender.equals("M"))
                    strIsmm = 32.67;
                else
                    strIsmm = 29.41;
            } else if (height - 1 < 177) {
                if (gender.equals("M"))
                    strIsmm = 33.12;
                else
                    strIsmm = 29.81;
            } else if (height - 1 < 178) {
                if (gender.equals("M"))
                    strIsmm = 33.56;
                else
                    strIsmm = 30.21;
            } else if (height - 1 < 179) {
                if (gender.equals("M"))
                    strIsmm = 33.99;
                else
                    strIsmm = 30.6;
            } else {
                if (gender.equals("M"))
                    strIsmm = 34.42;
                else
                    strIsmm = 30.99;
            }
        } else {
            if (height - 1 < 123) {
                if (gender.equals("M"))
                    strIsmm = 14.82;
                else
                    strIsmm = 12.54;
            } else if (height - 1 < 124) {
                if (gender.equals("M"))
                    strIsmm = 15.09;
                else
                    strIsmm = 12.78;
            } else if (height - 1 < 125) {
                if (gender.equals("M"))
                    strIsmm = 15.37;
                else
                    strIsmm = 13.02;
            } else if (height - 1 < 126) {
                if (gender.equals("M"))
                    strIsmm = 15.65;
                else
                    strIsmm = 13.26;
            } else if (height - 1 < 127) {
                if (gender.equals("M"))
                    strIsmm = 15.93;
                else
                    strIsmm = 13.50;
            } else if (height - 1 < 128) {
                if (gender.equals("M"))
                    strIsmm = 16.21;
                else
                    strIsmm = 13.75;
            } else if (height - 1 < 129) {
                if (gender.equals("M"))
                    strIsmm = 16.50;
                else
                    strIsmm = 13.99;
            } else if (height - 1 < 130) {
                if (gender.equals("M"))
                    strIsmm = 16.78;
                else
                    strIsmm = 14.24;
            } else if (height - 1 < 131) {
                if (gender.equals("M"))
                    strIsmm = 17.07;
                else
                    strIsmm = 14.49;
            } else if (height - 1 < 132) {
                if (gender.equals("M"))
                    strIsmm = 17.37;
                else
                    strIsmm = 14.75;
            } else if (height - 1 < 133) {
                if (gender.equals("M"))
                    strIsmm = 17.66;
                else
                    strIsmm = 15.00;
            } else if (height - 1 < 134) {
                if (gender.equals("M"))
                    strIsmm = 17.96;
                else
                    strIsmm = 15.26;
            } else if (height - 1 < 135) {
                if (gender.equals("M"))
                    strIsmm = 18.26;
                else
                    strIsmm = 15.52;
            } else if (height - 1 < 136) {
                if (gender.equals("M"))
                    strIsmm = 18.56;
                else
                    strIsmm = 15.78;
            } else if (height - 1 < 137) {
                if (gender.equals("M"))
                    strIsmm = 18.86;
                else
                    strIsmm = 16.04;
            } else if (height - 1 < 138) {
                if (gender.equals("M"))
                    strIsmm = 19.17;
                else
                    strIsmm = 16.30;
            } else if (height - 1 < 139) {
                if (gender.equals("M"))
                    strIsmm = 19.47;
                else
                    strIsmm = 16.57;
            } else if (height - 1 < 140) {
                if (gender.equals("M"))
                    strIsmm = 19.78;
                else
                    strIsmm = 16.84;
            } else if (height - 1 < 141) {
                if (gender.equals("M"))
                    strIsmm = 20.10;
                else
                    strIsmm = 17.11;
            } else if (height - 1 < 142) {
                if (gender.equals("M"))
                    strIsmm = 20.41;
                else
                    strIsmm = 17.38;
            } else if (height - 1 < 143) {
                if (gender.equals("M"))
                    strIsmm = 20.73;
                else
                    strIsmm = 17.65;
            } else if (height - 1 < 144) {
                if (gender.equals("M"))
                    strIsmm = 21.05;
                else
                    strIsmm = 17.93;
            } else if (height - 1 < 145) {
                if (gender.equals("M"))
                    strIsmm = 21.37;
                else
                    strIsmm = 18.21;
            } else if (height - 1 < 146) {
                if (gender.equals("M"))
                    strIsmm = 21.69;
                else
                    strIsmm = 18.49;
            } else if (height - 1 < 147) {
                if (gender.equals("M"))
                    strIsmm = 22.02;
                else
                    strIsmm = 18.77;
            } else if (height - 1 < 148) {
                if (gender.equals("M"))
                    strIsmm = 22.34;
                else
                    strIsmm = 19.05;
            } else if (height - 1 < 149) {
                if (gender.equals("M"))
                    strIsmm = 22.67;
                else
                    strIsmm = 19.34;
            } else if (height - 1 < 150) {
                if (gender.equals("M"))
                    strIsmm = 23.01;
                else
                    strIsmm = 19.62;
            } else if (height - 1 < 151) {
                if (gender.equals("M"))
                    strIsmm = 23.34;
                else
                    strIsmm = 19.91;
            } else if (height - 1 < 152) {
                if (gender.equals("M"))
                    strIsmm = 23.68;
                else
                    strIsmm = 20.20;
            } else if (height - 1 < 153) {
                if (gender.equals("M"))
                    strIsmm = 24.02;
                else
                    strIsmm = 20.50;
            } else if (height - 1 < 154) {
                if (gender.equals("M"))
                    strIsmm = 24.36;
                else
                    strIsmm = 20.79;
            } else if (height - 1 < 155) {
                if (gender.equals("M"))
                    strIsmm = 24.70;
                else
                    strIsmm = 21.09;
            } else if (height - 1 < 156) {
                if (gender.equals("M"))
                    strIsmm = 25.05;
                else
                    strIsmm = 21.39;
            } else if (height - 1 < 157) {
                if (gender.equals("M"))
                    strIsmm = 25.39;
                else
                    strIsmm = 21.69;
            } else if (height - 1 < 158) {
                if (gender.equals("M"))
                    strIsmm = 25.74;
                else
                    strIsmm = 21.99;
            } else if (height - 1 < 159) {
                if (gender.equals("M"))
                    strIsmm = 26.10;
                else
                    strIsmm = 22.30;
            } else if (height - 1 < 160) {
                if (gender.equals("M"))
                    strIsmm = 26.45;
                else
                    strIsmm = 22.60;
            } else if (height - 1 < 161) {
                if (gender.equals("M"))
                    strIsmm = 26.81;
                else
                    strIsmm = 22.91;
            } else if (height - 1 < 162) {
                if (gender.equals("M"))
                    strIsmm = 27.17;
                else
                    strIsmm = 23.22;
            } else if (height - 1 < 163) {
                if (gender.equals("M"))
                    strIsmm = 27.53;
                else
                    strIsmm = 23.53;
            } else if (height - 1 < 164) {
                if (gender.equals("M"))
                    strIsmm = 27.89;
                else
                    strIsmm = 23.85;
            } else if (height - 1 < 165) {
                if (gender.equals("M"))
                    strIsmm = 28.26;
                else
                    strIsmm = 24.16;
            } else if (height - 1 < 166) {
                if (gender.equals("M"))
                    strIsmm = 28.62;
                else
                    strIsmm = 24.48;
            } else if (height - 1 < 167) {
                if (gender.equals("M"))
                    strIsmm = 28.99;
                else
                    strIsmm = 24.80;
            } else if (height - 1 < 169) {
                if (gender.equals("M"))
                    strIsmm = 29.74;
                else
                    strIsmm = 25.45;
            } else if (height - 1 < 170) {
                if (gender.equals("M"))
                    strIsmm = 30.12;
                else
                    strIsmm = 25.77;
            } else if (height - 1 < 171) {
                if (gender.equals("M"))
                    strIsmm = 30.50;
                else
                    strIsmm = 26.10;
            } else if (height - 1 < 172) {
                if (gender.equals("M"))
                    strIsmm = 30.88;
                else
                    strIsmm = 26.43;
            } else if (height - 1 < 173) {
                if (gender.equals("M"))
                    strIsmm = 31.26;
                else
                    strIsmm = 26.76;
            } else if (height - 1 < 174) {
                if (gender.equals("M"))
                    strIsmm = 31.65;
                else
                    strIsmm = 27.10;
            } else if (height - 1 < 175) {
                if (gender.equals("M"))
                    strIsmm = 32.03;
                else
                    strIsmm = 27.43;
            } else if (height - 1 < 176) {
                if (gender.equals("M"))
                    strIsmm = 32.43;
                else
                    strIsmm = 27.77;
            } else if (height - 1 < 177) {
                if (gender.equals("M"))
                    strIsmm = 32.82;
                else
                    strIsmm = 28.11;
            } else if (height - 1 < 178) {
                if (gender.equals("M"))
                    strIsmm = 33.21;
                else
                    strIsmm = 28.45;
            } else if (height - 1 < 179) {
                if (gender.equals("M"))
                    strIsmm = 33.61;
                else
                    strIsmm = 28.79;
            } else if (height - 1 < 180) {
                if (gender.equals("M"))
                    strIsmm = 34.01;
                else
                    strIsmm = 29.14;
            } else if (height - 1 < 181) {
                if (gender.equals("M"))
                    strIsmm = 34.41;
                else
                    strIsmm = 29.48;
            } else if (height - 1 < 182) {
                if (gender.equals("M"))
                    strIsmm = 34.81;
                else
                    strIsmm = 29.83;
            } else if (height - 1 < 183) {
                if (gender.equals("M"))
                    strIsmm = 35.22;
                else
                    strIsmm = 30.18;
            } else if (height - 1 < 184) {
                if (gender.equals("M"))
                    strIsmm = 35.63;
                else
                    strIsmm = 30.54;
            } else if (height - 1 < 185) {
                if (gender.equals("M"))
                    strIsmm = 36.04;
                else
                    strIsmm = 30.89;
            } else if (height - 1 < 186) {
                if (gender.equals("M"))
                    strIsmm = 36.45;
                else
                    strIsmm = 31.25;
            } else if (height - 1 < 187) {
                if (gender.equals("M"))
                    strIsmm = 36.86;
                else
                    strIsmm = 31.60;
            } else if (height - 1 < 188) {
                if (gender.equals("M"))
                    strIsmm = 37.28;
                else
                    strIsmm = 31.97;
            } else if (height - 1 < 189) {
                if (gender.equals("M"))
                    strIsmm = 37.70;
                else
                    strIsmm = 32.33;
            } else {
                if (gender.equals("M"))
                    strIsmm = 38.12;
                else
                    strIsmm = 32.69;
            }

        }

        // Plus or minus 10%: 32.03 gives 28.8 to 35.2.
        String smm_level_min = String.format(Locale.KOREA, "%.1f", strIsmm * 0.9);
        String smm_level_max = String.format(Locale.KOREA, "%.1f", strIsmm * 1.1);

        // The weight range is 85% to 115% of ideal: 67.375 gives 57.3 to 77.5.
        String wt_level_min = String.format(Locale.KOREA, "%.1f", Double.parseDouble(ibmi) * ((height / 100f) * (height / 100f)) * 0.85);
        String wt_level_max = String.format(Locale.KOREA, "%.1f", Double.parseDouble(ibmi) * ((height / 100f) * (height / 100f)) * 1.15);

        // Ideal lean mass and fat split the ideal weight 85/15 for M and 77/23 otherwise.
        double iffm = Double.parseDouble(ibmi) * ((height / 100f) * (height / 100f)) * 0.85;
        double ibfm = Double.parseDouble(ibmi) * ((height / 100f) * (height / 100f)) * 0.15;
        if (!gender.equals("M")) {
            iffm = 0.77 * (Double.parseDouble(ibmi) * ((height / 100) * (height / 100)));
            ibfm = Double.parseDouble(ibmi) * ((height / 100) * (height / 100)) * .23;
        }
        double iwt = Double.parseDouble(ibmi) * ((height / 100f) * (height / 100f));

        // Fat mass to gain or lose
        double weightControlStr = (ibfm - bfm);
        // Same cases as CBFM in buildInterpretation. The midpoint used there equals ipbf here,
        // because the range is ipbf plus or minus 5.
        String weightControl = String.format(Locale.KOREA, "%.1f", weightControlStr);

        if ((weight - bfm) >= iffm && weight <= iwt) {
            weightControlStr = iwt - weight;
            weightControl = String.format(Locale.KOREA, "%.1f", weightControlStr);
        } else if ((weight - bfm) >= iffm && weight >= iwt && pbf <= Double.parseDouble(ipbf)) {
            weightControlStr = 0.;
            weightControl = "0";
        } else if ((weight - bfm) >= iffm && weight >= iwt && pbf >= Double.parseDouble(ipbf)) {

            if (gender.equals("M")) {
                weightControlStr = (100 * bfm - weight * 15) / (100 - 15);
                weightControl = String.format(Locale.KOREA, "%.1f", weightControlStr);
            } else {
                weightControlStr = (100 * bfm - weight * 23) / (100 - 23);
                weightControl = String.format(Locale.KOREA, "%.1f", weightControlStr);
            }
            // Fat to lose is made negative through its formatted text: 9.41 becomes "-9.4".
            if (Double.parseDouble(weightControl) > 0) {
                weightControl = String.format(Locale.KOREA, "%.1f", -1 * Double.parseDouble(weightControl));
            }
        }

        String muscleControl;
        double muscleControlStr;
        // Muscle to gain uses the rounded fat text. Example: ideal 67.375, weight 80 and FC -9.4
        // give -3.2. It is 0 when muscle already meets the ideal.
        if (strIsmm - smm > 0) {
            muscleControlStr = iwt - weight - Double.parseDouble(weightControl);
            muscleControl = String.format(Locale.KOREA, "%.1f", muscleControlStr);
        } else {
            muscleControl = "0";
        }

        // Fat-free mass index with height in cm. Example: 55 kg at 175 cm gives 17.96.
        double fffmi = (weight - bfm) / (height * height) * 10000;
        String fs_level;

        // Fitness score for M: 80 + (2 * BMI - 3 * PBF) / 1.803, lowered by 2.5 per point of FFMI
        // below 18.7. Example: BMI 26.1 and PBF 25 give 67, and an FFMI of 17.96 lowers it to 65.
        // F uses +26 and 16.2, and any other gender scores 0.
        if (gender.equals("M")) {
            fs_level = String.format(Locale.KOREA, "%.0f", 80.0 + (((bmi * 2.0) - (3.0 * pbf)) / 1.803));

            if (fffmi < 18.7) {
                fs_level = String.format(Locale.KOREA, "%.0f", Double.parseDouble(fs_level) + ((fffmi - 18.7) * 2.5));
            }

        } else if (gender.equals("F")) {
            fs_level = String.format(Locale.KOREA, "%.0f", 80.0 + (((bmi * 2.0) - (3.0 * pbf) + 26.0) / 1.803));

            if (fffmi < 16.2) {
                fs_level = String.format(Locale.KOREA, "%.0f", Double.parseDouble(fs_level) + ((fffmi - 16.2) * 2.5));

            }

        } else {
            fs_level = "0";
        }

        // Over 50, the score gains 0.1 per year, so age 60 adds 1. Over 60 it never goes below 55.
        double ageAdjustment = age > 50.0 ? (age - 50.0) * 0.1 : 0.0;
        fs_level = String.format(Locale.KOREA, "%.0f", Double.parseDouble(fs_level) + ageAdjustment);

        if (Double.parseDouble(fs_level) < 55.0 && age > 60.0) {
            fs_level = "55";
        }

        // WC is the sum of the rounded FC and MC texts.
        String combineEvalResult = String.format(Locale.KOREA, "%.1f", Double.parseDouble(weightControl) + Double.parseDouble(muscleControl));
        String ffm_txt = String.format(Locale.KOREA, "%.1f", iffm);
        String ibfm_txt = String.format(Locale.KOREA, "%.1f", ibfm);

        // Passes the ideal weight, the muscle and fat ideals and the PBF range to
        // buildInterpretation, in the resource locale's language.
        String ABStr = buildInterpretation(
                weight,
                Double.parseDouble(wt_level_min), Double.parseDouble(wt_level_max), iwt,
                smm,
                Double.parseDouble(smm_level_min), Double.parseDouble(smm_level_max), strIsmm,
                bfm,
                ibfm,
                pbf,
                Double.parseDouble(pbf_level_min), Double.parseDouble(pbf_level_max),
                gender, age, lang_locale);

        // Line breaks become <BR> before the text is placed between quotes in the hand-built JSON
        // below, which puts every value in quotes as text.
        ABStr = ABStr.replaceAll("\n", "<BR>");

        // Build final JSON
        String result =
                "{"
                        + "\"IsComplete\":1,"
                        + "\"HT\":\"" + height + "\","
                        + "\"WT\":\"" + weight + "\","
                        + "\"BFM\":\"" + bfm + "\","
                        + "\"SMM\":\"" + smm + "\","
                        + "\"PBF\":\"" + pbf + "\","
                        + "\"BMI\":\"" + bmi + "\","
                        + "\"WHR\":\"" + whr + "\","
                        + "\"GENDER\":\"" + gender + "\","
                        + "\"VFL\":\"" + vfl + "\","
                        + "\"WT_MIN\":\"" + wt_level_min + "\","
                        + "\"WT_MAX\":\"" + wt_level_max + "\","
                        + "\"SMM_MIN\":\"" + smm_level_min + "\","
                        + "\"SMM_MAX\":\"" + smm_level_max + "\","
                        + "\"BFM_MIN\":\"" + bfm_level_min + "\","
                        + "\"BFM_MAX\":\"" + bfm_level_max + "\","
                        + "\"VFL_MIN\":\"1\","
                        + "\"VFL_MAX\":\"20\","
                        + "\"IBMI\":\"" + ibmi + "\","
                        + "\"BMI_MIN\":\"" + bmi_level_min + "\","
                        + "\"BMI_MAX\":\"" + bmi_level_max + "\","
                        + "\"IPBF\":\"" + ipbf + "\","
                        + "\"PBF_MIN\":\"" + pbf_level_min + "\","
                        + "\"PBF_MAX\":\"" + pbf_level_max + "\","
                        + "\"IWHR\":\"" + whr_level + "\","
                        + "\"WHR_MIN\":\"" + whr_level_min + "\","
                        + "\"WHR_MAX\":\"" + whr_level_max + "\","
                        + "\"BMR\":\"" + bmr + "\","
                        + "\"BMR_MIN\":\"" + bmr_level_min + "\","
                        + "\"BMR_MAX\":\"" + bmr_level_max + "\","
                        + "\"WC\":\"" + combineEvalResult + "\","
                        + "\"MC\":\"" + muscleControl + "\","
                        + "\"FC\":\"" + weightControl + "\","
                        + "\"FS\":\"" + fs_level + "\","
                        + "\"IBFM\":\"" + ibfm_txt + "\","
                        + "\"IFFM\":\"" + ffm_txt + "\","
                        + "\"MAX_WT\":\"" + String.format(Locale.KOREA, "%.0f", iwt * 2.05) + "\","
                        + "\"MIN_WT\":\"" + String.format(Locale.KOREA, "%.0f", iwt * .55) + "\","
                        + "\"MAX_SMM\":\"" + String.format(Locale.KOREA, "%.0f", strIsmm * 1.7) + "\","
                        + "\"MIN_SMM\":\"" + String.format(Locale.KOREA, "%.0f", strIsmm * 0.7) + "\","
                        + "\"MAX_BFM\":\"" + String.format(Locale.KOREA, "%.0f", ibfm * 5.2) + "\","
                        + "\"MIN_BFM\":\"" + String.format(Locale.KOREA, "%.0f", ibfm * 0.40) + "\","
                        + "\"MAX_BMI\":\"" + 55.0 + "\","
                        + "\"MIN_BMI\":\"" + 10.0 + "\","
                        + "\"MAX_PBF\":\"" + (Double.parseDouble(ipbf) + 35.0) + "\","
                        + "\"MIN_PBF\":\"" + (Double.parseDouble(ipbf) - 15.0) + "\","
                        + "\"Interpretation\":\"" + ABStr + "\""
                        + "}";

        return result;
    }

    /**
     * AS starts the sleep download. progress restarts so the first reply sets the total, and
     * isAppIn decides whether ME follows the last record.
     */
    public void sendInit(Boolean isAppIn) {
        connected = isAppIn;
        progress = 0.0f;
        byte[] packet = buildPacket("A".getBytes()[0], "S".getBytes()[0], null);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    /**
     * Main setup call. It keeps only positive profile values and a non-empty accountId, so zero or
     * empty arguments leave the earlier ones in place. It stores the name, bond flag and context,
     * finds a known device, and prepares the adapter. It then reports event 1 with IsSuccess from
     * adapterReady and ErrorCode from initAdapter.
     */
    public void connect(double height, double weight, int age, String accountId, String name, Boolean flag, Context context) {
        if (height > 0.0d) {
            BleManager.height = height;
        }
        if (weight > 0.0d) {
            BleManager.weight = weight;
        }
        if (accountId != null && !"".equals(accountId)) {
            BleManager.accountId = accountId;
        }
        if (age > 0) {
            userAge = age;
        }
        deviceName = name;
        bondSupported = flag;
        this.context = context;
        bluetoothDevice = findDevice(name);
        // Reads adapterReady after initAdapter runs, so the mode depends on the state that
        // call leaves behind. The mode is 0 when supported and -1 otherwise.
        int aresult = initAdapter();
        boolean adapterOK = adapterReady;

        // State -1 makes startScan do nothing until a later setup finds an adapter.
        if (adapterOK) {
            state = 0;
        } else {
            state = -1;
        }

        // counter is left as it was; startConnect resets it along with a new buffer.
        buffer = new byte[2048];
        receiving = false;
        // IsAlreadyPaired is 2 when findDevice returned a device, and 3 otherwise.
        JSONObject obj = bluetoothDevice != null
            ? buildResult(adapterOK ? 1 : 0, aresult, "", "", 0, 2, "")
            : buildResult(adapterOK ? 1 : 0, aresult, "", "", 0, 3, "");

        // notifying is set only for the length of the synchronous dispatchEvent call and is
        // cleared right after it.
        notifying = true;
        dispatchEvent(1, obj);

        notifying = false;
    }

    /**
     * Same setup without the profile or bond flag, which keep their earlier values.
     */
    public void connectByAddress(String name, Context context) {
        deviceName = name;
        this.context = context;
        bluetoothDevice = findDevice(name);
        int aresult = initAdapter();
        boolean adapterOK = adapterReady;

        if (adapterOK) {
            state = 0;
        } else {
            state = -1;
        }

        buffer = new byte[2048];
        receiving = false;
        JSONObject obj = bluetoothDevice != null
            ? buildResult(adapterOK ? 1 : 0, aresult, "", "", 0, 2, "")
            : buildResult(adapterOK ? 1 : 0, aresult, "", "", 0, 3, "");

        notifying = true;
        dispatchEvent(1, obj);

        notifying = false;
    }
}
