/*
 * Drives the InBody SDK's BleManager against a simulated band in Robolectric tests. The
 * constructor resets the SDK's static state by reflection, enables the shadow adapter and creates
 * the named device. The fluent steps then bond it, attach listeners, connect and shake hands.
 * send, handshake and written use the gatt that connect stores, so they only work after connect.
 * Packets are framed by the SDK's own private buildPacket and delivered as notifications. The
 * bytes the SDK writes are read back through written, while events and results collect what the
 * listeners hear.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.calretix.inbodysdk.IB_BTDeviceInfo;

import inbody.ble.BandComm;
import inbody.ble.BleHelper;
import inbody.ble.BleManager;
import inbody.ble.BleManager2;
import inbody.ble.SppClient;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Plays the InBody band: a bonded BLE device with the serial service, and its packets. */
public final class Band {
    public static final String ADDRESS = "C0:FF:EE:00:00:02";
    public final BleManager manager;
    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    /** The BleJsonCallback events, as "method json". */
    public final List<String> events = new ArrayList<>();
    public final List<JSONObject> results = new ArrayList<>();

    /** Starts from a fresh SDK: its state is static and outlives a test. */
    public Band() {
        // Reference fields go back to null, counters to zero and flags to false, for BleManager
        // and the other SDK singletons alike. A field that no longer exists under its name makes
        // ReflectionHelpers fail here.
        for (String field : new String[]{"instance", "bluetoothDevice", "bluetoothAdapter", "deviceAddress2",
                "eventListener", "stateListener", "lastPacket", "firmVersion", "firmwarePath", "accountId"}) {
            ReflectionHelpers.setStaticField(BleManager.class, field, null);
        }
        for (String field : new String[]{"state", "retryCount", "disconnectReason", "counter", "bufferIndex",
                "blockIndex", "blockCount", "userAge"}) {
            ReflectionHelpers.setStaticField(BleManager.class, field, 0);
        }
        ReflectionHelpers.setStaticField(BleManager.class, "busy", false);
        ReflectionHelpers.setStaticField(BleManager.class, "connected", false);
        ReflectionHelpers.setStaticField(BleManager.class, "progress", 0f);
        ReflectionHelpers.setStaticField(BleManager2.class, "instance", null);
        ReflectionHelpers.setStaticField(BandComm.class, "instance", null);
        ReflectionHelpers.setStaticField(SppClient.class, "instance", null);
        ReflectionHelpers.setStaticField(BleHelper.class, "lastCallTime", 0L);
        BleFixtures.enableAdapter();
        device = BleFixtures.device(ADDRESS, "InBodyBand2");
        manager = BleManager.getInstance();
    }

    public Band bonded() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return this;
    }

    public Band listenForEvents() {
        // A dynamic proxy implements every BleJsonCallback method at once, recording each call as
        // its method name and first argument.
        manager.setEventListener((BleManager.BleJsonCallback) Proxy.newProxyInstance(
                BleManager.BleJsonCallback.class.getClassLoader(), new Class<?>[]{BleManager.BleJsonCallback.class},
                (proxy, method, args) -> events.add(method.getName() + " " + args[0])));
        return this;
    }

    public Band listenForResults() {
        manager.setResultListener(results::add);
        return this;
    }

    /** connectByAddress and startScan, then the band takes the connection. */
    public Band connect() {
        // connectByAddress is given the device name, not ADDRESS. accept then answers the GATT
        // connection the SDK opened on the device.
        manager.connectByAddress("InBodyBand2", RuntimeEnvironment.getApplication());
        manager.startScan(false);
        gatt = BleFixtures.accept(device);
        // Runs what the SDK posted on the main looper in reaction to the connection.
        ShadowLooper.idleMainLooper();
        return this;
    }

    /** After three quiet seconds the SDK resends its greeting; the band answers AK. */
    public Band handshake() {
        // Advances the main looper's clock by three seconds, so tasks delayed by up to that much
        // run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        send('A', 'K');
        ShadowLooper.idleMainLooper();
        return this;
    }

    /** A packet in the band's framing (the SDK's own buildPacket). */
    public byte[] packet(int type1, int type2, byte[] payload) {
        // buildPacket is private, so it is called by reflection. The int types are cast to byte,
        // which keeps their low eight bits.
        return ReflectionHelpers.callInstanceMethod(manager, "buildPacket",
                ClassParameter.from(byte.class, (byte) type1), ClassParameter.from(byte.class, (byte) type2),
                ClassParameter.from(byte[].class, payload));
    }

    /**
     * send('A', 'K') passes the two chars widened to ints, with an empty payload.
     */
    public void send(int type1, int type2, byte... payload) {
        BleFixtures.notify(gatt, packet(type1, type2, payload));
    }

    public byte[] written() {
        return BleFixtures.written(gatt);
    }

    public String lastEvent() {
        // Gives the empty string rather than throwing when no event has been heard yet.
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    /**
     * A device record with only address and name set, for SDK calls that take one.
     */
    public static IB_BTDeviceInfo info(String address, String name) {
        IB_BTDeviceInfo info = new IB_BTDeviceInfo();
        info.setAddress(address);
        info.setName(name);
        return info;
    }
}
