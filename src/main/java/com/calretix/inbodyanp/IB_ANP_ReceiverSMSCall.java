/*
 * Forwards incoming calls and SMS to the band. onReceive reads the preference flags; with bit 8192
 * set it installs a call-state listener that, on ringing, looks up the caller's name and queues a
 * call notice, and with bit 4096 set it joins the parts of a received SMS and queues a message
 * notice. Queued notices wait in static pending fields until stateCallback gets state 2 and sends
 * them by type. Call state and the listener are static because each broadcast may be handled by a
 * new receiver instance.
 */
package com.calretix.inbodyanp;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import inbody.ble.BleHelper;
import inbody.ble.BleManager;

import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************************
 * Receiver for BroadcastReceiver.
 * Especially receive Call and SMS notifications.
 *
 ******************************************************************************************/

public class IB_ANP_ReceiverSMSCall extends BroadcastReceiver {

    /**
     * Starts at 0, the value of CALL_STATE_IDLE, so a first idle report is ignored as a repeat.
     */
    private static int lastCallState;
    /**
     * True only between a ringing report and the next offhook or idle report; while true, SMS
     * broadcasts are not forwarded.
     */
    private static boolean callActive = false;
    /**
     * Kept statically so the next broadcast can unregister it before registering its own.
     */
    private static PhoneStateListener callStateListener;

    private final BleManager bleManager = BleManager.getInstance();

    private static int pendingType = 0;
    private static String pendingNumber;
    private static String pendingName;
    private static String pendingBody;

    private void sendNotification(int messageType, String number, String name, String body, Context context) {
        int curBleScanState = bleManager.getScanState();
        // Only a scan state of 0 starts a send; otherwise the notice is dropped, and a new one
        // overwrites any still waiting.
        if (curBleScanState == 0) {
            Log.i("IB_ANP", "Send Notification");
            pendingType = messageType;
            pendingNumber = number;
            pendingName = name;
            pendingBody = body;
            BleHelper.markCallTime();
            bleManager.setResultListener(stateCallback);
            bleManager.connectByAddress("InBodyBand2", context);
            bleManager.startScan(false);
        }
    }

    BleManager.ResultListener stateCallback = new BleManager.ResultListener() {
        @Override
        public void onResult(JSONObject result) {
            Log.d("IB_ANP", "CallbackNoti was called : " + result);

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
                    // Only types 8192 and 4096 send anything; any other pending type is cleared
                    // without a notice.
                    BleHelper.markCallTime();
                    if (pendingType == 8192) {
                        bleManager.sendCallNotice(pendingNumber, pendingName);
                    }
                    else if(pendingType == 4096) {
                        bleManager.sendMessageNotice(pendingNumber, pendingName, pendingBody);
                    }
                    pendingType = 0;
                    break;
                case 0:
                    bleManager.setResultListener(null);
                    pendingType = 0;
                    break;
            }
        }
    };

    //Looks up the contact name for a phone number.
    private String getContactName(Context context, String phoneNumber) {
        // Returns the display name of the first matching contact, null when the lookup finds no
        // contact, and the number itself when the query gives no cursor or contacts access is
        // denied.
        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor == null) {
                return phoneNumber;
            }

            String contactName = null;
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }

            return contactName;
        }
        catch (SecurityException ignored) { }

        return phoneNumber;
    }

    //SMSReceiver
    @Override
    public void onReceive(final Context context, Intent intent) {
        int enabledFlags = BleHelper.readPref(context, "");

        //Call Received.
        if ((((8192 & enabledFlags) & 0x0000FFFF) > 0)) {

            // Create listener
            PhoneStateListener phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // Repeated reports of the same state are ignored, so one ringing sends one
                    // notice.
                    if(lastCallState == state) {
                        return;
                    }
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING://incoming
                            callActive = true;
                            String contactName = getContactName(context, incomingNumber);
                            Log.i("IB_ANP", "IncomingCall : " + incomingNumber + "," + contactName);
                            // Call notices carry an empty body.
                            sendNotification(8192, incomingNumber, contactName, "", context);
                            lastCallState = state;
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK://start call
                            callActive = false;
                            lastCallState = state;
                            break;
                        case TelephonyManager.CALL_STATE_IDLE://end call
                            callActive = false;
                            lastCallState = state;
                            break;
                        default:
                            lastCallState = state;
                    }
                }
            };

            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephony != null) {
                // The listener of an earlier broadcast is replaced, so only one stays registered.
                if (callStateListener != null) {
                    // LISTEN_NONE stops the earlier listener's call-state updates before the new
                    // one is added.
                    telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
                }
                callStateListener = phoneStateListener;
                telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        //Receive SM'S - when the call is not active.
        if (!callActive && (((4096 & enabledFlags) & 0x0000FFFF) > 0)) {
            if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
                BaseBundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    if (pdus != null) {
                        int smsMessageLength = pdus.length;
                        SmsMessage[] messages = new SmsMessage[smsMessageLength];
                        StringBuilder sb = new StringBuilder();

                        // A long SMS can arrive as several PDUs; their bodies are appended in
                        // order into one text.
                        for (int i = 0; i < pdus.length; i++) {

                            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            sb.append(messages[i].getMessageBody());
                        }

                        if (smsMessageLength > -1) {
                            // The sender comes from the first part; three parts from one number
                            // give that number with all three bodies joined.
                            String incomingNumber = messages[0].getOriginatingAddress();
                            String incomingMessage = sb.toString();
                            String contactName = getContactName(context, incomingNumber);
                            Log.i("IB_ANP", "IncomingSMS : " + incomingNumber + "," + incomingMessage + "," + contactName);
                            sendNotification(4096, incomingNumber, contactName, incomingMessage, context);
                        }
                    }
                }
            }
        }
    }
}
