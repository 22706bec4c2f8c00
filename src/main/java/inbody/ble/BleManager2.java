/*
 * Runs a timed scan for exactly one Bluetooth device by name and reports the outcome to a
 * ScanListener as JSON. startScanning resets the shared static state and calls scan, which starts
 * LE scanning or, for the discovery targets, classic discovery, and posts a 3-second timeout. The
 * LE callback and the discovery receiver filter sightings by name and an RSSI floor, then feed
 * addOrUpdateDevice. At each timeout, evaluateScanResult widens the floor when nothing was found,
 * narrows it when several devices were, and retries. One device, a cancel or the last failed
 * attempt reaches notifyResult; setListener must come first, since callbacks call the listener
 * without a null check.
 */
package inbody.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calretix.inbodysdk.IB_BTDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import codec.ByteTransformer;

import org.json.JSONException;
import org.json.JSONObject;

public class BleManager2 {
    // singleton, this refers to the same object in memory
    private static BleManager2 instance;

    // Bluetooth
    private static BluetoothAdapter bluetoothAdapter;

    // true while a scan is running and the listener should be notified
    private static boolean active;

    // Listener
    private static ScanListener listener;

    // Context
    private Context context;

    // method variables
    private static String targetName;
    /**
     * Sightings accepted since the last start or too-many retry, one per address; index i here
     * matches index i in deviceInfos.
     */
    private static List<BluetoothDevice> foundDevices;
    private static List<IB_BTDeviceInfo> deviceInfos;
    /**
     * Latest RSSI per device address, kept across retries.
     */
    private static Map<String, Integer> rssiMap;
    private DeviceAdapter adapter;
    private static Handler handler;
    /**
     * Offset of the RSSI floor: a sighting needs rssi >= rssiBase - 100 and rssi <= 0. So 0 means
     * a floor of -100 dBm and -7 means -107 dBm.
     */
    private static int rssiBase;
    /**
     * Attempts in the current phase; not-found and too-many outcomes share this one counter.
     */
    private static int retryCount;
    /**
     * Starts true at each start. Only the two-phase target, checked with contains in scan, ever
     * clears it, and it picks which stop call applies for the discovery targets.
     */
    private static boolean phaseOne;
    /**
     * Set by startScanningNoTimeout; then no timeout is posted, so no evaluation or retry happens
     * and scanning runs until cancelScan or completeWithDevice.
     */
    private static boolean skipTimeout;

    // private constructor
    private BleManager2() {
        active = false;
        listener = null;
        // Timeouts posted here run on the main thread; notifyResult clears everything pending on
        // this handler.
        handler = new Handler(Looper.getMainLooper());
    }

    // static method to create instance of Singleton class
    public static BleManager2 getInstance() {
        if (instance == null) {
            synchronized (BleManager2.class) {
                if (instance == null) {
                    instance = new BleManager2();
                }
            }
        }
        return instance;
    }

