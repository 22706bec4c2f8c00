/*
 * Drives one BLE wearable for a host SDK instance. It sets up the BLE, OTA and logging libraries
 * once, scans for devices and polls the results into a list callback, then connects by MAC and
 * exchanges command frames over one write characteristic and one notify characteristic. A
 * connection only counts as ready, and reports status 1, after the notification subscription
 * succeeds; that same step also queues a time sync. Each incoming frame is decoded into a Payload
 * and routed by command type. Health-detail and heart-rate-history replies are reshaped into maps
 * with fixed keys and handed to static listeners on the main thread; each new registration
 * replaces the previous listener.
 */
package s5helper;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.data.BleDevice;
import com.valvora.healthapp.modules.DeviceListViewModel;

import logging.LogUtils;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import command.CommandType;
import app.device.response.Payload;
import app.device.response.RequestBuilder;
import app.device.response.ResponseParser;

import ota.OtaConfig;
import ota.OtaManager;

import ble.BleManager;

import blecallback.BleConnectListener;
import blecallback.BleNotifyCallback;
import blecallback.BleWriteCallback;

import bleerror.BleException;

public class S5Manager  {
    /**
     * Set in onConnectSuccess. Writes and history requests check both the reference and its
     * referent, so once it is cleared, by disconnect or by the garbage collector, frames are
     * dropped with a log.
     */
    public SoftReference<BleDevice> connectedDevice;
    // 单例实例
    private static S5Manager instance;
    // SDK 是否已初始化
    private boolean initialized = false;
    /**
     * Main-looper handler. Delayed command sends, scan polling and all listener dispatch go
     * through it, so listeners run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean active = false;
    /**
     * Write and notify use the same service. Commands go out on the write characteristic and
     * replies come back on the notify characteristic.
     */
    private static final UUID writeServiceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9d");
    private static final UUID writeCharacteristicUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9d");
    private static final UUID notifyServiceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9d");
    private static final UUID notifyCharacteristicUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9d");
    private DeviceListViewModel viewModel;
    /**
     * The one scan-polling task. It is replaced on each startScan and removed when scanning stops,
     * on stopScan and on a disconnect event.
     */
    private Runnable pollRunnable;
    private AbsSDKInstance sdkInstance;
    /**
     * Static listener slots hold one listener of each kind; a later registration overwrites the
     * earlier one for every user of the singleton.
     */
    private static DeviceListCallback deviceListCallback;
    private static ConnectCallback globalConnectCallback;
    private static RealTimeDataCallback realTimeCallback;
    private static HeartHistoryCallback heartHistoryCallback;
    /**
     * One parser instance decodes every notification frame.
     */
    private ResponseParser bleParser = new ResponseParser();
    /**
     * Used only when a history reply has no heart-rate list, to date the empty result.
     */
    private long lastHistoryTime; // 最后请求的心率历史数据时间戳

    /**
     * Called only from the main-thread post in handleCurrentData, which checks realTimeCallback
     * for null first.
     */
    private static void dispatchRealTimeData(Map data) {
        realTimeCallback.onData(data);

    }

    private static void dispatchHeartHistory(Map data) {
        if (heartHistoryCallback != null) {
            heartHistoryCallback.onData(data);
        }
    }

    /**
     * Runs on the worker thread started by handleHeartHistory. It collects the heart_rate value of
     * each Map entry in list order and skips other entries. The date string is built from the
     * payload's year, month and day, with month and day padded to two digits, so month 3 becomes
     * "03". The result is posted to the handler so the listener runs on the main thread.
     */
    private void processHeartHistory(ArrayList list, Map data) {
        // 处理心率历史数据
        JSONArray jsonarray = new JSONArray();
        int count = 0;
        ArrayList hrdata = new ArrayList();
        for (Object item : list) {
            if (item instanceof Map) {
                Map history = (Map) item;
                // A Map without heart_rate still adds a null entry here.
                hrdata.add(history.get("heart_rate"));
                count++;
            }
        }
        Log.d("S5Help",
                "心率数据处理完成，总共处理: " + count + " 条数据");
        // The payload must hold year, month and day as Integer values, or these casts throw.
        int year = (int) data.get("year");
        int month = (int) data.get("month");
        int day = (int) data.get("day");

        Map<String, Object> result = new HashMap<>();
        result.put("ST_GetRecordDateTimeKey", String.format("%d-%02d-%02d", year, month, day));
        result.put("ST_GetRecordValueDataKey", hrdata);
        result.put("ST_GetRecordIntervalKey", data.get("interval"));

        handler.post(() -> {
            dispatchHeartHistory(result);
        });
    }

