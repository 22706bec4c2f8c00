/*
 * Checks that PairedDevices keeps one stored device per name. It also checks that BleHelper's
 * stored notice flags read back as 0 right after a call is marked, or while the app's own activity
 * is on top of the task list.
 */
package inbody.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import testsupport.Band;

@RunWith(RobolectricTestRunner.class)
public class PairedDevicesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Of the four saves, the one with no name is not kept and the second InBodyBand2 replaces the
     * first, leaving two devices.
     */
    @Test
    public void devicesAreKeptByNameAndAddress() {
        assertNull(PairedDevices.getAllDevices(app));
        PairedDevices.save(app, Band.info("AA:00:00:00:00:01", "InBodyBand2"));
        PairedDevices.save(app, Band.info("AA:00:00:00:00:09", null));
        PairedDevices.save(app, Band.info("AA:00:00:00:00:02", "InBodyBand2"));
        PairedDevices.save(app, Band.info("AA:00:00:00:00:03", "InBodyH20"));
        assertEquals(2, PairedDevices.getAllDevices(app).size());
        assertEquals("AA:00:00:00:00:02", PairedDevices.findDevice(app, "InBodyBand2").getAddress());
        assertEquals("AA:00:00:00:00:02", PairedDevices.findDevice(app, "InBodyBand2").getDevice().getAddress());
        assertNull(PairedDevices.findDevice(app, "InLab2"));
    }

    @Test
    public void noticeFlagsAreStoredAndHeldBackWhenTheyMustBe() {
        PairedDevices.save(app, Band.info("AA:00:00:00:00:01", "InBodyBand2"));
        // Resets the last call time so that a call mark from earlier in the same process does not
        // hold the flags back.
        ReflectionHelpers.setStaticField(BleHelper.class, "lastCallTime", 0L);
        BleHelper.writePref((byte) 0x30, (byte) 0x80, app, "InBodyBand2");
        // The two bytes combine high byte first: 0x30 and 0x80 give 0x3080.
        assertEquals(0x3080, BleHelper.readPref(app, ""));
        // A write for an unknown name leaves the stored flags unchanged.
        BleHelper.writePref((byte) 1, (byte) 1, app, "Unknown");
        assertEquals(0x3080, BleHelper.readPref(app, "InBodyBand2"));

        // Right after a call mark, reads return 0.
        BleHelper.markCallTime();
        assertEquals(0, BleHelper.readPref(app, ""));
        ReflectionHelpers.setStaticField(BleHelper.class, "lastCallTime", 0L);

        // With the app's own activity on top of the task list, reads also return 0.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app.getPackageName(), "Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        assertEquals(0, BleHelper.readPref(app, ""));
    }
}
