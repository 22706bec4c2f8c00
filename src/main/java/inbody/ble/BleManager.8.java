package inbody.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import org.json.JSONObject;

/**
 * Keeps all connection and user state in static fields, so every instance shares one device
 * session and a later connect overwrites the earlier one's values.
 */
public class BleManager {
    private static int connMode;
    private static byte[] configBuffer;
    private static byte[] lastSentCMD;
    private static boolean receiving;
    private static float bsRate;
    private static boolean discoveryBusy;
    private static BleJsonCallback callback;
    private static ResultListener resultListener;
    private static int userAge;
    private static double userSize;
    private static double userWeight;
    private static String userId;
    private static boolean useCallback;
    private static String devAddress;
    private static String devName;
    private static boolean connected;
    private static boolean bondSupported;
    private static String statusText;
    private static int indx;
    private static int numBytes;
    private static int localtemp;
    private static BluetoothAdapter connection;
    private static BluetoothDevice connection2;
    private static boolean deviceAdvSupported;
    private Context appContext;
    private final BleManager2 bleManager2 = BleManager2.getInstance();
    private final BleSession bleSession = BleSession.getInstance();
    private final BandComm band_comm = BandComm.getInstance();

    public void sendInit(Boolean x) {
        connected = x;
        bsRate = 0.0f;
        // Sends a two-letter "AS" command with no payload. The packet is stored before writing so
        // the last command sent can be read back later.
        byte[] d = buildPacket("A".getBytes()[0], "S".getBytes()[0], null);
        lastSentCMD = d;
        band_comm.write(d, d.length);
    }

    public void connect(double height, double weight, int age, String accountId, String macAddr, Boolean flag, Context context) {
        // Only positive values replace the stored height, weight and age, and only a non-empty id
        // replaces the account. Zero, negative or empty arguments keep the values from an earlier
        // call.
        if (height > 0.0d) {
            userSize = height;
        }
        if (weight > 0.0d) {
            userWeight = weight;
        }
        if (accountId != null && !"".equals(accountId)) {
            userId = accountId;
        }
        if (age > 0) {
            userAge = age;
        }
        devAddress = macAddr;
        bondSupported = flag;
        this.appContext = context;
        connection2 = findDevice(macAddr);
        // Reads deviceAdvSupported after initAdapter runs, so the mode depends on the state that
        // call leaves behind. The mode is 0 when supported and -1 otherwise.
        int aresult = initAdapter();
        boolean adapterOK = deviceAdvSupported;

        if (adapterOK) {
            connMode = 0;
        } else {
            connMode = -1;
        }

        // Each connect attempt starts with a fresh 2048-byte buffer and receiving cleared, so
        // partial data from an earlier session is dropped.
        configBuffer = new byte[2048];
        receiving = false;
        // The sixth result field is 2 when findDevice returned a device and 3 when it returned
        // null. The first field is 1 or 0 for adapter support.
        JSONObject obj = connection2 != null
            ? buildResult(adapterOK ? 1 : 0, aresult, "", "", 0, 2, "")
            : buildResult(adapterOK ? 1 : 0, aresult, "", "", 0, 3, "");

        // discoveryBusy is set only for the length of the synchronous dispatchEvent call and is
        // cleared right after it.
        discoveryBusy = true;
        dispatchEvent(1, obj);

        discoveryBusy = false;
    }

    /**
     * Does the same as connect but leaves the stored user height, weight, age, id and bond flag
     * unchanged.
     */
    public void connectByAddress(String macAddr, Context context) {
        devAddress = macAddr;
        this.appContext = context;
        connection2 = findDevice(macAddr);
        int aresult = initAdapter();
        boolean adapterOK = deviceAdvSupported;

        if (adapterOK) {
            connMode = 0;
        } else {
            connMode = -1;
        }

        configBuffer = new byte[2048];
        receiving = false;
        JSONObject obj = connection2 != null
            ? buildResult(adapterOK ? 1 : 0, aresult, "", "", 0, 2, "")
            : buildResult(adapterOK ? 1 : 0, aresult, "", "", 0, 3, "");

        discoveryBusy = true;
        dispatchEvent(1, obj);

        discoveryBusy = false;
    }

    public interface ResultListener {
        void onResult(JSONObject json);
    }

    public interface BleJsonCallback {
        void onConnected(JSONObject json);

        void onDisconnected(JSONObject json);

        void onScanStarted(JSONObject json);

        void onScanStopped(JSONObject json);

        void onDeviceFound(JSONObject json);

        void onDataReceived(JSONObject json);

        void onError(JSONObject json);

        void onBodyComposition(JSONObject json);

        void onEvent18(JSONObject json);

        void onEvent24(JSONObject json);

        void onCommandSent(JSONObject json);

        void onBodyComposition2(JSONObject json);

        void onCommandError(JSONObject json);

        void onEvent7(JSONObject json);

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
    }

    public interface ConnectionCallback {
        void onConnectState(JSONObject json);

        void onDisconnect(JSONObject json);

        void onStateChanged(boolean z);

        void onFlagChanged(boolean z);

        void onDataReceived(byte[] bArr, int i);
    }
}
