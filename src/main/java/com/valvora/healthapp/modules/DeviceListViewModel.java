/*
 * Runs a platform BLE scan whose callback adds each newly seen address to a shared list. startScan
 * clears the list and starts the scan again, while stopScan and onCleared end it. getDevices gives
 * callers a copy taken under the list's lock, so the scan callback can keep adding while the UI
 * reads.
 */
package com.valvora.healthapp.modules;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import androidx.lifecycle.ViewModel;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for nearby BLE devices through the platform scanner and keeps each device once, in the
 * order they were first seen.
 */
@SuppressLint("MissingPermission")
public class DeviceListViewModel extends ViewModel {
    /**
     * Guarded by its own monitor, because the scan callback writes it from the scanner's thread
     * while callers read it.
     */
    private final List<BleDevice> devices = new ArrayList<>();
    private BluetoothLeScanner scanner;
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            synchronized (devices) {
                for (BleDevice device : devices) {
                    // Deduplicates by MAC address with a linear pass, so a device that advertises
                    // many times keeps the position where it was first seen.
                    if (device.getMac().equals(result.getDevice().getAddress())) return;
                }
                devices.add(new BleDevice(result.getDevice()));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan clears the flag, so stopScan does not call stopScan on a scan that
            // never ran.
            scanning = false;
        }
    };

    public void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        // A scan already running is stopped before the list is cleared, so the restart registers
        // the callback afresh.
        if (scanning) scanner.stopScan(scanCallback);
        synchronized (devices) {
            devices.clear();
        }
        scanning = true;
        scanner.startScan(scanCallback);
    }

    public void stopScan() {
        if (scanning && scanner != null) scanner.stopScan(scanCallback);
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    public List<BleDevice> getDevices() {
        synchronized (devices) {
            return new ArrayList<>(devices);
        }
    }

    public String getDeviceName(int index) {
        // Indexes a fresh copy, so the index must come from a list read since the last change; an
        // index out of range throws IndexOutOfBoundsException.
        return getDevices().get(index).getName();
    }

    @Override
    protected void onCleared() {
        stopScan();
    }
}