    private static IntentFilter buildIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        return filter;
    }

    // bluetooth
    // - scan start
    private void scan(final boolean enable) {
        if (enable) {	// scan start
            if (!skipTimeout) {
                // Each scan(true) posts its own 3-second timeout, so every retry gets a fresh 3
                // seconds.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With no adapter nothing was started; error -4 is reported when the
                        // timeout fires, and only while active.
                        if (bluetoothAdapter == null) {  // no bluetooth adapter to stop
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("IsSuccess", 0);
                                jsonObject.put("ErrorCode", -4);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            handler.removeCallbacksAndMessages(null);
                            if (active) {
                                listener.onResult(jsonObject);
                            }
                            return;
                        } else if (targetName.contains("InBodyH20") || targetName.equals("InLabActive")) {
                            // These targets use classic discovery in phase one and LE scanning in
                            // phase two, so phaseOne picks the matching stop call.
                            if(!phaseOne) {
                                bluetoothAdapter.stopLeScan(scanCallback);
                            } else {
                                bluetoothAdapter.cancelDiscovery();
                            }
                        } else {
                            bluetoothAdapter.stopLeScan(scanCallback);
                        }

                        // normal case
                        evaluateScanResult();
                    }
                }, 3000L);
            }

            // InBodyH20 / InLabActive use classic discovery in phase one, InBodyH20 uses LE scan in phase two.
            // Without an adapter nothing starts; the timeout above reports it.
            if (bluetoothAdapter == null) {
                return;
            } else if(!phaseOne && targetName.contains("InBodyH20")) {
                // phase second
                bluetoothAdapter.startLeScan(scanCallback);
            } else if (targetName.contains("InBodyH20") || targetName.equals("InLabActive")) {
                bluetoothAdapter.startDiscovery();
            } else {
                bluetoothAdapter.startLeScan(scanCallback);
            }
        } else {	// scan stop
            // Stops scanning the same way as the timeout, then evaluates at once; a non-null
            // adapter is required here.
            if (targetName.contains("InBodyH20") || targetName.equals("InLabActive")) {
                if(!phaseOne) {
                    bluetoothAdapter.stopLeScan(scanCallback);
                } else {
                    bluetoothAdapter.cancelDiscovery();
                }
            } else {
                bluetoothAdapter.stopLeScan(scanCallback);
            }
            // normal case
            evaluateScanResult();
        }
    }

    private void evaluateScanResult() {
        // Example from rssiBase 0: nothing found moves the floor to -107 dBm, then -114 dBm, and
        // so on, while two found moves it to -97 dBm. retryCount becomes 1 at the first
        // evaluation, and retries go on while it stays below 7, so a phase has at most seven timed
        // scans.
        if (foundDevices.size() < 1) {
            // device not found
            rssiBase = rssiBase - 7;
            Log.i("IB_BleManager", "FAIL1," + rssiBase + "," + retryCount);
            if (++retryCount < 7) {
                scan(true);
            } else {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("IsSuccess", 0);
                    jsonObject.put("ErrorCode", -4);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // InBodyH20: start over in phase two
                if(phaseOne && targetName.contains("InBodyH20")) {
                    rssiBase = 0;
                    retryCount = 0;
                    phaseOne = false;
                    scan(true);
                } else {
                    // -4 reports that no device was seen after the last attempt.
                    notifyResult(jsonObject, -4);
                }
            }
        } else if (foundDevices.size() > 1) {
            // too many devices found
            rssiBase = rssiBase + 3;
            Log.i("IB_BleManager", "FAIL2," + rssiBase + "," + retryCount);
            if (++retryCount < 7) {
                // Cleared only on the too-many path; the empty path has nothing to clear.
                // deviceInfos is cleared with it, so the two stay aligned by position; rssiMap
                // is not cleared.
                foundDevices.clear();
                deviceInfos.clear();
                scan(true);
            } else {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("IsSuccess", 0);
                    jsonObject.put("ErrorCode", -5);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // -5 reports that more than one candidate remained after the last attempt.
                notifyResult(jsonObject, -5);
            }
        } else {
            // success
            reportSuccess(true);
        }
    }

    /**
     * Replaces an address already seen in place in both lists, keeping their indexes aligned, or
     * appends a new entry. The RSSI map is updated either way, and the listener gets the whole
     * live deviceInfos list after every accepted sighting, new or repeated.
     */
    private void addOrUpdateDevice(final BluetoothDevice device, int rssi, String msg) {
        boolean isExistDevice = false;

        for (int i = 0; i < foundDevices.size(); i++) {
            if (foundDevices.get(i).getAddress().equals(device.getAddress())) {
                foundDevices.set(i, device);
                IB_BTDeviceInfo obj = new IB_BTDeviceInfo();
                obj.setDevice(device);
                obj.setAlias(msg);
                deviceInfos.set(i, obj);
                isExistDevice = true;
                break;
            }
        }

        rssiMap.put(device.getAddress(), rssi);

        if (!isExistDevice) {
            // add the device to the list
            foundDevices.add(device);
            IB_BTDeviceInfo obj = new IB_BTDeviceInfo();
            obj.setDevice(device);
            obj.setAlias(msg);
            deviceInfos.add(obj);
            adapter.notifyDataSetChanged();
            listener.onDevicesUpdated(deviceInfos);
        } else {
            adapter.notifyDataSetChanged();
            listener.onDevicesUpdated(deviceInfos);
        }
    }

    /**
     * resultCode 4, from cancelScan, and 1, a found device, clear active; error results leave it
     * set, so later callbacks may still reach the listener. The receiver is unregistered only
     * while active, matching its registration for these names.
     */
    private void notifyResult(JSONObject jsonObject, int resultCode) {
        // Clearing the handler first keeps a pending timeout from evaluating again after a result
        // has been delivered.
        handler.removeCallbacksAndMessages(null);

        // Stops whichever scan mode is running, chosen the same way as in scan.
        if (targetName.contains("InBodyH20") || targetName.equals("InLabActive")) {
            if(!phaseOne) {
                bluetoothAdapter.stopLeScan(scanCallback);
            } else {
                bluetoothAdapter.cancelDiscovery();
            }

            if (active) {
                context.unregisterReceiver(discoveryReceiver);
            }
        } else {
            bluetoothAdapter.stopLeScan(scanCallback);
        }

        if (active && 4 == resultCode) {
            active = false;
            listener.onCancel(jsonObject);
        } else if (active){
            active = 1 != resultCode;
            listener.onResult(jsonObject);
        }
    }

    private void reportSuccess(boolean silent) {
        // With silent false nothing is reported; the call in evaluateScanResult passes true when
        // exactly one device was found.
        if (silent) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("IsSuccess", 1);
                jsonObject.put("ErrorCode", 0);
                jsonObject.put("EXTRA_DEVICE", foundDevices.get(0).getAddress());
                jsonObject.put("EXTRA_NAME", foundDevices.get(0).getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyResult(jsonObject, 1);
        }
    }

    /**
     * A sighting is accepted only when rssi lies between rssiBase - 100 and 0 and the name
     * matches. For the second discovery target, a match is its own name or one fixed alternative;
     * otherwise it is an exact match, or, for the default band name, any device name containing
     * it.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,  byte[] scanRecord) {
            if (targetName.equals("InLabActive")) {
                if (rssi < rssiBase - 100 || rssi > 0 || ! ((targetName.equals(device.getName())) || ("BM+SR".equals(device.getName()))))
                    return;
            } else {
                if (rssi < rssiBase - 100 || rssi > 0 || ! ((targetName.equals(device.getName())) || ("InBodyBand2".equals(targetName) && device.getName() != null && device.getName().contains(targetName))))
                    if (!(targetName.contains("InBodyH20") && device.getName() != null && device.getName().contains("InBodyH20"))) return;
            }

            // scanRecord filtering start
            String alias = parseAdvertisement(scanRecord, device.getAddress());
            // add device to the device list.
            addOrUpdateDevice(device, rssi, alias);
        }
    };

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context , Intent intent )
        {
            String action = intent.getAction();
            // The device is read for every action, but only ACTION_FOUND is acted on. The
            // bond-state and discovery-finished broadcasts registered in buildIntentFilter have no
            // effect.
            BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE);

            if( BluetoothDevice.ACTION_FOUND.equals( action ) )
            {
                // 불필요한 Device Scan 을 막기 위해 N mdBm 이상만 Scan 한다.
                short rssi = intent.getShortExtra( BluetoothDevice.EXTRA_RSSI,Short.MIN_VALUE);
                // A missing RSSI extra defaults to Short.MIN_VALUE, below any floor, so such a
                // device passes only through the two-phase name fallback on the next line.
                if(rssi < rssiBase - 100 || rssi > 0 || !( (targetName.equals(device.getName())) || ("InBodyBand2".equals(targetName) && device.getName() != null && device.getName().contains(targetName)) ) )
                    if(!(targetName.contains("InBodyH20") && device.getName() != null && device.getName().contains("InBodyH20")) ) return;

                // Classic discovery supplies no advertisement record, so the alias is always N/A
                // here.
                addOrUpdateDevice(device, rssi, "N/A");
            }
        }
    };

    /**
     * The listener is stored statically, so a later call replaces it for the single instance.
     */
    public void setListener(ScanListener listener) {
        BleManager2.listener = listener;
    }

    /**
     * Resets all per-scan state and creates fresh lists, so the DeviceAdapter is bound to the new
     * foundDevices. The receiver is registered first, and only for the two discovery targets;
     * notifyResult unregisters it while active. active is set just before scan so that callbacks
     * and the timeout can reach the listener.
     */
    public void startScanning(String targetName, final Context context, BluetoothAdapter adapter) {
        // InBodyH20, InLabActive 에 대한 Receiver 를 등록한다.
        BleManager2.targetName = targetName;
        this.context = context;
        skipTimeout = false;
        if (targetName.contains("InBodyH20") || BleManager2.targetName.equals("InLabActive")) {
            this.context.registerReceiver(discoveryReceiver, buildIntentFilter());
        }

        bluetoothAdapter = adapter;
        rssiBase = 0;
        retryCount = 0;
        phaseOne = true;
        foundDevices = new ArrayList<>();
        deviceInfos = new ArrayList<>();
        this.adapter = new DeviceAdapter(context, foundDevices);
        rssiMap = new HashMap<>();
        active = true;

        scan(true);
    }

    /**
     * Same reset as startScanning; with skipTimeout set, scan posts no timeout, so the floor and
     * retry counter never change.
     */
    public void startScanningNoTimeout(String targetName, final Context context, BluetoothAdapter adapter) {
        BleManager2.targetName = targetName;
        this.context = context;
        skipTimeout = true;
        if (targetName.contains("InBodyH20") || BleManager2.targetName.equals("InLabActive")) {
            this.context.registerReceiver(discoveryReceiver, buildIntentFilter());
        }
        bluetoothAdapter = adapter;

        rssiBase = 0;
        retryCount = 0;
        phaseOne = true;
        foundDevices = new ArrayList<BluetoothDevice>();
        deviceInfos = new ArrayList<IB_BTDeviceInfo>();
        this.adapter = new DeviceAdapter(context, foundDevices);
        rssiMap = new HashMap<String, Integer>();

        active = true;

        scan(true);
    }

    /**
     * Result code 4 goes through onCancel only while active. Scanning is stopped and pending
     * timeouts are cleared even when inactive.
     */
    public void cancelScan() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("IsSuccess", 1);
            jsonObject.put("ErrorCode", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyResult(jsonObject, 4);
    }

    /**
     * Lets the caller pick a device, for example one passed to onDevicesUpdated, and ends the scan
     * with it as a success whatever the number found. notifyResult then stops scanning again and
     * clears active.
     */
    public void completeWithDevice(BluetoothDevice device) {
        if(targetName.contains("InBodyH20") || BleManager2.targetName.equals("InLabActive")){
            if(!phaseOne) {
                bluetoothAdapter.stopLeScan(scanCallback);
            } else {
                bluetoothAdapter.cancelDiscovery();
            }
        } else {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("IsSuccess", 1);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("EXTRA_DEVICE", device.getAddress());
            jsonObject.put("EXTRA_NAME", device.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyResult(jsonObject, 1);
    }

    /**
     * onDevicesUpdated receives the same list object each time, and the too-many retry clears it,
     * so a listener holding it sees it change.
     */
    public interface ScanListener {
        void onDevicesUpdated(List<IB_BTDeviceInfo> deviceInfos);
        void onCancel(JSONObject jsonObject);
        void onResult(JSONObject jsonObject);
    }

    /**************************************
     * re parsing advertisement packet
     */
    private String parseAdvertisement(byte[] advertisementData, String macAddr){
        String deviceName = "";
        try{
            deviceName = "N/A";

            byte [] byteDevName = new byte [32];
            byte [] transformed = null;
            // 8 bytes from offset 23
            for(int i = 23 ; i < 31 ; i++){
                byteDevName[i - 23]= advertisementData[i];
            }

            // 24 bytes from offset 35
            for(int i = 35 ; i < 59 ; i++){
                byteDevName[( i - 35) + 8]= advertisementData[i];
            }

            transformed = ByteTransformer.transform(byteDevName);

            // The zero count is taken over the raw record, not the transformed bytes; 20 or more
            // zero bytes return N/A before any name is read.
            int zeroByteCount = 0;

            for(byte value : advertisementData){
                if(value == 0x00){
                    zeroByteCount++;
                }
            }

            //ZeroByte Count check
            if(zeroByteCount >= 20){
                return deviceName;
            }

            // formatted values are not used
            for(int i = 21 ; i < 27 ; i++){
                if(i != 26){
                    String.format(Locale.getDefault(), "%02X:", transformed[i]);
                } else {
                    String.format(Locale.getDefault(), "%02X", transformed[i]);
                }
            }

            // name from bytes 27-30 of the transformed data
            StringBuilder sb = new StringBuilder();
            for (int i = 27; i < 31; i++) {
                // Each byte is cast straight to char, so a negative byte such as -1 becomes 0xFFFF
                // rather than a one-byte character.
                sb.append((char) transformed[i]);
            }

            deviceName = sb.toString();
        } catch (Exception e){
            e.printStackTrace();
        }
        return deviceName;
    }

    /**
     * Wraps the live foundDevices list, so getCount and getItem follow additions and clears
     * without copying; the item id is just the position.
     */
    class DeviceAdapter extends BaseAdapter {
        Context context;
        List<BluetoothDevice> devices;
        LayoutInflater inflater;

        public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // no views are created
            return null;
        }
    }
}
