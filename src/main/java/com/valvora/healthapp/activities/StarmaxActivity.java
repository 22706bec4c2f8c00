/*
 * Scans for BLE devices, lists the named ones, connects to the one the user taps, subscribes to
 * its notifications and, on request, writes the current date and time to it. Replies from the
 * device are decoded and shown in a dialog. The view model runs the scan and holds the results. A
 * main-thread Handler reruns scanRunnable every 500 ms to copy the named devices into deviceNames,
 * which is the list adapter's backing list. connectedDevice is shared by the tap handler, the
 * connect callbacks and the write path. The write path always sets the MTU first and writes only
 * from the MTU success callback. Replies arrive through the notification subscription made after
 * the connection succeeds.
 */
package com.valvora.healthapp.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;

import com.clj.fastble.data.BleDevice;

import com.valvora.healthapp.R;
import com.valvora.healthapp.modules.DeviceListViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import app.device.response.Payload;
import app.device.response.RequestBuilder;
import app.device.response.ResponseParser;

import command.CommandType;

import ble.BleManager;

import blecallback.BleConnectListener;
import blecallback.BleMtuCallback;
import blecallback.BleNotifyCallback;
import blecallback.BleWriteCallback;

import bleerror.BleException;

public class StarmaxActivity extends AppCompatActivity {
    /**
     * Owns the scan and its results. Both the name list and the tap-to-device mapping read
     * getDevices() from it.
     */
    private DeviceListViewModel deviceViewModel;

    /**
     * Set as soon as a row is tapped, before the connection succeeds. The fail and disconnect
     * callbacks clear it only when they refer to this same object.
     */
    private BleDevice connectedDevice;

    private Button scanButton;
    private Button getInfoButton;
    private ListView deviceListView;
    private ArrayAdapter<String> deviceAdapter;
    /**
     * Backing list of deviceAdapter. It is always changed in place and followed by
     * notifyDataSetChanged, because assigning a new list would leave the adapter showing the old
     * one.
     */
    private List<String> deviceNames = new ArrayList<>();


    /**
     * Polling task that reposts itself every 500 ms. It is removed when a device is tapped, when a
     * new scan starts, and in onDestroy.
     */
    private Runnable scanRunnable;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A single parser is reused to decode every notification.
     */
    private ResponseParser dataParser = new ResponseParser();



