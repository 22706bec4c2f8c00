/*
 * Forwards selected posted notifications to a paired band over BLE and rebroadcasts every readable
 * notification inside the app. onNotificationPosted reads the package, ticker, title and text,
 * picks a message-type bit from the package name and, if that bit is enabled in the stored
 * preference, calls sendNotification. sendNotification parks the notice in static pending fields
 * and starts a connection; stateCallback later sends or drops it according to the state BleManager
 * reports. The pending fields and enabledFlags are static, so all instances share them and a new
 * notice replaces one still waiting.
 */
package com.calretix.inbodyanp;

import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import inbody.ble.BleHelper;
import inbody.ble.BleManager;

import org.json.JSONException;
import org.json.JSONObject;

/***********************************************************************************
 * Listens for posted status bar notifications and forwards the enabled ones
 * to the InBody band over Bluetooth.
 *
 ***********************************************************************************/

public class IB_ANP_Notification extends android.service.notification.NotificationListenerService {

    private final BleManager bleManager = BleManager.getInstance();
    /**
     * Starts at -1, with every bit set, so isFlagSet would pass any type; onNotificationPosted
     * loads the stored flags before its first test.
     */
    private static int enabledFlags = -1;

    // Notification waiting to be sent once the band reports its state.
    private static int pendingType = 0;
    private static String pendingTitle;
    private static String pendingText;

    /*******************************************************************************
     * Check if the type of notice is enabled in the preference.
     * @param messageType message type enumeration bit
     * @return enabled(true)/disabled(false)
     ******************************************************************************/
    private boolean isFlagSet(int messageType) {
        // The type must share a set bit with the preference within the low 16 bits. Example:
        // messageType 64 with enabledFlags 0x60 gives 64 & 0x60 = 64, which is greater than 0, so
        // true; a type of 0x10000 always fails because the mask removes it.
        return (((messageType & enabledFlags) & 0x0000FFFF) > 0);
    }

    /*******************************************************************************
     * Send notification to the connected bluetooth device.
     * Before sending, do connect.
     * @param messageType message type enumeration bit
     * @param title title of notification
     * @param text message of notification
     ******************************************************************************/
    private void sendNotification(int messageType, String title, String text) {
        // Only a scan state of 0 starts a send; for any other value the notice is dropped, not
        // queued.
        int curBleScanState = bleManager.getScanState();
        if (curBleScanState == 0) {
            Log.i("IB_ANP", "Send Notification");
            // Overwrites any notice still waiting, since these static fields hold just one.
            pendingType = messageType;
            pendingTitle = title;
            pendingText = text;
            BleHelper.markCallTime();
            // The listener is set before connecting and scanning so that the first state report
            // reaches stateCallback.
            bleManager.setResultListener(stateCallback);
            bleManager.connectByAddress("InBodyBand2", this);
            bleManager.startScan(false);
        }
    }

    BleManager.ResultListener stateCallback = new BleManager.ResultListener() {
        @Override
        public void onResult(JSONObject result) {
            Log.i("IB_ANP", "CallbackNotiManager was called : " + result);

            // With nothing waiting, an earlier report already handled the notice, so the listener
            // removes itself.
            if (pendingType == 0) {
                bleManager.setResultListener(null);
                return;
            }

            // A result without an integer BleState leaves status at 0 and is handled like state 0,
            // which drops the notice.
            int status = 0;
            try {
                status = result.getInt("BleState");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Cleared on state 2 or 0 only, so a report of another state keeps the notice waiting.
            switch (status) {
                case 2:
                    bleManager.sendTextNotice(pendingType, pendingTitle, pendingText);
                    // The listener stays set after sending; the next report hits the early return
                    // above and removes it.
                    pendingType = 0;
                    break;
                case 0:
                    bleManager.setResultListener(null);
                    pendingType = 0;
                    break;
            }
        }
    };

    /******************************************************************************
     * Override method called when a new notification is added in the status bar.
     *
     * @param sbn StatusBar Object
     ******************************************************************************/
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();

        // Stays empty when the notification has no ticker, so the broadcast never carries a null
        // ticker.
        String ticker = "";
        if (sbn.getNotification().tickerText != null) {
            ticker = sbn.getNotification().tickerText.toString();
        }

        String title = "";
        String text = "";
        Bundle extras = sbn.getNotification().extras;
        // A styled title or text is read as its plain string. A ClassCastException skips the
        // notification entirely, with no broadcast.
        try {
            if (extras != null && extras.getCharSequence("android.title") != null) {
                title = extras.getCharSequence("android.title").toString();
            }

            if (extras != null && extras.getCharSequence("android.text") != null) {
                text = extras.getCharSequence("android.text").toString();
            }
        } catch (ClassCastException e) {
            return;
        }

        // The local "Msg" broadcast goes out for every notification that passes the cast check,
        // whether or not the band is notified.
        final Intent msgrcv = new Intent("Msg");
        msgrcv.putExtra("package", packageName);
        msgrcv.putExtra("ticker", ticker);
        msgrcv.putExtra("title", title);
        msgrcv.putExtra("text", text);

        // Title starts empty and cannot be null here; an empty title means only the broadcast is
        // sent, and no band notice.
        if (title == null || title.isEmpty()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(msgrcv);
            return;
        }

        // Reloaded on each notification so preference changes take effect without restarting the
        // listener.
        enabledFlags = BleHelper.readPref(this, "");

        // Exact package names are tested before substring matches and the first passing test wins,
        // so one notification sends at most one notice. A package whose bit is clear falls through
        // to later tests: a name containing both "inbody" and "mail" uses bit 1024 when bit 32768
        // is off.
        if ("com.kakao.talk".equals(packageName) && isFlagSet(128)) {
            sendNotification(128, title, text);
        } else if ("com.facebook.katana".equals(packageName) && isFlagSet(64)) {
            sendNotification(64, title, text);
        } else if ("com.facebook.orca".equals(packageName) && isFlagSet(64)) {
            sendNotification(64, title, text);
        } else if ("com.whatsapp".equals(packageName) && isFlagSet(32)) {
            sendNotification(32, title, text);
        } else if ("com.tencent.wechat".equals(packageName) && isFlagSet(16)) {
            sendNotification(16, title, text);
        } else if ("com.tencent.mm".equals(packageName) && isFlagSet(16)) {
            sendNotification(16, title, text);
        } else if ("com.nhn.android.band".equals(packageName) && isFlagSet(4)) {
            sendNotification(4, title, text);
        } else if ("com.twitter.android".equals(packageName) && isFlagSet(2)) {
            sendNotification(2, title, text);
        } else if (packageName.contains("calendar") && isFlagSet(1)) {
            sendNotification(1, title, text);
        } else if (packageName.contains("inbody") && isFlagSet(32768)) {
            sendNotification(32768, title, text);
        } else if (packageName.contains("bodykey") && isFlagSet(16384)) {
            sendNotification(16384, title, text);
        } else if (packageName.contains("instagram") && isFlagSet(2048)) {
            sendNotification(2048, title, text);
        } else if ((packageName.contains("mail") || packageName.contains("outlook")) && isFlagSet(1024)) {
            sendNotification(1024, title, text);
        } else {
            Log.i("IB_ANP", "IncomingSNS : " + title + " skipped");
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(msgrcv);
    }
}
