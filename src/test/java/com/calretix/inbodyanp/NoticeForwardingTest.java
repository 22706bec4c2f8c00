/*
 * Drives forwarding of notifications, calls and SMS to a paired band under Robolectric. setUp
 * bonds a simulated band, saves it as the paired device, stores its forwarding preferences and
 * records every local Msg broadcast. Each test posts a notification or delivers a telephony
 * broadcast, may push an intermediate connection state into the BLE manager's static listener,
 * then lets the band accept the GATT connection and handshake. The payload written to the band is
 * then compared byte for byte with the expected frame.
 */
package com.calretix.inbodyanp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.SpannableString;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import inbody.ble.BleHelper;
import inbody.ble.BleManager;
import inbody.ble.PairedDevices;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import testsupport.Band;
import testsupport.BleFixtures;

@RunWith(RobolectricTestRunner.class)
public class NoticeForwardingTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Band band;

    /**
     * Answers phone lookups with one display-name column, adding a row named Bo only when the last
     * path segment is 5551234, so the ringing-call test resolves that number and any other number
     * resolves to no name.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            if (uri.getLastPathSegment().equals("5551234")) cursor.addRow(new Object[]{"Bo"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        band = new Band().bonded();
        PairedDevices.save(app, Band.info(Band.ADDRESS, "InBodyBand2"));
        BleHelper.writePref((byte) 0x30, (byte) 0x80, app, "InBodyBand2");   // call, SMS and KakaoTalk on
        // Each intent with action Msg sent through the local broadcast manager is appended to
        // broadcasts in arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("Msg"));
    }

    /** The band takes the connection the forwarding started and answers the handshake. */
    private byte[] bandReceives() {
        // accept makes the band take the connection the forwarding opened; idling the main looper
        // runs the queued callbacks before the handshake reply.
        band.gatt = BleFixtures.accept(band.device);
        ShadowLooper.idleMainLooper();
        band.handshake();
        // Drops the first four and last two bytes of what the band was written, leaving the
        // payload the tests compare; a 20-byte write leaves bytes 4 to 17, the 14 bytes expected
        // in the first test.
        return Arrays.copyOfRange(band.written(), 4, band.written().length - 2);
    }

    /** The band reports a state other than connected (2) or disconnected (0) first. */
    private static void connectingReported() throws Exception {
        // The listener is a private static field, so it is read by reflection and given state 3
        // directly.
        BleManager.ResultListener listener = ReflectionHelpers.getStaticField(BleManager.class, "stateListener");
        listener.onResult(new JSONObject().put("BleState", 3));
    }

    /** Title and text are styled, as many apps post them. */
    private void post(String pkg, String title, String text) {
        Notification notification = new Notification();
        notification.extras = new Bundle();
        // getStringExtra on the broadcast returns a value only if the styled title was turned into
        // a plain String.
        notification.extras.putCharSequence("android.title", new SpannableString(title));
        notification.extras.putCharSequence("android.text", new SpannableString(text));
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification,
                UserHandle.getUserHandleForUid(0), null, 0L);
        // setupService only creates the listener service, and the notification is posted to it
        // directly; idling the looper then runs whatever that queued.
        Robolectric.setupService(IB_ANP_Notification.class).onNotificationPosted(sbn);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anEnabledAppsNotificationReachesTheBandAndIsBroadcast() throws Exception {
        post("com.kakao.talk", "Hi", "Yo");
        assertEquals("Hi", broadcasts.get(0).getStringExtra("title"));
        connectingReported();
        // Title and text appear as two-byte characters with the high byte 0; 27 separates them,
        // and the 2 before the text matches its two characters.
        assertArrayEquals(new byte[]{'S', 'N', 0, (byte) 128, 0, 'H', 0, 'i', 27, 2, 0, 'Y', 0, 'o'}, bandReceives());
    }

    @Test
    public void aDisabledAppsOrUntitledNotificationIsOnlyBroadcast() {
        // This package is not enabled in the stored preferences and the next notification has an
        // empty title; both are still broadcast, but neither opens a GATT connection to the band.
        post("com.whatsapp", "Hi", "Yo");
        post("com.kakao.talk", "", "Yo");
        assertEquals(2, broadcasts.size());
        assertTrue(shadowOf(band.device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void aRingingCallIsSentWithTheContactName() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // 0 is TelephonyManager.CALL_STATE_IDLE, so an earlier test cannot leave the receiver's
        // last state as ringing.
        ReflectionHelpers.setStaticField(IB_ANP_ReceiverSMSCall.class, "lastCallState", 0);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        new IB_ANP_ReceiverSMSCall().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        new IB_ANP_ReceiverSMSCall().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // one call-state listener stays registered, however many broadcasts arrive
        assertEquals(1, ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(telephony), "phoneStateRegistrations")).size());
        // Ringing from 5551234 leads to a contact lookup, which the Contacts provider above
        // answers with Bo.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        connectingReported();
        // The number goes out as one byte per digit, then 27, then the name in two-byte
        // characters, then a closing 27.
        assertArrayEquals(new byte[]{'S', 'C', 5, 5, 5, 1, 2, 3, 4, 27, 0, 'B', 0, 'o', 27}, bandReceives());
    }

    @Test
    public void anSmsIsSentWithItsBody() throws Exception {
        // Clears the static flag so the SMS is handled with no call marked active.
        ReflectionHelpers.setStaticField(IB_ANP_ReceiverSMSCall.class, "callActive", false);
        // The PDU is built with the platform's internal GSM SmsMessage class, reached by
        // reflection because it sits in an internal package.
        Class<?> gsm = Class.forName("com.android.internal.telephony.gsm.SmsMessage");
        Method deliver = gsm.getMethod("getDeliverPdu", String.class, String.class, String.class, long.class);
        Object pdu = deliver.invoke(null, null, "5550000", "Hi", System.currentTimeMillis());
        byte[] message = (byte[]) pdu.getClass().getField("encodedMessage").get(pdu);
        byte[] bytes = new byte[message.length + 1];         // an empty service centre address first
        System.arraycopy(message, 0, bytes, 1, message.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{bytes});
        new IB_ANP_ReceiverSMSCall().onReceive(app, sms);
        byte[] sent = bandReceives();
        // Only the SM prefix and the last five bytes are checked: the body Hi, preceded by 2, ends
        // the frame.
        assertEquals("SM", new String(sent, 0, 2));
        assertArrayEquals(new byte[]{2, 0, 'H', 0, 'i'}, Arrays.copyOfRange(sent, sent.length - 5, sent.length));
    }

    @Test
    public void theMonitorTogglesTheListenerOnlyWhenItIsNotRunning() {
        // Listing the listener as running under this process's pid leaves its enabled setting at
        // DEFAULT; with an empty service list the monitor sets it to ENABLED.
        ComponentName listener = new ComponentName(app, IB_ANP_Notification.class);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = listener;
        running.pid = Process.myPid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // setupService runs the monitor's onCreate, so the running-service check happens here.
        Robolectric.setupService(IB_ANP_NotificationMonitorService.class);
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(listener));

        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        Robolectric.setupService(IB_ANP_NotificationMonitorService.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(listener));
    }
}