    /**
     * Reached only from handleHeartHistory's post, which sits inside a null check on
     * heartHistoryCallback.
     */
    private static void dispatchEmptyHistory(Map result) {
        heartHistoryCallback.onData(result);

    }

    /**
     * These three wrappers pass a frame straight to writeData. The set methods call them after
     * their delays.
     */
    private void sendHeartRateInterval(byte[] request) {
        writeData(request);
    }

    private void sendRealTimeSwitch(byte[] request) {
        writeData(request);
    }

    private void sendTime(byte[] request) {
        writeData(request);
    }

    /**
     * Subscribes to the notify characteristic of the just-connected device. Each frame is decoded
     * and routed: HealthDetail goes to handleCurrentData and HeartRateHistory goes to
     * handleHeartHistory. The acknowledgement types and CrcFailure are only logged, and other
     * types are ignored.
     */
    private void enableNotifications(BleDevice bleDevice) {
        BleManager.getInstance().subscribe(
                bleDevice,
                notifyServiceUuid.toString(),
                notifyCharacteristicUuid.toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        Payload payload = bleParser.decode(data);
                        Log.d("S5Help", payload.toString());
                        if (payload.getType() == CommandType.HealthDetail){
                            handleCurrentData(payload);
                        }else if (payload.getType() == CommandType.SetHeartRate){
                            Log.d("S5Help", "设置心率检测间隔和范围成功");
                        }else if (payload.getType() == CommandType.SetTime){
                            Log.d("S5Help", "同步时间成功");
                        }else if (payload.getType() == CommandType.SetRealTimeOpen){
                            Log.d("S5Help", "實時數據打開成功");
                        }else if (payload.getType() == CommandType.HeartRateHistory){
                            Log.d("S5Help", "同步心率历史数据成功");
                            Log.d("S5Help", payload.toString());
                            handleHeartHistory(payload);
                        }else if (payload.getType() == CommandType.CrcFailure){
                            Log.d("S5Help", "CrcFailure");
                        }
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.e("S5Help", "通知开启失败: " + exception.toString());
                    }

                    @Override
                    public void onNotifySuccess() {
                        Log.d("S5Help", "通知开启成功");
                        // The time sync is queued only after notifications are on, so its SetTime
                        // acknowledgement can arrive; syncTime waits a further 2000 ms before
                        // writing. Status 1 then tells the connect listener the device is
                        // connected and subscribed.
                        syncTime();
                        if (S5Manager.getConnectCallback() != null) {
                            S5Manager.getConnectCallback().onStatus(1);
                        } else {
                            Log.d("S5help", "globalConnectCallback1 is null");
                        }
                    }
                });
    }

    /**
     * One step of the scan-polling loop. If the view model has stopped scanning, it removes the
     * pending task and ends the loop. Otherwise it sends every found device as a JSON object with
     * name and mac to the static list listener, then reschedules itself in 1000 ms. The full list
     * is sent each time, so with 3 devices found the listener gets the same 3 entries every
     * second.
     */
    private void pollDevices(DeviceListCallback callback) {
        if (!viewModel.isScanning()) {
            handler.removeCallbacks(pollRunnable);
            return;
        }
        List<BleDevice> deviceList = viewModel.getDevices();
        Log.d("aaa", "检测中 count " + deviceList.size());
        // An empty result sends nothing, so the listener is only called once at least one device
        // has been found.
        if (deviceList.size() > 0) {
            ArrayList devices = new ArrayList();
            if (deviceListCallback != null) {
                for (BleDevice device : deviceList) {
                    Log.d("检测到s5 设备", "devicename:" + device.getName());
                    JSONObject deviceMap = new JSONObject();
                    deviceMap.put("name", device.getName());
                    deviceMap.put("mac", device.getMac());
                    devices.add(deviceMap);
                }
                deviceListCallback.onDevices(devices);
            }
        }

        // Scanning is checked again after the callback, so a stopScan made inside the listener
        // ends the loop here.
        if (viewModel.isScanning()) {
            Log.d("S5help", "11112");
            handler.postDelayed(pollRunnable, 1000); // 继续轮询
        }
    }

    /**
     * Sends one frame to the connected device's write characteristic. The outcome is only logged;
     * there is no retry and no result goes back to the caller. With no live connection the frame
     * is dropped.
     */
    private void writeData(byte[] data) {
        if (connectedDevice != null && connectedDevice.get() != null) {
            BleManager.getInstance().write(
                    connectedDevice.get(),
                    writeServiceUuid.toString(),
                    writeCharacteristicUuid.toString(),
                    data,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteFailure(BleException exception) {
                            Log.e("S5Help", "写入失败: " + exception.toString());
                        }

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            Log.d("S5Help", "写入成功");
                            Log.d("S5Help", "数据写入进度: " + current + "/" + total);
                        }
                    });
        } else {
            Log.e("S5Help", "设备未连接，无法写入数据");
        }
    }

    /**
     * Saves the default MAC on a scan start only while none is saved, so a MAC saved by connect()
     * survives a later startScan().
     */
    private void saveDefaultMac(AbsSDKInstance sdkInstance) {
        // Any preferences exception is printed and swallowed, so startScan goes on regardless.
        try {
            if (SpUtils.getString(sdkInstance.getContext(), "S5_MAC", "").isEmpty()) {
                SpUtils.putString(sdkInstance.getContext(), "S5_MAC", "00:00:5E:00:53:01");
            }
            Log.d("S5Help", "获取S5_MAC: " + SpUtils.getString(sdkInstance.getContext(), "S5_MAC", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures the BLE library on the application context: logger on, reconnect count 0 with a
     * 1000 ms interval, a 10 s connect timeout and a 5 s operation timeout. It then sets up OTA
     * with debug, auto update and an "OTA" directory, and then the log utility. startScan and
     * connect call it only while initialized is false.
     */
    private static void initBleSdk(AbsSDKInstance sdkInstance) {
        BleManager.getInstance().init((Application) sdkInstance.getContext().getApplicationContext());
        BleManager.getInstance()
                .enableLogger(true)
                .setReConnectCount(0, 1000L)
                .setConnectOverTime(10000L).setOperateTimeout(5000);

        Log.v("TAG", "蓝牙SDK当前版本号:1.0.2");

        // 初始化OTA SDK
        OtaConfig otaConfig = new OtaConfig.Builder()
                .setDebug(true)
                .setAutoUpdate(true)
                .setDirectory("OTA")
                .build();
        OtaManager.init((Application) sdkInstance.getContext().getApplicationContext(), otaConfig);

        // 初始化日志工具
        LogUtils.init((Application) sdkInstance.getContext().getApplicationContext(), true);
    }

    // 私有构造函数

    private S5Manager() {
    }

    // 获取单例实例
    public static synchronized S5Manager getInstance() {
        // The lazy creation sits in a synchronized method, so concurrent first calls share one
        // instance.
        if (instance == null) {
            instance = new S5Manager();
        }
        return instance;
    }

    /**
     * Builds the frame at once with the values 0, 0, 0, 0, 1, 10000 and writes it after 400 ms.
     * The device answers with SetHeartRate, which is only logged.
     */
    public void setHeartRateInterval() {
        Log.d("S5Help", "设置心率监测间隔和范围");
        byte[] data = new RequestBuilder().buildTimeRequest(0, 0, 0, 0, 0b1, 10000);
        handler.postDelayed(() -> {
            sendHeartRateInterval(data);
        }, 400);
    }

    /**
     * Builds a flags frame in which only the second and third flags are true, and writes it after
     * 200 ms. Its SetRealTimeOpen acknowledgement is only logged.
     */
    public void setRealTimeDataSwitch() {
        Log.d("S5Help", "设置实时数据开关");
        byte[] data = new RequestBuilder().buildFlagsRequest(false, true, true, false, false,
                false, false, false);
        handler.postDelayed(() -> {
            sendRealTimeSwitch(data);
        }, 200);
    }

    /**
     * Writes a sync frame 2000 ms after the call; onNotifySuccess triggers this automatically.
     * Delays are independent, so if all three set methods are called together the writes go out at
     * 200, 400 and 2000 ms in that order.
     */
    public void syncTime() {
        Log.d("S5Help", "同步S5时间");
        byte[] data = new RequestBuilder().buildSyncRequest();
        handler.postDelayed(() -> {
            sendTime(data);
        }, 2000);
    }

    /**
     * Requires the SDK context to be a ViewModelStoreOwner (an Activity), or the cast fails
     * on first use.
     */
    public void startScan(AbsSDKInstance sdkInstance, DeviceListCallback callback) {
        // Stored statically first, so pollDevices reports to the newest caller.
        deviceListCallback = callback;
        Log.d("aaa", "进入startConnect ");
        this.sdkInstance = sdkInstance;
        // The BLE SDK and the view model are created only on the first call to startScan or
        // connect. Later calls reuse the view model bound to that first context.
        if (!initialized) {
            // 初始化蓝牙SDK
            initBleSdk(sdkInstance);
            initialized = true;
            viewModel = new ViewModelProvider((ViewModelStoreOwner) sdkInstance.getContext(),
                    new ViewModelProvider.NewInstanceFactory()).get(DeviceListViewModel.class);
        }
        saveDefaultMac(sdkInstance);
        // 1秒后开始轮询扫描结果

        // Any pending poll is removed before a new one is made and posted, so only one polling
        // loop runs even after repeated calls.
        handler.removeCallbacks(pollRunnable);
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("S5help", "11111");
                pollDevices(callback);
            }
        };

        // The scan starts now, but the first poll runs 1000 ms later so results have time to
        // collect.
        viewModel.startScan();
        handler.postDelayed(pollRunnable, 1000);
    }

    /**
     * Needs startScan or connect to have run first, since viewModel is only set there. When not
     * scanning it leaves any pending poll alone; pollDevices removes that poll itself on its next
     * run.
     */
    public void stopScan() {
        if (viewModel.isScanning()) {
            viewModel.stopScan();
            handler.removeCallbacks(pollRunnable);
        }
    }

    /**
     * Initialises like startScan, optionally saves the MAC, replaces the static connect listener
     * and then connects. mac must not be null, because isEmpty and equals are called on it.
     */
    public void connect(AbsSDKInstance sdkInstance, String mac, boolean autoSave, ConnectCallback callback) {
        this.sdkInstance = sdkInstance;
        if (!initialized) {
            // 初始化蓝牙SDK
            initBleSdk(sdkInstance);
            initialized = true;
            viewModel = new ViewModelProvider((ViewModelStoreOwner) sdkInstance.getContext(),
                    new ViewModelProvider.NewInstanceFactory()).get(DeviceListViewModel.class);
        }
        if (autoSave) {
            String oldMac = SpUtils.getString(sdkInstance.getContext(), "S5_MAC", "");
            // Both clauses need a non-empty mac, so the effect is that a non-empty mac different
            // from the stored one is saved. For example, stored "A" with mac "" keeps "A", and
            // stored "" with mac "B" stores "B".
            boolean isChangeMac = (oldMac.isEmpty() && !mac.isEmpty())
                    || (!mac.equals(oldMac) && !mac.isEmpty());
            if (isChangeMac) {
                SpUtils.putString(sdkInstance.getContext(), "S5_MAC", mac);
            }
        }
        // Set before connecting so the connect result reaches this caller.
        globalConnectCallback = callback;
        connectByMac(mac);
    }

    private void connectByMac(String targetMac) {
        BleManager.getInstance().connect(
                targetMac,
                createConnectCallback());
    }

    /**
     * On failure, status 0 goes to the connect listener. On success the device is kept and
     * notifications are enabled; status 1 comes later from onNotifySuccess. A disconnect only
     * removes the polling task: it neither clears connectedDevice nor notifies the listener.
     */
    private BleConnectListener createConnectCallback() {
        return new BleConnectListener() {
            @Override
            public void onStartConnect() {
                Log.d("S5Help", "开始连接设备: ");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.e("S5Help", "连接失败: " + exception.toString());
                if (S5Manager.getConnectCallback() != null) {
                    // 未连接
                    S5Manager.getConnectCallback().onStatus(0);
                }

            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.d("S5Help", "连接成功: " + bleDevice.getName());
                // Set before subscribing so that the time sync queued by onNotifySuccess finds the
                // device.
                connectedDevice = new SoftReference<BleDevice>(bleDevice);
                enableNotifications(bleDevice);
            }

            @Override
            public void onDisconnect(
                    boolean isActiveDisconnect,
                    BleDevice bleDevice,
                    BluetoothGatt gatt,
                    int status) {
                Log.d("S5Help", "断开连接: " + bleDevice.getName());
                handler.removeCallbacks(pollRunnable);
            }
        };
    }

    /**
     * Acts only while the device reference is live. It disconnects every device, destroys the BLE
     * library instance, drops the reference, stops scanning and clears the list listener.
     */
    public void disconnect() {
        Log.d("S5Help", "disconnect");
        if (connectedDevice != null && connectedDevice.get() != null) {
            Log.d("S5Help", "true disconnect");
            BleManager.getInstance().disconnectAllDevice();
            BleManager.getInstance().destroy();
            connectedDevice.clear();
            connectedDevice = null;
            stopScan();
            if (deviceListCallback != null) {
                deviceListCallback = null;
            }
        }
    }

    /**
     * Runs on the notification thread. It copies fourteen readings under fixed keys; blood sugar
     * and wear state are logged but not forwarded. The map is posted to the main thread, and is
     * dropped if no real-time listener is set.
     */
    private void handleCurrentData(Payload payload) {
        Map data = payload.getData();
        Log.d("aaa", "总的计步值:" + data.get("total_steps") +
                "\n总的卡路里(卡):" + data.get("total_heat") +
                "\n总的距离(m):" + data.get("total_distance") +
                "\n睡眠总时间(分钟):" + data.get("total_sleep") +
                "\n深睡时间:" + data.get("total_deep_sleep") +
                "\n浅睡时间:" + data.get("total_light_sleep") +
                "\n当前心率:" + data.get("current_heart_rate") +
                "\n当前血压:" + data.get("current_ss") +
                " /" + data.get("current_fz") +
                "\n当前血氧:" + data.get("current_blood_oxygen") +
                "\n当前压力:" + data.get("current_pressure") +
                "\n当前MAI:" + data.get("current_mai") +
                "\n当前梅脱:" + data.get("current_met") +
                "\n当前温度:" + data.get("current_temp") +
                "\n当前血糖:" + data.get("current_blood_sugar") +
                "\n是否佩戴:" + data.get("is_wear") +
                "\n");
        Map m = new HashMap<String, Object>();
        m.put("ST_GetCurrentValueStepKey", data.get("total_steps"));
        m.put("ST_GetCurrentValueCalorieKey", data.get("total_heat"));
        m.put("ST_GetCurrentValueDistanceKey", data.get("total_distance"));
        m.put("ST_GetCurrentValueSleepKey", data.get("total_sleep"));
        m.put("ST_GetCurrentValueDeepSleepKey", data.get("total_deep_sleep"));
        m.put("ST_GetCurrentValueLightSleepKey", data.get("total_light_sleep"));
        m.put("ST_GetCurrentValueHRKey", data.get("current_heart_rate"));
        m.put("ST_GetCurrentValueHeightBPKey", data.get("current_ss"));
        m.put("ST_GetCurrentValueLowBPKey", data.get("current_fz"));
        m.put("ST_GetCurrentValueBOKey", data.get("current_blood_oxygen"));
        m.put("ST_GetCurrentValueHPKey", data.get("current_pressure"));
        m.put("ST_GetCurrentValueMETKey", data.get("current_met"));
        m.put("ST_GetCurrentValueMAIKey", data.get("current_mai"));
        m.put("ST_GetCurrentValueTemperatureKey", data.get("current_temp"));

        if (realTimeCallback != null) {
            handler.post(() -> {
                dispatchRealTimeData(m); // 确保在主线程执行
            });
        } else {
            Log.d("S5help", "globalConnectCallback is null");
        }
    }

    /**
     * A non-empty list is reshaped on a new thread by processHeartHistory. An empty or missing
     * list produces, only if a history listener is set, a result dated from lastHistoryTime with
     * an empty value list and interval 0.
     */
    private void handleHeartHistory(Payload payload) {
        Map data = payload.getData();

        Log.d("S5Help", "handleHeartHistory data:" + data.toString());
        // 打印采样间隔
        Log.d("S5Help", "采样间隔:" + data.get("interval") + "分钟" +
                "\n日期:" + data.get("year") + "-" + data.get("month") + "-" + data.get("day") +
                "\n数据长度:" + data.get("data_length") +
                "\n");
        // The value must be an ArrayList or null, or this cast throws.
        ArrayList heartRateList = (ArrayList) data.get("heart_rate_list");
        if (heartRateList != null && heartRateList.size() > 0) {
            Log.d("S5Help", "开始处理心率历史数据，数据量: " + heartRateList.size());
            // 在后台线程处理数据
            new Thread(() -> {
                processHeartHistory(heartRateList, data);
            }).start();

        } else {
            Log.d("S5Help", "心率历史数据为空");
            if (heartHistoryCallback != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(lastHistoryTime); // 使用保存的时间戳
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1; // 月份从0开始
                int day = cal.get(Calendar.DAY_OF_MONTH);
                Map<String, Object> emptyResult = new HashMap<>();
                emptyResult.put("ST_GetRecordDateTimeKey", String.format("%d-%02d-%02d", year, month, day));
                emptyResult.put("ST_GetRecordValueDataKey", new ArrayList());
                emptyResult.put("ST_GetRecordIntervalKey", 0);
                // 在主线程分发结果
                handler.post(() -> {
                    dispatchEmptyHistory(emptyResult);
                });

            }
        }
    }

    /**
     * Package-private accessor used by the anonymous BLE listeners.
     */
    static ConnectCallback getConnectCallback() {
        return globalConnectCallback;
    }

    /**
     * Registers the listener before writing so the HealthDetail reply reaches it. If the device is
     * not connected only a log results, and the listener stays registered for later replies.
     */
    public void requestCurrentData(RealTimeDataCallback callback) {
        realTimeCallback = callback;
        byte[] request = new RequestBuilder().buildStatusRequest();
        writeData(request);
    }

    /**
     * 获取指定日期的心率历史数据
     * 
     * @param dateTimestamp 日期的时间戳
     * @param callback      心率历史数据回调
     */
    public void requestHeartHistory(long dateTimestamp, HeartHistoryCallback callback) {
        heartHistoryCallback = callback;
        lastHistoryTime = dateTimestamp; // 保存请求时间戳
        Log.d("S5Help", "获取当前心率历史数据");
        // The listener and timestamp are stored even when nothing is sent, so a later reply still
        // uses them. The date frame is built from the local Calendar at the given timestamp.
        if (connectedDevice != null && connectedDevice.get() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateTimestamp); // 使用传入的时间戳
            Log.d("S5Help", "使用当前日期: " + cal.getTime());
            byte[] dateRequest = new RequestBuilder().buildDateRequest(cal);
            writeData(dateRequest);
        } else {
            Log.e("S5Help", "设备未连接，无法获取心率历史数据");
        }
    }

    /**
     * Called on the main thread with the ST_GetCurrentValue keys built in handleCurrentData.
     */
    public interface RealTimeDataCallback {
        void onData(Map<String, Object> data);
    }

    /**
     * Called on the main thread with date, value list and interval keys, including for empty
     * replies.
     */
    public interface HeartHistoryCallback {
        void onData(Map<String, Object> data);
    }

    /**
     * Receives 1 once the device is connected and subscribed, and 0 on connect failure.
     */
    public interface ConnectCallback {
        void onStatus(Number status);
    }

    /**
     * Receives JSON objects with name and mac for every device found so far, on each poll.
     */
    public interface DeviceListCallback {
        void onDevices(ArrayList devices);
    }

}
