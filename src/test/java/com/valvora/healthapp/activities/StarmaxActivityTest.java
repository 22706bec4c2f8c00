/*
 * Exercises the watch screen's BLE flow on simulated Bluetooth from BleFixtures: a scan fills the
 * device list, tapping an item connects, a successful connection turns on notifications, and the
 * info button writes a date request. Before each test setUp enables the adapter, advertises one
 * named watch and starts the activity; scan clicks the scan button and runs the main looper.
 * Further tests check the toast after a connection timeout and the dialog decoded from a notified
 * health frame.
 */
package com.valvora.healthapp.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.widget.ListView;
import android.widget.TextView;

import com.valvora.healthapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.device.response.Frame;
import app.device.response.RequestBuilder;
import testsupport.BleFixtures;

@RunWith(RobolectricTestRunner.class)
public class StarmaxActivityTest {
    private StarmaxActivity activity;
    private ListView list;
    private BluetoothDevice watch;

    @Before
    public void scanForTheWatch() {
        BleFixtures.enableAdapter();
        watch = BleFixtures.device("AA:BB:CC:DD:EE:01", "S5 Watch");
        BleFixtures.advertise(watch);
        activity = Robolectric.setupActivity(StarmaxActivity.class);
        list = activity.findViewById(R.id.device_list);
    }

    private void scan() {
        activity.findViewById(R.id.btn_scan).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scanListsTheNamedDevices() {
        // A device advertised with no name is left out of the list.
        BleFixtures.advertise(BleFixtures.device("AA:BB:CC:DD:EE:02", null));
        scan();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("S5 Watch", list.getAdapter().getItem(0));
    }

    @Test
    public void tapConnectsSubscribesAndGetInfoWritesTheDate() {
        activity.findViewById(R.id.btn_get_info).performClick();
        // With nothing connected the info button only shows the connect-first toast.
        assertEquals("请先连接设备", ShadowToast.getTextOfLatestToast());

        scan();
        // a nameless device is seen before a named one
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(BleFixtures.device("AA:BB:CC:DD:EE:02", null), null, -50, 0L));
            callback.onScanResult(1, new ScanResult(BleFixtures.device("AA:BB:CC:DD:EE:03", "Pulse X2"), null, -50, 0L));
        }
        // Idling for 500 ms runs anything queued in that window, so the list holds the watch at
        // index 0 and Pulse X2 at index 1 before the clicks.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals("正在连接: Pulse X2", ShadowToast.getTextOfLatestToast());
        // A second tap starts connecting to the other device; only the watch then accepts.
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals("正在连接: S5 Watch", ShadowToast.getTextOfLatestToast());
        // Once the watch accepts and the looper runs, the success toast shows first and the
        // notification-enabled toast last.
        BluetoothGatt gatt = BleFixtures.accept(watch);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("连接成功: S5 Watch"));
        assertEquals("通知开启成功", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_get_info).performClick();
        // The last write to the watch must equal a date request built here for the current time.
        assertArrayEquals(new RequestBuilder().buildDateRequest(Calendar.getInstance()), BleFixtures.written(gatt));
    }

    @Test
    public void aConnectionThatTimesOutSaysSo() {
        scan();
        shadowOf(list).performItemClick(0);
        // Ten seconds of looper time pass without the watch accepting, so the toast that follows
        // begins with the failure text.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("连接失败"));
    }

    @Test
    public void eachNotificationIsDecodedIntoADialog() {
        scan();
        shadowOf(list).performItemClick(0);
        BluetoothGatt gatt = BleFixtures.accept(watch);
        // Bytes 1 and 2, low byte first, give 0x2710, which is 10000, the total step count the
        // dialog text must begin with.
        int[] health = new int[29];
        health[1] = 0x10;
        health[2] = 0x27;
        // Frame builds the notified bytes from command value 0x8D and the 29-value payload, and
        // notify delivers them to the activity's GATT callback.
        BleFixtures.notify(gatt, new Frame(0x8D, health).getFrame());
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.startsWith("总的计步值:10000\n"));
    }
}
