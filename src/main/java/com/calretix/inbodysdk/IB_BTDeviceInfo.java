package com.calretix.inbodysdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * A band or scale known to the SDK: its address, name, advertised name (alias), type and the
 * notice flags stored for it. Stored as JSON by PairedDevices, so the device itself is not kept:
 * getDevice gives the device for the stored address.
 */
public class IB_BTDeviceInfo {
    private String address;
    private String name;
    private String alias;
    private int type;
    private int noticeFlags;
    /**
     * transient keeps the device out of the stored form; getDevice rebuilds it from the address.
     */
    private transient BluetoothDevice device;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNoticeFlags() {
        return noticeFlags;
    }

    public void setNoticeFlags(int noticeFlags) {
        this.noticeFlags = noticeFlags;
    }

    public BluetoothDevice getDevice() {
        // Looked up once and then cached. With no address and no device set, this gives null.
        if (device == null && address != null) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }
}
