/*
 * Checks BleManager's connection lifecycle and the separate scanner BleManager2, using Robolectric
 * shadows for the adapter, GATT and RFCOMM socket. Most tests start from the Band fixture and
 * drive connect, scan or handshake steps. They idle the main looper so scheduled timeouts fire,
 * then read the scan state and the ErrorCode and BleState reported in JSON results. startScan both
 * begins a scan and, when called again, stops a scan or attempt in progress. The H20 test uses the
 * SPP path, polling the socket streams and the scan state with short sleeps instead of relying
 * only on looper idling.
 */
package inbody.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.calretix.inbodysdk.IB_BTDeviceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import testsupport.Band;
import testsupport.BleFixtures;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Same stripping of six header bytes and two trailing bytes as in the packet tests.
     */
    private static byte[] payload(byte[] packet) {
        return Arrays.copyOfRange(packet, 6, packet.length - 2);
    }

    /**
     * Scan state 3 holds while the handshake is awaited. The AK answer moves it to 2, and the
     * first JSON result then reports BleState 2 with ErrorCode -6.
     */
    @Test
    public void connectionReachesState2AfterTheHandshake() throws Exception {
        Band band = new Band().bonded().listenForResults().connect();
        assertEquals(3, band.manager.getScanState());
        assertEquals("InBodyBand2", PairedDevices.findDevice(app, "InBodyBand2").getName());
        // nothing heard: the stored greeting is resent on the third second
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // An AK frame with an empty payload: six header bytes followed directly by the two
        // trailing bytes.
        assertArrayEquals(new byte[]{2, 'W', 12, 10, 'A', 'K', 'C', 3}, band.written());
        band.send('A', 'K');
        assertEquals(2, band.manager.getScanState());
        JSONObject ready = band.results.get(0);
        assertEquals(2, ready.getInt("BleState"));
        assertEquals(-6, ready.getInt("ErrorCode"));
    }

    /**
     * With no GATT link accepted, sixteen seconds of idling let the connect timeout fire. The last
     * result has ErrorCode -9 and BleState 0, and the GATT is closed.
     */
    @Test
    public void aBandThatNeverAnswersIsReportedAndAStopWhileConnectingToo() throws Exception {
        Band band = new Band().bonded().listenForResults();
        band.manager.connectByAddress("InBodyBand2", app);
        band.manager.startScan(false);
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        JSONObject lost = band.results.get(band.results.size() - 1);
        assertEquals(-9, lost.getInt("ErrorCode"));
        assertEquals(0, lost.getInt("BleState"));
        assertTrue(shadowOf(BleFixtures.gatt(band.device)).isClosed());

        // A new attempt is started, and while it is still connecting a second startScan stops it
        // with ErrorCode 0 and scan state 0.
        band.manager.startScan(false);
        ShadowLooper.idleMainLooper();
        band.manager.startScan(false);
        JSONObject stopped = band.results.get(band.results.size() - 1);
        assertEquals(0, stopped.getInt("ErrorCode"));
        assertEquals(0, band.manager.getScanState());
        assertTrue(shadowOf(BleFixtures.gatt(band.device)).isClosed());
    }

    /**
     * After seven quiet seconds, a link loss is reported with ErrorCode -1 instead of the raw link
     * status.
     */
    @Test
    public void silenceDropsTheLinkWithATimeoutReason() throws Exception {
        Band band = new Band().bonded().listenForResults().connect().handshake();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        shadowOf(band.gatt).notifyDisconnection(Band.ADDRESS);
        JSONObject dropped = band.results.get(band.results.size() - 1);
        assertEquals(0, dropped.getInt("BleState"));
        assertEquals(-1, dropped.getInt("ErrorCode"));
        assertEquals(0, band.manager.getScanState());
    }

    @Test
    public void aDropWithNoRecordedReasonPassesTheLinkStatusOn() throws Exception {
        Band band = new Band().bonded().listenForResults().connect().handshake();
        // Status 8 with new state 0 goes straight to the callback with no timeout recorded, so the
        // status itself becomes the error code.
        shadowOf(band.gatt).getGattCallback().onConnectionStateChange(band.gatt, 8, 0);
        JSONObject dropped = band.results.get(band.results.size() - 1);
        assertEquals(8, dropped.getInt("ErrorCode"));
        assertEquals(0, dropped.getInt("IsSuccess"));
    }

    /**
     * With no bonded device the lookup fails with IsAlreadyPaired 3. Once the device is stored in
     * PairedDevices, the same call finds it with 2, and its address becomes the UUID in the device
     * info.
     */
    @Test
    public void connectByAddressLooksUpBondedThenStoredDevices() {
        Band band = new Band().listenForEvents();
        band.manager.connectByAddress("InBodyBand2", app);
        assertTrue(band.lastEvent(), band.lastEvent().startsWith("onEvent25") && band.lastEvent().contains("\"IsAlreadyPaired\":3"));
        PairedDevices.save(app, Band.info(Band.ADDRESS, "InBodyBand2"));
        band.manager.connectByAddress("InBodyBand2", app);
        assertTrue(band.lastEvent().contains("\"IsAlreadyPaired\":2"));
        assertEquals(Band.ADDRESS, band.manager.getDeviceInfo().optString("UUID"));
    }

    /**
     * The first connect stores height, weight, age and gender. The second passes zeros and an
     * empty gender, which must not replace them.
     */
    @Test
    public void connectKeepsUserValuesThatLaterCallsLeaveOut() {
        Band band = new Band().bonded().listenForResults();
        band.manager.connect(170.0, 70.0, 30, "M", "InBodyBand2", false, app);
        band.manager.startScan(false);
        band.gatt = BleFixtures.accept(band.device);
        band.handshake();
        band.manager.connect(0, 0, 0, "", "InBodyBand2", false, app);
        band.manager.sendUserInfo(true);
        // After the leading byte, 30 is the age, 6 × 256 + 164 = 1700 is the height 170.0 in
        // tenths, and 2 × 256 + 188 = 700 is the weight 70.0 in tenths.
        assertArrayEquals(new byte[]{1, 30, 6, (byte) 164, 2, (byte) 188, 1}, payload(band.written()));
    }

    /**
     * Scan state is 1 while scanning. One advertisement followed by three seconds moves it to 3,
     * and the second startScan must close or disconnect the link.
     */
    @Test
    public void startScanConnectsToTheOneMatchAndASecondCallStopsIt() {
        Band band = new Band().listenForEvents();
        band.manager.connectByAddress("InBodyBand2", app);
        band.manager.startScan(false);
        assertEquals(1, band.manager.getScanState());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(band.device, -40, new byte[62]);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(3, band.manager.getScanState());
        band.gatt = BleFixtures.accept(band.device);
        ShadowLooper.idleMainLooper();
        band.manager.startScan(false);
        assertTrue(shadowOf(band.gatt).isClosed() || !shadowOf(band.gatt).isConnected());
    }

    /**
     * Thirty seconds with no advertisement end the scan with ErrorCode -4. Two distinct devices
     * with the same name, seen in each window over seven rounds, end it with -5. A start followed
     * at once by a second call cancels with -7.
     */
    @Test
    public void scanningErrorsAndCancel() throws Exception {
        Band band = new Band().listenForEvents();
        band.manager.connectByAddress("InBodyBand2", app);
        band.manager.startScan(false);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(band.lastEvent(), band.lastEvent().contains("\"ErrorCode\":-4"));
        assertEquals(0, band.manager.getScanState());

        band.manager.startScan(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = BleFixtures.device("C0:FF:EE:00:00:03", "InBodyBand2");
        // Each round reports both same-named devices and then lets a three-second window pass.
        for (int i = 0; i < 7; i++) {
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(band.device, -40, new byte[62]);
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -40, new byte[62]);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        }
        assertTrue(band.lastEvent(), band.lastEvent().contains("\"ErrorCode\":-5"));

        band.manager.startScan(false);
        band.manager.startScan(false);
        assertTrue(band.lastEvent(), band.lastEvent().contains("\"ErrorCode\":-7"));
        assertEquals(0, band.manager.getScanState());
    }

    /**
     * Drives BleManager2 on its own, with a listener that records the size of each device list and
     * every result or cancel.
     */
    @Test
    public void theScannerWithoutAnAdapterAfterTooManyAndAfterAFind() throws Exception {
        Band band = new Band();
        BleManager2 scanner = BleManager2.getInstance();
        List<JSONObject> results = new ArrayList<>();
        List<Integer> listSizes = new ArrayList<>();
        scanner.setListener(new BleManager2.ScanListener() {
            @Override public void onDevicesUpdated(List<IB_BTDeviceInfo> deviceInfos) { listSizes.add(deviceInfos.size()); }
            @Override public void onCancel(JSONObject json) { results.add(json); }
            @Override public void onResult(JSONObject json) { results.add(json); }
        });
        // no adapter: the timeout reports that nothing was found
        scanner.startScanning("InBodyBand2", app, null);
        // Three seconds is enough for the no-adapter case to time out with -4.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(-4, results.get(0).getInt("ErrorCode"));

        // two matches, so the scan starts over; the list then holds only what the new window sees
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = BleFixtures.device("C0:FF:EE:00:00:03", "InBodyBand2");
        scanner.startScanning("InBodyBand2", app, adapter);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(band.device, -40, new byte[62]);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -40, new byte[62]);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // After the restart only the other device is seen, so the latest list holds one entry.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -40, new byte[62]);
        assertEquals(1, (int) listSizes.get(listSizes.size() - 1));
        scanner.cancelScan();

        // classic discovery finds the one InLabActive; a cancel after the find is harmless
        BluetoothDevice lab = BleFixtures.device("C0:FF:EE:00:00:04", "InLabActive");
        scanner.startScanning("InLabActive", app, adapter);
        // Classic discovery results arrive as an ACTION_FOUND broadcast carrying the device and
        // its RSSI.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, lab)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The result names the found device by its address under EXTRA_DEVICE.
        assertEquals(lab.getAddress(), results.get(results.size() - 1).getString("EXTRA_DEVICE"));
        scanner.cancelScan();
    }

    /**
     * The bonded device is named InBodyH20, so the manager connects over an RFCOMM socket on
     * SPP_UUID and writes a 12-byte HC greeting that holds the user values.
     */
    @Test
    public void anH20ScaleTalksOverSpp() throws Exception {
        Band band = new Band().listenForEvents();
        BluetoothDevice scale = BleFixtures.device("C0:FF:EE:00:00:20", "InBodyH20");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(scale));
        band.manager.connect(170.0, 70.0, 30, "M", "InBodyH20", false, app);
        band.manager.startScan(false);
        BluetoothSocket socket = scale.createRfcommSocketToServiceRecord(BleHelper.SPP_UUID);
        byte[] greeting = new byte[12];
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        // Polls up to 100 times, 20 ms apart, idling the looper each time, until twelve bytes have
        // been written.
        for (int i = 0; i < 100 && sent.available() < greeting.length; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        assertEquals(greeting.length, sent.read(greeting));
        assertEquals("HC", new String(greeting, 4, 2));
        // 30 is the age, and 6 × 256 + 164 = 1700 is the height 170.0 in tenths.
        assertArrayEquals(new byte[]{1, 30, 6, (byte) 164}, Arrays.copyOfRange(greeting, 6, 10));
        // Answering with an HC frame completes the handshake, which shows as scan state 2.
        shadowOf(socket).getInputStreamFeeder().write(band.packet('H', 'C', null));
        for (int i = 0; i < 100 && band.manager.getScanState() != 2; i++) Thread.sleep(20);
        assertEquals(2, band.manager.getScanState());
        // a finished measurement: height 175.0 and weight 70.0 in tenths, big-endian
        byte[] record = new byte[100];
        // 0x06D6 = 1750 gives 175.0, and 0x02BC = 700 gives 70.0.
        record[0] = 0x06;
        record[1] = (byte) 0xD6;
        record[2] = 0x02;
        record[3] = (byte) 0xBC;
        record[4] = 0x02;
        shadowOf(socket).getInputStreamFeeder().write(band.packet('H', 'R', record));
        for (int i = 0; i < 100 && !band.lastEvent().startsWith("onDeviceFound"); i++) Thread.sleep(20);
        assertTrue(band.lastEvent(), band.lastEvent().contains("InBodyH20 Test Complete")
                && band.lastEvent().contains("175.0") && band.lastEvent().contains("Interpretation"));
        // A second startScan ends the session.
        band.manager.startScan(false);
    }
}