    private void connectDevice(BleDevice device) {
        // Connection callbacks post their toasts through runOnUiThread, so they can be delivered
        // on any thread.
        BleManager.getInstance().connect(device, new BleConnectListener() {
            @Override
            public void onStartConnect() {
                Log.d("StarmaxActivity", "开始连接设备: " + device.getName());
                runOnUiThread(() -> showStartConnect(device));
            }

            @Override
            public void onConnectFail(BleDevice device, BleException exception) {
                Log.e("StarmaxActivity", "连接失败: " + exception.toString());
                // Compares references, so a failure reported for another device object leaves the
                // tracked device untouched.
                if (connectedDevice == device) {
                    connectedDevice = null;
                }
                runOnUiThread(() -> showConnectFail(exception));
            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                Log.d("StarmaxActivity", "连接成功: " + device.getName());
                // After posting the success toast, subscribes to notifications. The listener
                // therefore exists before any write, and the device's replies to later writes have
                // somewhere to arrive.
                runOnUiThread(() -> showConnectSuccess(device));

                // 连接成功后订阅通知
                subscribeNotifications(device);
            }

            @Override
            public void onDisconnect(boolean isActiveDisconnect, BleDevice device, BluetoothGatt gatt, int status) {
                Log.d("StarmaxActivity", "断开连接: " + device.getName());
                if (connectedDevice == device) {
                    connectedDevice = null;
                }
                runOnUiThread(() -> showDisconnect(device));
            }

            private void showStartConnect(BleDevice device) {
                Toast.makeText(StarmaxActivity.this, "正在连接: " + device.getName(), Toast.LENGTH_SHORT).show();
            }

            private void showConnectFail(BleException exception) {
                Toast.makeText(StarmaxActivity.this, "连接失败: " + exception.toString(), Toast.LENGTH_SHORT).show();
            }

            private void showConnectSuccess(BleDevice device) {
                Toast.makeText(StarmaxActivity.this, "连接成功: " + device.getName(), Toast.LENGTH_SHORT).show();
            }

            private void showDisconnect(BleDevice device) {
                Toast.makeText(StarmaxActivity.this, "断开连接: " + device.getName(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Encodes the current local date and time with RequestBuilder, then sends it only from the MTU
     * callback. If no device is connected, setMtu returns early and nothing is written.
     */
    private void syncDateTime() {
        RequestBuilder requestBuilder = new RequestBuilder();

        Calendar currentCalendar = Calendar.getInstance();

        Log.d("S5Help", "使用当前日期: " + currentCalendar.getTime());
        byte[] sendData = requestBuilder.buildDateRequest(currentCalendar);
        setMtu(new Runnable() {
            @Override
            public void run() {
                Log.d("S5Help", "MTU设置成功，开始获取心率历史数据");

                // Writes to the ...0002 characteristic of the same service whose ...0003
                // characteristic is subscribed in subscribeNotifications. This callback only
                // reports whether the write succeeded; the device's reply comes through that
                // subscription.
                BleManager.getInstance().write(connectedDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9d",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9d",
                        sendData,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                Log.d("StarmaxActivity", "写入成功");
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                Log.e("StarmaxActivity", "写入失败: " + exception.toString());
                                runOnUiThread(() -> showGetInfoFail(exception));
                            }

                            private void showGetInfoFail(BleException exception) {
                                Toast.makeText(StarmaxActivity.this, "获取信息失败: " + exception.toString(), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    private void onDeviceSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stops the polling so deviceNames, and with it the row positions, stop changing while
        // this tap is resolved.
        handler.removeCallbacks(scanRunnable);
        List<BleDevice> devices = deviceViewModel.getDevices();
        // Positions come from deviceNames, which skips devices without a name; skip them here too.
        devices.removeIf(device -> device.getName() == null || device.getName().isEmpty());
        // Out-of-range taps are ignored. For example, devices [A, (no name), B] show as rows [A,
        // B]; after the filter, tapping row 1 picks B.
        if (position < devices.size()) {
            connectedDevice = devices.get(position);
            connectDevice(connectedDevice);
        }
    }

    private void onScanClicked(View v) {
        // Empties the visible list immediately, so old results disappear before the first refresh
        // of the new scan.
        deviceNames.clear();
        deviceAdapter.notifyDataSetChanged();
        startScan();
    }

    private void onGetInfoClicked(View v) {
        if (connectedDevice == null) {
            Toast.makeText(this, "请先连接设备", Toast.LENGTH_SHORT).show();
            return;
        }
        // Date sync needs a device because it is addressed to connectedDevice.
        syncDateTime();
    }

    private void subscribeNotifications(BleDevice device) {
        // The notify characteristic ...0003 is in the same service that syncDateTime writes to.
        BleManager.getInstance().subscribe(device,
                "6e400001-b5a3-f393-e0a9-e50e24dcca9d",  // service UUID
                "6e400003-b5a3-f393-e0a9-e50e24dcca9d",  // characteristic UUID
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.d("StarmaxActivity", "通知开启成功");
                        runOnUiThread(() -> showNotifySuccess());
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.e("StarmaxActivity", "通知开启失败: " + exception.toString());
                        runOnUiThread(() -> showNotifyFail(exception));
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // 数据变化时会在这里收到回调
                        // data 就是设备发送过来的最新数据
                        Payload payload = dataParser.decode(data);
                        Log.d("StarmaxActivity", "onCharacteristicChanged: " + payload);
                        // Wrist-detachment payloads are skipped. Every other payload is formatted
                        // as a health summary.
                        if (payload.getType() !=  CommandType.WristDetachment) {

                            Map map = payload.getData();
                            // Keys missing from the map appear as "null" because string
                            // concatenation turns null into that text.
                            String result = "总的计步值:" + map.get("total_steps") + "\n总的卡路里(卡):" + map.get("total_heat") + "\n总的距离(m):" + map.get("total_distance") + "\n睡眠总时间(分钟):" + map.get("total_sleep") + "\n深睡时间:" + map.get("total_deep_sleep") + "\n浅睡时间:" + map.get("total_light_sleep") + "\n当前心率:" + map.get("current_heart_rate") + "\n当前血压:" + map.get("current_ss") + " /" + map.get("current_fz") + "\n当前血氧:" + map.get("current_blood_oxygen") + "\n当前压力:" + map.get("current_pressure") + "\n当前MAI:" + map.get("current_mai") + "\n当前梅脱:" + map.get("current_met") + "\n当前温度:" + map.get("current_temp") + "\n当前血糖:" + map.get("current_blood_sugar") + "\n是否佩戴:" + map.get("is_wear") + "\n";

                            // Each qualifying notification opens a new dialog, so several replies
                            // stack several dialogs.
                            runOnUiThread(() -> showDeviceData(result));
                        }
                    }

                    private void showNotifySuccess() {
                        Toast.makeText(StarmaxActivity.this, "通知开启成功", Toast.LENGTH_SHORT).show();
                    }

                    private void showNotifyFail(BleException exception) {
                        Toast.makeText(StarmaxActivity.this, "通知开启失败: " + exception.toString(), Toast.LENGTH_SHORT).show();
                    }

                    private void showDeviceData(String result) {
                        new AlertDialog.Builder(StarmaxActivity.this)
                                .setTitle("设备数据")
                                .setMessage(result)
                                .setPositiveButton("确定", null)
                                .show();
                    }
                });
    }


    private void startScan() {
        // Starts the scan and then restarts the polling. Removing the callback before posting
        // keeps repeated taps on Scan from running two polling loops at once.
        deviceViewModel.startScan();
        handler.removeCallbacks(scanRunnable);
        handler.post(scanRunnable);
    }

    private void refreshDeviceList() {
        var devices = deviceViewModel.getDevices();
        Log.d("aaa", "检测中 count " + devices.size());

        deviceNames.clear();
        for (int i = 0; i < devices.size(); i++) {
            // Index i refers to the same devices list, and unnamed entries are skipped.
            // onDeviceSelected depends on this skipping rule to map row positions back to devices.
            String name = deviceViewModel.getDeviceName(i);
            if (name != null && !name.isEmpty()) {
                deviceNames.add(name);
            }
        }

        deviceAdapter.notifyDataSetChanged();
    }

    public void setMtu(Runnable runnable) {

        // Guards against no device, or one whose connection failed or dropped.
        if (connectedDevice == null) {
            Log.e("StarmaxActivity", "设备未连接，无法修改MTU");
            return;
        }
        // Asks for an MTU of 512. The callback reports the value actually agreed, which may be
        // lower. On failure only a toast is shown and the runnable is not run.
        BleManager.getInstance().setMtu(connectedDevice, 512, new BleMtuCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                Log.e("StarmaxActivity", "设置MTU失败: " + exception.toString());
                runOnUiThread(() -> Toast.makeText(StarmaxActivity.this, "设置MTU失败: " + exception.toString(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onMtuChanged(int mtu) {
                // Sets the write chunk size to the MTU minus the 3-byte ATT header. For example,
                // an MTU of 247 gives 244-byte chunks.
                BleManager.getInstance().setSplitWriteNum(mtu - 3);
                Log.e("StarmaxActivity", "设置mtu成功");
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starmax);

        deviceListView = findViewById(R.id.device_list);
        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, deviceNames);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener((parent, view, position, id) -> onDeviceSelected(parent, view, position, id));


        // Initialized and configured once here, before any scan or connect can be triggered from
        // the buttons.
        BleManager.getInstance().init(getApplication());
        BleManager.getInstance()
                .enableLogger(true)
                .setReConnectCount(0, 1000L)
                .setConnectOverTime(10000L)
                .setOperateTimeout(5000);
        Log.v("TAG", "蓝牙SDK当前版本号:1.0.2");
        // Requests the Bluetooth, location and storage permissions together under request code
        // 1000.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
        }, 1000);

        deviceViewModel = new ViewModelProvider(this).get(DeviceListViewModel.class);
        scanButton = findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(v -> onScanClicked(v));
        getInfoButton = findViewById(R.id.btn_get_info);
        getInfoButton.setOnClickListener(v -> onGetInfoClicked(v));


        // Created last in onCreate. That is early enough, because only the Scan button starts it.
        scanRunnable = new Runnable() {
            @Override
            public void run() {
                // Once the activity is finishing, the task stops reposting itself, which ends the
                // polling loop.
                if (!isFinishing()) {
                    refreshDeviceList();
                    handler.postDelayed(this, 500L);
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending refresh so none runs after the activity is destroyed.
        handler.removeCallbacks(scanRunnable);
    }

}
