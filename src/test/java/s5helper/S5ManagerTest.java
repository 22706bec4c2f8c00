/*
 * Tests S5Manager against a shadowed watch: scan reports, connecting with the address saved and a
 * time sync, and requests whose replies reach the callbacks as maps. Reply frames are built with
 * Frame and fed back as notifications. setUp clears the singleton instance by reflection, so each
 * test starts with a new manager and no leftover connection. statuses and results collect what the
 * callbacks receive.
 */
package s5helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import androidx.activity.ComponentActivity;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.device.response.Frame;
import app.device.response.RequestBuilder;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import testsupport.BleFixtures;

@RunWith(RobolectricTestRunner.class)
public class S5ManagerTest {
    private static final String MAC = "AA:BB:CC:DD:EE:05";
    private AbsSDKInstance host;
    private BluetoothDevice watch;
    private S5Manager manager;
    private final List<Number> statuses = new ArrayList<>();
    private final List<Map<String, Object>> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Without this reset, the manager from an earlier test would be reused along with its
        // connection state.
        ReflectionHelpers.setStaticField(S5Manager.class, "instance", null);
        BleFixtures.enableAdapter();
        watch = BleFixtures.device(MAC, "S5");
        host = new AbsSDKInstance(Robolectric.buildActivity(ComponentActivity.class).setup().get());
        manager = S5Manager.getInstance();
    }

    /**
     * Connects with the flag set to true, accepts the GATT link and idles so the connection
     * callbacks run.
     */
    private BluetoothGatt connect() {
        manager.connect(host, MAC, true, statuses::add);
        BluetoothGatt gatt = BleFixtures.accept(watch);
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    /**
     * Polls up to 100 times, 20 ms apart, idling the main looper each time, until the expected
     * number of results has arrived.
     */
    private void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 100 && results.size() < count; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Each idle second yields one device-list report, and after stopScan three more seconds add
     * none.
     */
    @Test
    public void scanReportsTheDeviceListEverySecondUntilStopped() {
        BleFixtures.advertise(watch);
        List<ArrayList> reports = new ArrayList<>();
        manager.startScan(host, reports::add);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, reports.size());
        JSONObject device = (JSONObject) reports.get(0).get(0);
        assertEquals("S5", device.get("name"));
        assertEquals(MAC, device.get("mac"));
        manager.stopScan();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(2, reports.size());
    }

    /**
     * A connection stores the MAC under S5_MAC and reports status 1. Within two seconds it writes
     * a time sync whose byte 4 is the low byte of the current year.
     */
    @Test
    public void connectSavesSubscribesSyncsTimeAndReportsStatus() {
        BluetoothGatt gatt = connect();
        assertEquals(MAC, SpUtils.getString(host.getContext(), "S5_MAC", ""));
        manager.startScan(host, devices -> { });
        assertEquals(MAC, SpUtils.getString(host.getContext(), "S5_MAC", ""));   // a scan keeps it
        assertEquals(Arrays.asList((Number) 1), statuses);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        byte[] sync = BleFixtures.written(gatt);
        assertEquals(8, sync[1]);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) & 0xFF, sync[4] & 0xFF);

        // Connecting a second watch and then disconnecting must leave no connected device.
        BluetoothDevice second = BleFixtures.device("AA:BB:CC:DD:EE:06", "S5 second");
        manager.connect(host, second.getAddress(), false, statuses::add);
        BleFixtures.accept(second);
        ShadowLooper.idleMainLooper();
        manager.disconnect();
        assertNull(manager.connectedDevice);
    }

    /**
     * With no GATT link accepted, ten seconds end the attempt with status 0, and no address is
     * saved.
     */
    @Test
    public void aFailedConnectionReportsStatusZero() {
        manager.connect(host, MAC, false, statuses::add);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList((Number) 0), statuses);
        assertEquals("", SpUtils.getString(host.getContext(), "S5_MAC", ""));
    }

    @Test
    public void currentDataReachesTheCallbackAsStKeys() {
        BluetoothGatt gatt = connect();
        manager.requestCurrentData(results::add);
        assertArrayEquals(new RequestBuilder().buildStatusRequest(), BleFixtures.written(gatt));
        // Bytes 1 and 2 read low byte first: 0x10 + 0x27 × 256 = 10000 steps. Byte 19 is the heart
        // rate.
        int[] health = new int[29];
        health[1] = 0x10;
        health[2] = 0x27;
        health[19] = 70;
        BleFixtures.notify(gatt, new Frame(0x8D, health).getFrame());
        ShadowLooper.idleMainLooper();
        assertEquals(10000, results.get(0).get("ST_GetCurrentValueStepKey"));
        assertEquals(70, results.get(0).get("ST_GetCurrentValueHRKey"));
    }

    @Test
    public void heartHistoryOfADayAndOfAnEmptyDay() throws InterruptedException {
        BluetoothGatt gatt = connect();
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MARCH, 7);
        manager.requestHeartHistory(day.getTimeInMillis(), results::add);
        assertArrayEquals(new RequestBuilder().buildDateRequest(day), BleFixtures.written(gatt));
        // The frame's date bytes 24, 3, 7 become 2024-03-07, and its last two values, 60 and 65,
        // become the record list.
        BleFixtures.notify(gatt, new Frame(0xE3, new int[]{0, 5, 24, 3, 7, 2, 0, 60, 65}).getFrame());
        awaitResults(1);
        assertEquals("2024-03-07", results.get(0).get("ST_GetRecordDateTimeKey"));
        assertEquals(Arrays.asList(60, 65), results.get(0).get("ST_GetRecordValueDataKey"));

        day.set(2024, Calendar.APRIL, 1);
        manager.requestHeartHistory(day.getTimeInMillis(), results::add);
        // A frame carrying no date or values still yields the requested day and an empty list.
        BleFixtures.notify(gatt, new Frame(0xE3, new int[]{0}).getFrame());
        ShadowLooper.idleMainLooper();
        assertEquals("2024-04-01", results.get(1).get("ST_GetRecordDateTimeKey"));
        assertEquals(new ArrayList<>(), results.get(1).get("ST_GetRecordValueDataKey"));
    }

    @Test
    public void settingsRequestsAreSent() {
        BluetoothGatt gatt = connect();
        // Waits out the time sync written after connecting, so that the writes checked later are
        // the settings requests.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        manager.setHeartRateInterval();
        // The looper is idled before each check so that any scheduled write has gone out.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertArrayEquals(new RequestBuilder().buildTimeRequest(0, 0, 0, 0, 1, 10000), BleFixtures.written(gatt));
        manager.setRealTimeDataSwitch();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertArrayEquals(new RequestBuilder().buildFlagsRequest(false, true, true, false, false, false, false, false),
                BleFixtures.written(gatt));
        manager.syncTime();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(8, BleFixtures.written(gatt)[1]);
    }
}
