package inbody.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import org.json.JSONObject;

public class BleManager {

    private Context context;
    private final AppSettings cacheStore = AppSettings.getInstance();

    private static boolean initialized = false;
    private final BandComm transport = BandComm.getInstance();
    private static byte[] lastPacket;
    private static byte[] buffer = null;
    private static int counter = 0;
    private static StringBuilder serialNumber = null;
    private static int batteryLevel = 0;
    private static StringBuilder firmVersion = null;
    private static StringBuilder firmVersionFull = null;

    private static int retryCount = 0;
    private static double height;
    private static double weight;
    private static int blockIndex;
    private static int blockCount;
    private static int bufferIndex;
    private static int userAge;
    private static String accountId;

    private static float progress;
    private static String deviceName;
    private static String deviceAddress;
    private static int connectionState;
    private static MeasureListener eventListener;
    private static int state;
    private static boolean notifying = false;
    private static BleStateListener stateListener;

    private static Handler mainHandler;

    private static boolean connected;
    private static BluetoothAdapter bluetoothAdapter;
    private static boolean adapterReady;
    private static String deviceAddress2;
    private static int offset;
    private static boolean bondSupported;
    private static boolean busy;
    private static int attempts;
    private static Handler connectHandler;
    private static BleManager instance;
    private static int disconnectReason;
    private static BluetoothDevice bluetoothDevice;

    private void parseResponse(byte[] val, int length) {

        byte[] bb;
        int count;
        int packetLen = 0;

        // A chunk that would overflow buffer, or that claims more bytes than val holds, is dropped
        // whole rather than partially copied.
        if (length < 0 || length > val.length || length > buffer.length - counter)
            return;

        System.arraycopy(val, 0, buffer, counter, length);

        counter += length;

        trimRecvBuffer();

        while(true) {

            // size of all buffered data when this packet is taken out
            int size = counter;

            // bb is sized to everything buffered, not to this packet, so the "size > 8" checks
            // below test the buffered total. Slots after the ETX stay zero.
            bb = new byte[size];

            // copy up to the ETX that closes the first complete packet
            for(count=0; count<counter; count++) {
                bb[count] = buffer[count];

                if (bb[0] == (byte) 0x02 && count > 2) {

                    // packet length is encoded in 6-bit groups offset by 0x0a
                    if (packetLen == 0)
                        packetLen = (bb[2] - (byte) 0x0a & 0x3f) + ((bb[3] - (byte) 0x0a & 0x3f) << 6) + 4;

                    // A 0x03 counts as the packet end only past the declared length, so a 0x03
                    // byte inside the payload does not split the packet.
                    if (count > packetLen && buffer[count] == (byte) 0x03)
                        break;
                }
            }

            // No complete packet is buffered yet, so the bytes stay in buffer and parsing resumes
            // on the next call.
            if(counter == count)
                return;

            // Moves the bytes that follow the consumed packet and its ETX toward the front of
            // buffer and zero-fills every slot it does not copy into.
            for(int i=0; i<buffer.length; i++) {

                if(i < count + 1 && i + count + 1 < buffer.length)
                    buffer[i] = buffer[i+count+1];
                else
                    buffer[i] = 0;
            }

            // count is the ETX index, so count + 1 bytes have been consumed.
            counter -= count + 1;

            StringBuilder message = new StringBuilder();
            // Hex dump of the whole buffered copy, including the zero slots after the ETX.
            for(byte b : bb) message.append(String.format(Locale.getDefault(), "%02X ", b));
            Log.w("IB_BleManager", "Rcv : " + message.toString());

            // Any complete packet resets the retry counter and clears lastPacket. Each branch that
            // sends a reply stores its packet in lastPacket again so it can be resent.
            retryCount = 0;
            lastPacket = null;

            try {
            if(bb[4] == 0x41 && bb[5] == 0x4b) {

                // busy makes only the first handshake reply start the connection. Later ones are
                // ignored until the 0x55/0x45 branch clears the flag.
                if(busy)
                    return;

                busy = true;

                if(packetLen > 8) {

                    serialNumber = new StringBuilder();
                    int pi = 6;

                    while(pi < count && bb[pi] != 0x1b)
                        serialNumber.append((char)bb[pi++]);

                    // Battery level is read from the third byte before the ETX index.
                    batteryLevel = bb[count - 3];

                    Log.i("IB_BleManager", "SerialNumber : " + serialNumber.toString() + ", Battery : " + batteryLevel);
                }

                if(bluetoothDevice == null) {

                    bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress2);
                    connectDevice(bluetoothDevice, deviceAddress2, deviceName);
                } else {

                    onConnected();
                }

                if("InBodyon".equals(deviceName)) {

                    byte[] data = new byte[11];
                    Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH) + 1;
                    int date = c.get(Calendar.DATE);
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int min = c.get(Calendar.MINUTE);
                    int sec = c.get(Calendar.SECOND);

                    // The year is sent as an offset from 2000. For example, 2024 is sent as 24.
                    data[0] = (byte) (year - 2000);
                    data[1] = (byte) month;
                    data[2] = (byte) date;
                    data[3] = (byte) hour;
                    data[4] = (byte) min;
                    data[5] = (byte) sec;
                    data[6] = (byte) connectionState;
                    data[7] = (byte) attempts;
                    data[8] = (byte) offset;
                    data[9] = (byte) 0x00;
                    data[10] = (byte) 0xf0;

                    byte[] sndData = buildPacket((byte)0x48, (byte)0x4f, data);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);
                }

            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x4f) {

                byte[] sndData = buildPacket((byte)0x48, (byte)0x50, null);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);
            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x50) {

                if(bb[6] == 0x31) {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x57, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);

                } else {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x50, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);
                }
            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x57) {

                // Weight is big-endian in tenths of a kilogram. For example, 0x02,0x9e gives 670,
                // which is 67.0 kg.
                double w = (double) ((bb[6] << 8 & 0xff00) | (bb[7] & 0xff)) / 10;

                String result = "{" + String.format(Locale.KOREA, "\"Weight\":%.1fkg, \"IsComplete\":0}", w);
                JSONObject json = buildResult(1, -10, String.format(Locale.KOREA, "%s Weight %.1fkg", deviceName, w), "", state, -1, result);

                // notifying is set only for the duration of each dispatchEvent call.
                notifying = true;
                dispatchEvent(19, json);
                notifying = false;

                byte[] sndData = buildPacket((byte)0x48, (byte)0x57, null);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);
            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x53) {

                double w = (double) ((bb[6] << 8 & 0xff00) | (bb[7] & 0xff)) / 10;

                String result = "{" + String.format(Locale.KOREA, "\"Weight\":%.1fkg, \"IsComplete\":1}", w);
                JSONObject json = buildResult(1, -10, String.format(Locale.KOREA, "%s Weight %.1fkg", deviceName, w), String.format(Locale.KOREA, "%s Weight %.1fkg", deviceName, w), state, -1, result);

                notifying = true;
                dispatchEvent(19, json);
                notifying = false;

                byte[] data = new byte[4];

                // The sex byte is 1 only when accountId is exactly "M".
                if("M".equals(accountId))
                    data[0] = (byte) 1;
                else
                    data[0] = (byte) 0;

                data[1] = (byte) userAge;

                // Height is sent in tenths of a centimetre, split high and low. For example, 172.5
                // gives 1725, then 6 and 189.
                data[2] = (byte)((int)(height * 10) / 256);
                data[3] = (byte)((int)(height * 10) % 256);

                byte[] sndData = buildPacket((byte)0x48, (byte)0x49, data);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);
            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x49) {

                byte[] sndData = buildPacket((byte)0x48, (byte)0x4d, null);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);
            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x4d) {

                String result = "{" + String.format(Locale.getDefault(), "\"Progress\":%d, \"IsComplete\":0}", bb[6]);

                // Until progress reaches 100 the same request is repeated. At 100 the result
                // request goes out on mainHandler after 2000 ms.
                if(bb[6] != 100) {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x4d, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);

                } else {

                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            byte[] sndData = buildPacket((byte) 0x48, (byte) 0x52, null);
                            lastPacket = sndData;
                            transport.send(sndData, sndData.length);
                        }
                    }, 2000);
                }

                JSONObject json = buildResult(1, 0, String.format(Locale.getDefault(), "%s Test %d%%", deviceName, bb[6]), "", state, -1, result);

                notifying = true;
                dispatchEvent(19, json);
                notifying = false;
            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x52) {

                String data = formatExtendedRecord(bb);

                String[] token = data.split(",");
                // These locals shadow the static height, weight and state fields, which is why the
                // buildResult call below names BleManager.state explicitly.
                double height = Double.parseDouble(token[0]);
                double weight = Double.parseDouble(token[1]);
                double icw = Double.parseDouble(token[2]);
                double ecw = Double.parseDouble(token[3]);
                int state = (int)Double.parseDouble(token[4]);

                double meter = height / 100.0;
                // BMI and TBW are truncated, not rounded, to one decimal. For example, 70 kg at
                // 1.75 m gives 22.857, which becomes 22.8.
                double bmi = (int)(weight / (meter * meter) * 10.0) / 10.0;
                double tbw = (int)(icw * weight / 10.0) / 10.0;
                double bmr = 0;

                String result = calculateResultJson
                        (userAge, accountId, height, weight, tbw, ecw, icw, bmi, bmr, state);

                JSONObject json = buildResult(1, 0, String.format("%s Test Complete", deviceName), String.format("%s Test Complete", deviceName), BleManager.state, -1, result);

                notifying = true;
                dispatchEvent(19, json);
                notifying = false;
            } else if ("InBodyon".equals(deviceName) && bb[4] == 0x48 && bb[5] == 0x45) {

                JSONObject json = buildResult(0, 0, String.format("%s Error Reveived", deviceName), String.format("%s Error Reveived", deviceName), state, -1, "");

                notifying = true;
                dispatchEvent(19, json);
                notifying = false;
            } else if (deviceName.contains("InBodyH20") && bb[4] == 0x48 && bb[5] == 0x41) {

                JSONObject json = buildResult(0, -7, String.format("%s Test Canceled", deviceName), String.format("%s Pushed Dial or Change Height", deviceName), state, -1, "");

                notifying = true;
                dispatchEvent(20, json);
                notifying = false;
            } else if (deviceName.contains("InBodyH20") && (bb[4] == 0x48 && (bb[5] == 0x43 || bb[5] == 0x52))) {

                // A reply of 8 bytes or fewer carries no result and is treated as the connection
                // handshake.
                if(size <= 8) {

                    busy = true;

                    if(bluetoothDevice == null) {

                        bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress2);
                        connectDevice(bluetoothDevice, deviceAddress2, deviceName);
                        continue;
                    }

                    onConnected();
                    continue;
                }

                String data = formatFullRecord(bb);

                String[] token = data.split(",");
                double height = Double.parseDouble(token[0]);
                double weight = Double.parseDouble(token[1]);
                double icw = Double.parseDouble(token[2]);
                double ecw = Double.parseDouble(token[3]);
                int state = (int)Double.parseDouble(token[4]);

                double meter = height / 100.0;
                double bmi = (int)(weight / (meter * meter) * 10.0) / 10.0;
                double tbw = (int)(icw * weight / 10.0) / 10.0;
                double bmr = 0;

                String result = calculateResultJson
                        (userAge, accountId, height, weight, tbw, ecw, icw, bmi, bmr, state);

                JSONObject json = buildResult(1, -8, String.format("%s Test Complete", deviceName), String.format("%s InBody Test Complete", deviceName), BleManager.state, -1, result);

                notifying = true;
                dispatchEvent(20, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x49) {

                ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);

                firmVersion = new StringBuilder();
                firmVersionFull = new StringBuilder();

                if(packetLen > 18) {

                    for(int i=6; i < count && bb[i] != 0x1b; i++) {

                        // The byte at index 20 is left out of the short version. It goes into the
                        // full version only when it equals 0x4e.
                        if(i == 20) {

                            if(bb[i] == 0x4e)
                                firmVersionFull.append((char)bb[i]);

                            continue;
                        }

                        firmVersion.append((char)bb[i]);
                        firmVersionFull.append((char)bb[i]);
                    }

                    Log.i("IB_BleManager", "FirmVer : " + firmVersion + "FirmVerFull : " + firmVersionFull);
                }

                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;

                // The first firmware-info reply after initialization raises event 5; later ones
                // raise event 12.
                if(initialized) {

                    initialized = false;
                    dispatchEvent(5, json);
                } else
                    dispatchEvent(12, json);

                notifying = false;

                continue;

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x50) {

                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(25, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x53) {

                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(15, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x45) {

                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(16, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x41) {

                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(17, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x47) {

                retryCount = -40;

                String result = "{\"IsComplete\":0}";

                JSONObject json = buildResult(0, -2, deviceName + " Try Again", deviceName + " Try Again", state, -1, result);

                notifying = true;
                dispatchEvent(10, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x48 && (bb[5] == (byte) 0x43 || bb[5] == (byte) 0x42 || bb[5] == (byte) 0x55)) {

                StringBuilder builder = new StringBuilder();
                builder.append("{");

                if(size > 8) {

                    if("InBodyBand".equals(deviceName)) {

                        Calendar c = Calendar.getInstance();
                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH) + 1;
                        int date = c.get(Calendar.DATE);
                        int hour = c.get(Calendar.HOUR_OF_DAY);
                        int min = c.get(Calendar.MINUTE);
                        int sec = c.get(Calendar.SECOND);
                        // In this record the 16-bit fields are little-endian: the higher index is
                        // the high byte. SMM is in tenths.
                        double smm = (double) ((bb[15] << 8 & 0xff00) | (bb[14] & 0xff)) / 10;

                        // When the device reports no SMM, 0.5717 times FFM is used instead. For
                        // example, FFM 50.0 gives 28.6.
                        if(smm < 1.0) {
                            smm = (double) ((bb[9] << 8 & 0xff00) | (bb[8] & 0xff)) / 10;
                            smm *= 0.5717;
                        }

                        builder.append(String.format(Locale.getDefault(), "\"Date\":\"%04d-%02d-%02d\"", year, month, date));
                        builder.append(String.format(Locale.getDefault(), ", \"Time\":\"%02d:%02d:%02d\"", hour, min, sec));
                        builder.append(String
                                .format(Locale.KOREA, ", \"PBF\":%.1f", (double) ((bb[7] << 8 & 0xff00) | (bb[6] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"FFM\":%.1f", (double) ((bb[9] << 8 & 0xff00) | (bb[8] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"TBW\":%.1f", (double) ((bb[11] << 8 & 0xff00) | (bb[10] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"IMP\":%.1f", (double) ((bb[13] << 8 & 0xff00) | (bb[12] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"SMM\":%.1f", smm));
                        // This BFM uses the stored static weight minus the FFM from the packet.
                        // The other device branch takes weight from the packet.
                        builder.append(String
                                .format(Locale.KOREA, ", \"BFM\":%.1f", weight - ((double) ((bb[9] << 8 & 0xff00) | (bb[8] & 0xff)) / 10)));
                        builder.append(String
                                .format(Locale.KOREA, ", \"HEIGHT\":%.1f", height));
                        builder.append(String
                                .format(Locale.KOREA, ", \"WEIGHT\":%.1f", weight));
                        builder.append(String
                                .format(Locale.getDefault(), ", \"AGE\":%d", userAge));
                        builder.append(String
                                .format(Locale.getDefault(), ", \"SEX\":%d", "M".equals(accountId) ? 1 : 0));
                    } else {

                        builder.append(String.format(Locale.getDefault(), "\"Date\":\"%04d-%02d-%02d\"", bb[22] + 2000, bb[23], bb[24]));
                        builder.append(String.format(Locale.getDefault(), ", \"Time\":\"%02d:%02d:%02d\"", bb[25], bb[26], bb[27]));
                        builder.append(String
                                .format(Locale.KOREA, ", \"PBF\":%.1f", (double) ((bb[7] << 8 & 0xff00) | (bb[6] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"FFM\":%.1f", (double) ((bb[9] << 8 & 0xff00) | (bb[8] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"TBW\":%.1f", (double) ((bb[11] << 8 & 0xff00) | (bb[10] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"IMP\":%.1f", (double) ((bb[13] << 8 & 0xff00) | (bb[12] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"SMM\":%.1f", (double) ((bb[15] << 8 & 0xff00) | (bb[14] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"BFM\":%.1f", ((double) ((bb[19] << 8 & 0xff00) | (bb[18] & 0xff)) / 10) - ((double) ((bb[9] << 8 & 0xff00) | (bb[8] & 0xff)) / 10)));
                        builder.append(String
                                .format(Locale.KOREA, ", \"HEIGHT\":%.1f", (double) ((bb[17] << 8 & 0xff00) | (bb[16] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.KOREA, ", \"WEIGHT\":%.1f", (double) ((bb[19] << 8 & 0xff00) | (bb[18] & 0xff)) / 10));
                        builder.append(String
                                .format(Locale.getDefault(), ", \"AGE\":%d", bb[20]));
                        builder.append(String
                                .format(Locale.getDefault(), ", \"SEX\":%d", bb[21]));
                    }
                }

                if(bb[5] == (byte) 0x42) {

                    builder.append(String
                            .format(Locale.getDefault(), ", \"IsGuest\":%d", bb[28]));

                    builder.append(", \"IsComplete\":1}");

                    String result = builder.toString();
                    JSONObject json = buildResult(1, -8, deviceName + " Test Completed", "", state, -1, result);

                    notifying = true;
                    dispatchEvent(10, json);
                    notifying = false;

                    continue;
                } else if (bb[5] == (byte) 0x55) {

                    retryCount = -40;

                    builder.append("\"IsComplete\":0}");

                    String result = builder.toString();
                    JSONObject json = buildResult(1, -6, deviceName + " BCA Ready", deviceName + " Connected", state, -1, result);

                    notifying = true;
                    dispatchEvent(10, json);
                    notifying = false;

                    continue;
                }

                builder.append(String.format(Locale.getDefault(), ", \"IsGuest\":%d", 0));

                if ("InBodyBand".equals(deviceName))
                    builder.append(", \"IsComplete\":0}");
                else {

                    if (progress == 0)
                        progress = bb[28];

                    // progress is latched from the first remaining-count byte. For example, with
                    // progress 10 and a remaining count of 4, Percent is 100 - 30 = 70.
                    builder.append(String
                            .format(Locale.getDefault(), ", \"Percent\":%d", 100 - (int) ((float) ((float) (bb[28] - 1) / progress) * 100)));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"RemainData\":%d", bb[28]));
                    builder.append(", \"IsComplete\":0}");
                }

                String result = builder.toString();
                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(6, json);
                notifying = false;

                if(!"InBodyBand".equals(deviceName)) {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x43, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);
                }

                continue;
            } else if ("BE".equals(deviceAddress) && bb[4] == (byte) 0x42 && bb[5] == (byte) 0x45) {

                // deviceAddress doubles as a marker. "BE" means the end command was sent while
                // connected, so its echo is reported as completion.
                deviceAddress = "";

                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(6, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x42 && bb[5] == (byte) 0x45) {

                String result;
                JSONObject json;

                if(connected) {
                    // Echoes the end command back and marks that completion is pending for the
                    // next matching reply.
                    deviceAddress = "BE";
                    byte[] sndData = buildPacket((byte) 0x42, (byte) 0x45, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);
                } else {

                    result = "{\"IsComplete\":1}";
                    json = buildResult(1, 0, "", "", state, -1, result);

                    notifying = true;
                    dispatchEvent(6, json);
                    notifying = false;
                }

            } else if ((bb[4] == (byte) 0x48 && (bb[5] == (byte) 0x53 || bb[5] == (byte) 0x48 || bb[5] == (byte) 0x52))) {

                StringBuilder builder = new StringBuilder();
                builder.append("{");

                if(size > 8) {

                    builder.append(String
                            .format(Locale.getDefault(), "\"Date\":\"%04d-%02d-%02d\"", bb[13] + 2000, bb[14], bb[15]));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"Time\":\"%02d:%02d:%02d\"", bb[16], bb[17], bb[18]));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"HR\":%d", bb[6]));
                    builder.append(String
                            .format(Locale.KOREA, ", \"HEIGHT\":%.1f", (double) ((bb[8] << 8 & 0xff00) | (bb[7] & 0xff)) / 10));
                    builder.append(String
                            .format(Locale.KOREA, ", \"WEIGHT\":%.1f", (double) ((bb[10] << 8 & 0xff00) | (bb[9] & 0xff)) / 10));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"AGE\":%d", bb[11]));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"SEX\":%d", bb[12]));
                }

                if(bb[5] == (byte) 0x48) {

                    builder.append(", \"IsComplete\":1}");

                    String result = builder.toString();
                    JSONObject json = buildResult(1, -8, deviceName + " Test Completed", "", state, -1, result);

                    notifying = true;
                    dispatchEvent(11, json);
                    notifying = false;

                    continue;
                }
                else if (bb[5] == (byte) 0x52) {

                    retryCount = -30;

                    builder.append("\"IsComplete\":0}");

                    String result = builder.toString();
                    JSONObject json = buildResult(1, -6, deviceName + " HR Ready", deviceName + " Connected", state, -1, result);

                    notifying = true;
                    dispatchEvent(11, json);
                    notifying = false;

                    continue;
                }

                if (progress == 0)
                    progress = bb[19];

                builder.append(String
                        .format(Locale.getDefault(), ", \"Percent\":%d", 100 - (int) ((float) ((float) (bb[19] - 1) / progress) * 100)));
                builder.append(String
                        .format(Locale.getDefault(), ", \"RemainData\":%d", bb[19]));
                builder.append(", \"IsComplete\":0}");

                String result = builder.toString();
                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(7, json);
                notifying = false;

                byte[] sndData = buildPacket((byte) 0x48, (byte) 0x53, null);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);

                continue;
            } else if ("HE".equals(deviceAddress) && bb[4] == (byte) 0x48 && bb[5] == (byte) 0x45) {

                deviceAddress = "";

                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(7, json);
                notifying = false;

            } else if (bb[4] == (byte) 0x48 && bb[5] == (byte) 0x45) {

                String result;
                JSONObject json;

                if(connected) {
                    // The "HE" marker works like "BE": the echo of this command finishes the
                    // sequence.
                    deviceAddress = "HE";
                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x45, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);
                } else {

                    result = "{\"IsComplete\":1}";
                    json = buildResult(1, 0, "", "", state, -1, result);

                    notifying = true;
                    dispatchEvent(7, json);
                    notifying = false;
                }

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x43) {

                Calendar calStart = Calendar.getInstance();
                calStart.set(Calendar.YEAR, bb[6] + 2000);
                calStart.set(Calendar.MONTH, bb[7] - 1);
                calStart.set(Calendar.DATE, bb[8]);
                calStart.set(Calendar.HOUR_OF_DAY, bb[9]);
                calStart.set(Calendar.MINUTE, bb[10]);
                calStart.set(Calendar.SECOND, 0);
                // The reported start time is 30 minutes before the time in the packet. Calendar
                // carries the borrow across hour and day.
                calStart.add(Calendar.MINUTE, -30);

                StringBuilder builder = new StringBuilder();
                builder.append("{");

                builder.append(String
                        .format(Locale.getDefault(), "\"Date\":\"%04d-%02d-%02d\"", calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH) + 1, calStart.get(Calendar.DAY_OF_MONTH)));
                builder.append(String
                        .format(Locale.getDefault(), ", \"Time\":\"%02d:%02d:%02d\"", calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE), calStart.get(Calendar.SECOND)));
                builder.append(String
                        .format(Locale.getDefault(), ", \"Walk\":%d", bb[11] << 8 & 0xff00 | bb[12] & 0xff));
                builder.append(String
                        .format(Locale.getDefault(), ", \"WalkTime\":%d", bb[15]));
                builder.append(String
                        .format(Locale.getDefault(), ", \"WalkCalories\":%d", bb[17] << 8 & 0xff00 | bb[18] & 0xff));
                builder.append(String
                        .format(Locale.getDefault(), ", \"WalkDistance\":%d", bb[21] << 8 & 0xff00 | bb[22] & 0xff));
                builder.append(String
                        .format(Locale.getDefault(), ", \"Run\":%d", bb[13] << 8 & 0xff00 | bb[14] & 0xff));
                builder.append(String
                        .format(Locale.getDefault(), ", \"RunTime\":%d", bb[16]));
                builder.append(String
                        .format(Locale.getDefault(), ", \"RunCalories\":%d", bb[19] << 8 & 0xff00 | bb[20] & 0xff));
                builder.append(String
                        .format(Locale.getDefault(), ", \"RunDistance\":%d", bb[23] << 8 & 0xff00 | bb[24] & 0xff));

                // The +1 makes the first record report a non-zero Percent. For example, remaining
                // 9 with progress 10 gives 10.
                if (progress == 0)
                    progress = (bb[25] << 8 & 0xff00 | bb[26] & 0xff) + 1;

                builder.append(String
                        .format(Locale.getDefault(), ", \"Percent\":%d", 100 - (int) ((float) ((float) (bb[25] << 8 & 0xff00 | bb[26] & 0xff) / progress) * 100)));
                builder.append(String
                        .format(Locale.getDefault(), ", \"RemainData\":%d", bb[25] << 8 & 0xff00 | bb[26] & 0xff));

                if(!"InBodyBand".equals(deviceName))
                    builder.append(String
                            .format(Locale.getDefault(), ", \"Level\":\"%c\"", size > 29 ? bb[27] : '-'));

                builder.append(", \"IsComplete\":0}");

                String result = builder.toString();
                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(8, json);
                notifying = false;

                byte[] sndData = buildPacket((byte) 0x41, (byte) 0x43, null);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);

                continue;
            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x45) {

                Calendar calEnd = Calendar.getInstance();
                StringBuilder builder = new StringBuilder();
                builder.append("{")
                        .append(String.format(Locale.getDefault(), "\"Date\":\"%04d-%02d-%02d\"", bb[6] + 2000, bb[7], bb[8]))
                        .append(String.format(Locale.getDefault(), ", \"Time\":\"%02d:%02d:%02d\"", bb[9], calEnd.get(Calendar.MINUTE), calEnd.get(Calendar.SECOND)))

                        .append(String.format(Locale.getDefault(), ", \"Walk\":%d", (bb[10] << 8 & 0xff00) | (bb[11] & 0xff)))
                        .append(String.format(Locale.getDefault(), ", \"WalkTime\":%d", (bb[14] << 8 & 0xff00) | (bb[15] & 0xff)))
                        .append(String.format(Locale.getDefault(), ", \"WalkCalories\":%d", (bb[18] << 8 & 0xff00) | (bb[19] & 0xff)))
                        .append(String.format(Locale.getDefault(), ", \"WalkDistance\":%d", (bb[22] << 8 & 0xff00) | (bb[23] & 0xff)))

                        .append(String.format(Locale.getDefault(), ", \"Run\":%d", (bb[12] << 8 & 0xff00) | (bb[13] & 0xff)))
                        .append(String.format(Locale.getDefault(), ", \"RunTime\":%d", (bb[16] << 8 & 0xff00) | (bb[17] & 0xff)))
                        .append(String.format(Locale.getDefault(), ", \"RunCalories\":%d", (bb[20] << 8 & 0xff00) | (bb[21] & 0xff)))
                        .append(String.format(Locale.getDefault(), ", \"RunDistance\":%d", (bb[24] << 8 & 0xff00) | (bb[25] & 0xff)))

                        .append("InBodyBand".equals(deviceName)  ? "" :
                                String.format(Locale.getDefault(), ", \"Level\":\"%c\"", size > 28 ? bb[26] : '-'))

                        .append(", \"Percent\":100, \"IsComplete\":1}");

                String result = builder.toString();

                if(connected) {
                    byte [] sndData = buildPacket((byte)0x4d, (byte)0x45, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);
                }

                JSONObject json = buildResult(1, 0, "", "" , state, -1, result);

                notifying = true;
                dispatchEvent(8, json);
                notifying = false;

                continue;
            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x53) {

                String data = formatSleepData(bb, "");

                StringBuilder builder = new StringBuilder();
                message = new StringBuilder();
                builder.append("{");

                for(byte b : bb) message.append(String.format(Locale.getDefault(), "%02X ", b));

                if(!"NoSleepData".equals(data)) {

                    builder.append(String
                            .format(Locale.getDefault(), "\"Sleep\":\"%s\"", data));

                    // The remaining count is the big-endian pair four and three bytes from the end
                    // of the buffered data.
                    if (progress == 0)
                        progress = (bb[size - 4] << 8 & 0xff00) | (bb[size - 3] & 0xff);

                    builder.append(String
                            .format(Locale.getDefault(), ", \"RemainData\":%d", (bb[size - 4] << 8 & 0xff00) | (bb[size - 3] & 0xff)));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"Percent\":%d", 100 - (int) ((float) (((bb[size - 4] << 8 & 0xff00) | (bb[size - 3] & 0xff)) - 1) / progress * 100)));
                    builder.append(", \"IsComplete\":0}");

                    String result = builder.toString();
                    JSONObject json = buildResult(1, 0, "", message.toString(), state, -1, result);

                    notifying = true;
                    dispatchEvent(9, json);
                    notifying = false;

                    byte[] sndData = buildPacket((byte) 0x41, (byte) 0x53, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);

                } else {

                    builder.append("\"Percent\":100");
                    builder.append(", \"IsComplete\":1}");

                    if (connected) {

                        byte[] sndData = buildPacket((byte) 0x4d, (byte) 0x45, null);
                        lastPacket = sndData;
                        transport.send(sndData, sndData.length);
                    }

                    String result = builder.toString();
                    JSONObject json = buildResult(1, 0, "", message.toString(), state, -1, result);

                    notifying = true;
                    dispatchEvent(9, json);
                    notifying = false;
                }

                continue;
            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x57) {

                String result = "{\"IsComplete\":1}";

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(14, json);
                notifying = false;

                continue;
            } else if (bb[4] == (byte) 0x45 && bb[5] == (byte) 0x54) {

                retryCount = -300;

                StringBuilder builder = new StringBuilder();

                builder.append("{");

                if(size > 8) {

                    builder.append(String
                            .format(Locale.getDefault(), "\"EZTraining\":%d", bb[6]));
                    builder.append(String
                            .format(Locale.getDefault(), ",\"Action\":%d", bb[7]));
                    builder.append(String
                            .format(Locale.getDefault(), ",\"Count\":%d,", bb[8]));
                }

                builder.append("\"IsComplete\":0}");

                String result = builder.toString();

                JSONObject json = buildResult(1, 0, "", "", state, -1, result);

                notifying = true;
                dispatchEvent(18, json);
                notifying = false;

                continue;
            } else if (bb[4] == (byte) 0x55 && bb[5] == (byte) 0x45) {

                busy = false;

                // Records the disconnect cause and hands transport back to the connect callback
                // before restarting it.
                disconnectReason = 1;
                transport.setCallback(connectCallback);
                transport.start();

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x56) {

                // Returns without consuming further packets; anything still buffered waits for the
                // next call.
                return;

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x30) {

                firmVersion = new StringBuilder();

                firmVersionFull = new StringBuilder();

                if(packetLen > 18) {

                    for(int i=6; i < count && bb[i] != 0x1b; i++) {

                        if(i == 20) {

                            if(bb[i] == 0x4e)
                                firmVersionFull.append((char)bb[i]);

                            continue;
                        }

                        firmVersion.append((char)bb[i]);
                        firmVersionFull.append((char)bb[i]);
                    }

                    Log.i("IB_BleManager", "FirmVer : " + firmVersion + "FirmVerFull : " + firmVersionFull);
                }

                try {

                    // A false result from loadFirmware aborts the upgrade. An IOException is only
                    // printed, and the code goes on with whatever blockCount holds.
                    if(!loadFirmware()) return;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                blockIndex = 0;

                // With no blocks loaded, no upgrade request is sent.
                if(blockCount > 0) {

                    byte[] sndData = buildPacket((byte) 0x41, (byte) 0x31, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);
                }

                return;

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x31) {

                StringBuilder builder = new StringBuilder();
                builder.append(bufferIndex);
                builder.append(Character.toString((char)0x1b));

                byte[] sndData = buildPacket((byte)0x41, (byte)0x32, builder.toString().getBytes());
                lastPacket = sndData;
                transport.send(sndData, sndData.length);
                return;

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x32) {

                byte[] sndData = buildPacket((byte)0x41, (byte)0x33, buildFirmwareBlock());
                lastPacket = sndData;
                transport.send(sndData, sndData.length);

                JSONObject json;

                // Percent is taken after advancing blockIndex. For example, block 3 of 40 gives 7.
                int percent = (int)((double)(++blockIndex) / blockCount * 100);

                json = buildResult(1, 0, String.format(Locale.getDefault(), "%s Upgrade %d%%", deviceName, percent), "",
                        5, -1, String.format(Locale.getDefault(), "{\"Percent\":%d, \"IsComplete\":0}", percent));

                notifying = true;
                dispatchEvent(4, json);
                notifying = false;

                return;

            } else if (bb[4] == (byte) 0x41 && bb[5] == (byte) 0x33) {

                // A 0x45 status, or an acknowledgement before any block has been sent, restarts
                // the upgrade from the first block.
                if(bb[6] != (byte)0x45 && blockIndex >= 1) {

                    JSONObject json;

                    // Blocks go out one per acknowledgement until blockIndex reaches blockCount.
                    // The next acknowledgement then reports completion.
                    if(blockIndex < blockCount) {

                        byte[] sndData = buildPacket((byte) 0x41, (byte) 0x33, buildFirmwareBlock());
                        lastPacket = sndData;
                        transport.send(sndData, sndData.length);

                        int percent = (int)((double)(++blockIndex) / blockCount * 100);

                        json = buildResult(1, 0, String.format(Locale.getDefault(), "%s Upgrade %d%%", deviceName, percent), "",
                                5, -1, String.format(Locale.getDefault(), "{\"Percent\":%d, \"IsComplete\":0}", percent));

                        notifying = true;
                        dispatchEvent(4, json);
                        notifying = false;

                    } else {

                        json = buildResult(1, 0, String.format(Locale.getDefault(), "%s Upgrade Complete", deviceName), String.format(Locale.getDefault(), "%s Firmware Upgrade Done", deviceName),
                                6, -1, String.format(Locale.getDefault(), "{\"Percent\":%d, \"IsComplete\":1}", 100));

                        notifying = true;
                        dispatchEvent(4, json);
                        notifying = false;
                    }

                    return;
                }

                // restart the upgrade from the first block
                blockIndex = 0;

                byte[] sndData = buildPacket((byte) 0x41, (byte) 0x31, null);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);

                return;

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x43) {

                stopCommunication();
                continue;

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x4d) {

                stopCommunication();
                continue;

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x4e) {

                stopCommunication();
                continue;

            } else if (bb[4] == (byte) 0x53 && bb[5] == (byte) 0x58) {

                stopCommunication();
                continue;

            } else if (bb[4] == (byte) 0x48 && bb[5] == (byte) 0x50) {

                int remain;
                JSONObject json;

                if(size > 8) {

                    StringBuilder builder = new StringBuilder();
                    builder.append("{");

                    Calendar calStart = Calendar.getInstance();
                    calStart.set(Calendar.YEAR, bb[6] + 2000);
                    calStart.set(Calendar.MONTH, bb[7] - 1);
                    calStart.set(Calendar.DAY_OF_MONTH, bb[8]);
                    calStart.set(Calendar.HOUR_OF_DAY, bb[9]);
                    calStart.set(Calendar.MINUTE, 0);
                    calStart.set(Calendar.SECOND, 0);

                    builder.append(String
                            .format(Locale.getDefault(), "\"Date\":\"%04d-%02d-%02d\"",
                                    calStart.get(Calendar.YEAR),
                                    calStart.get(Calendar.MONTH) + 1,
                                    calStart.get(Calendar.DAY_OF_MONTH)));

                    builder.append(String
                            .format(Locale.getDefault(), ", \"Time\":\"%02d:%02d:%02d\"",
                                    calStart.get(Calendar.HOUR_OF_DAY),
                                    calStart.get(Calendar.MINUTE),
                                    calStart.get(Calendar.SECOND)));

                    builder.append(String
                            .format(Locale.getDefault(), ", \"HR\":[%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d]",
                                    bb[10], bb[11], bb[12], bb[13], bb[14], bb[15], bb[16], bb[17], bb[18], bb[19],
                                    bb[20], bb[21], bb[22], bb[23], bb[24], bb[25], bb[26], bb[27], bb[28], bb[29],
                                    bb[30], bb[31], bb[32], bb[33], bb[34], bb[35], bb[36], bb[37], bb[38], bb[39]));

                    if (progress == 0)
                        progress = (bb[40] << 8 & 0xff00) | (bb[41] & 0xff);

                    // The remaining count is big-endian in bytes 40 and 41, minus one for this
                    // record.
                    remain = ((bb[40] << 8 & 0xff00) | (bb[41] & 0xff)) - 1;

                    builder.append(String
                            .format(Locale.getDefault(), ", \"Percent\":%d", 100 - (int) ((float) ((float) (remain / progress) * 100))));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"RemainData\":%d", remain));

                    if(remain > 0)
                        builder.append(", \"IsComplete\":0}");
                    else
                        builder.append(", \"IsComplete\":1}");

                    String result = builder.toString();
                    json = buildResult(1, 0, "", "", state, -1, result);

                } else {

                    String result = "{\"IsComplete\":1}";

                    json = buildResult(1, 0, "", "", state, -1, result);
                    remain = 0;
                }

                // After the last record the closing command is sent, and the event is delayed 2000
                // ms on connectHandler. Otherwise the next record is requested and the event goes
                // out at once.
                if(remain < 1 && connected) {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x4b, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);

                    // Copied into a final local so the delayed Runnable can capture it.
                    JSONObject finalJson = json;
                    connectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            notifying = true;
                            dispatchEvent(21, finalJson);
                            notifying = false;
                        }
                    }, 2000);
                } else {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x50, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);

                    notifying = true;
                    dispatchEvent(21, json);
                    notifying = false;
                }

                continue;

            } else if (bb[4] == (byte) 0x48 && bb[5] == (byte) 0x54) {

                StringBuilder builder = new StringBuilder();
                builder.append("{");

                JSONObject json;

                if(size > 8) {

                    int records = (size - 8) / 6;

                    Calendar calStart = Calendar.getInstance();

                    builder.append(String
                            .format(Locale.getDefault(), "\"DataCnt\":%d, \"Data\":[", bb[6]));

                    for(int i=0; i<records; i++) {

                        calStart.set(Calendar.YEAR, bb[7 + i * 7 + 1] + 2000);
                        calStart.set(Calendar.MONTH, bb[7 + i * 7 + 2] - 1);
                        calStart.set(Calendar.DAY_OF_MONTH, bb[7 + i * 7 + 3]);
                        calStart.set(Calendar.HOUR_OF_DAY, bb[7 + i * 7 + 4]);
                        calStart.set(Calendar.MINUTE, bb[7 + i * 7 + 5]);
                        calStart.set(Calendar.SECOND, 0);

                        if(i == 0 )
                            builder.append(String
                                    .format(Locale.getDefault(), "{\"Index\":%d", bb[7 + i * 7]));
                        else
                            builder.append(String
                                    .format(Locale.getDefault(), ",{\"Index\":%d", bb[7 + i * 7]));

                        builder.append(String
                                .format(Locale.getDefault(), ", \"Date\":\"%04d-%02d-%02d\"",
                                        calStart.get(Calendar.YEAR),
                                        calStart.get(Calendar.MONTH) + 1,
                                        calStart.get(Calendar.DAY_OF_MONTH)));

                        builder.append(String
                                .format(Locale.getDefault(), ", \"Time\":\"%02d:%02d:%02d\"}",
                                        calStart.get(Calendar.HOUR_OF_DAY),
                                        calStart.get(Calendar.MINUTE),
                                        calStart.get(Calendar.SECOND)));
                    }

                    builder.append("], \"IsComplete\":1}");

                    String result = builder.toString();
                    json = buildResult(1, 0, "", "", state, -1, result);

                } else {

                    String result = "{\"IsComplete\":1}";
                    json = buildResult(1, 0, "", "", state, -1, result);
                }

                // When connected, the closing command is sent and the event is delayed 2000 ms.
                // Otherwise the event is raised at once.
                if(connected) {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x5a, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);

                    JSONObject finalJson2 = json;
                    connectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            notifying = true;
                            dispatchEvent(22, finalJson2);
                            notifying = false;
                        }
                    }, 2000);

                } else {

                    notifying = true;
                    dispatchEvent(22, json);
                    notifying = false;
                }

                continue;

            } else if (bb[4] == (byte) 0x48 && bb[5] == (byte) 0x4d) {

                int remain;
                JSONObject json;

                if(size > 8) {

                    StringBuilder builder = new StringBuilder();
                    builder.append("{");

                    // The high nibble of bb[6] is a record index. The low nibble together with
                    // bb[7] forms a 12-bit remaining count.
                    builder.append(String
                            .format(Locale.getDefault(), "\"Index\":%d",
                                    (bb[6] & 0xf0) >> 4));

                    // Fifteen 16-bit big-endian samples start at byte 8.
                    builder.append(String
                            .format(Locale.getDefault(), ", \"EcgRaw\":[%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d]",
                                    bb[8] << 8 & 0xff00 | bb[9] & 0xff,
                                    bb[10] << 8 & 0xff00 | bb[11] & 0xff,
                                    bb[12] << 8 & 0xff00 | bb[13] & 0xff,
                                    bb[14] << 8 & 0xff00 | bb[15] & 0xff,
                                    bb[16] << 8 & 0xff00 | bb[17] & 0xff,
                                    bb[18] << 8 & 0xff00 | bb[19] & 0xff,
                                    bb[20] << 8 & 0xff00 | bb[21] & 0xff,
                                    bb[22] << 8 & 0xff00 | bb[23] & 0xff,
                                    bb[24] << 8 & 0xff00 | bb[25] & 0xff,
                                    bb[26] << 8 & 0xff00 | bb[27] & 0xff,
                                    bb[28] << 8 & 0xff00 | bb[29] & 0xff,
                                    bb[30] << 8 & 0xff00 | bb[31] & 0xff,
                                    bb[32] << 8 & 0xff00 | bb[33] & 0xff,
                                    bb[34] << 8 & 0xff00 | bb[35] & 0xff,
                                    bb[36] << 8 & 0xff00 | bb[37] & 0xff));

                    if (progress == 0)
                        progress = (bb[6] & 0xf) << 8 | (bb[7] & 0xff);

                    remain = ((bb[6] & 0xf) << 8 | (bb[7] & 0xff)) - 1;

                    builder.append(String
                            .format(Locale.getDefault(), ", \"Percent\":%d", 100 - (int) ((float) ((float) (remain / progress) * 100))));
                    builder.append(String
                            .format(Locale.getDefault(), ", \"RemainData\":%d", remain));

                    if(remain > 0)
                        builder.append(", \"IsComplete\":0}");
                    else
                        builder.append(", \"IsComplete\":1}");

                    String result = builder.toString();
                    json = buildResult(1, 0, "", "", state, -1, result);

                } else {

                    String result = "{\"IsComplete\":1}";

                    json = buildResult(1, 0, "", "", state, -1, result);
                    remain = 0;
                }

                if(remain < 1 && connected) {

                    byte[] sndData = buildPacket((byte) 0x48, (byte) 0x5a, null);
                    lastPacket = sndData;
                    transport.send(sndData, sndData.length);

                    JSONObject finalJson = json;
                    connectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            notifying = true;
                            dispatchEvent(23, finalJson);
                            notifying = false;
                        }
                    }, 2000);
                } else {

                    notifying = true;
                    dispatchEvent(23, json);
                    notifying = false;
                }

                continue;

            } else if (bb[4] == (byte) 0x48 && bb[5] == (byte) 0x5a) {

                // acknowledgement of HZ needs no handling

            } else if (bb[4] == (byte) 0x48 && bb[5] == (byte) 0x7a) {

                // Event 24 carries no JSON; the same command is echoed back afterwards.
                notifying = true;
                dispatchEvent(24, null);
                notifying = false;

                byte[] sndData = buildPacket((byte) 0x48, (byte) 0x7a, null);
                lastPacket = sndData;
                transport.send(sndData, sndData.length);

                continue;

            }
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.w("IB_BleManager", "Packet too short : " + e.getMessage());
            }
        }
    }

    private void ensureAdapterAndConnect(BluetoothDevice connectDevice) {

        // With the adapter off and a state listener registered, the adapter is left off and state
        // is set to 0. Without a listener it is switched on, and the connection is retried after
        // 1000 ms.
        if(bluetoothAdapter != null  && !bluetoothAdapter.isEnabled()) {

            if(stateListener != null) {
                Log.i("IB_BleManager", "Bluetooth is turn off");
                state = 0;
                return;
            }

            Log.i("IB_BleManager", "Bluetooth is turn on");
            bluetoothAdapter.enable();

            connectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    startConnect(bluetoothAdapter.getRemoteDevice(deviceAddress2));
                }
            }, 1000);

            return;
        }

        // The adapter is fetched lazily from the system service on first use.
        if (bluetoothAdapter == null)
            bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        startConnect(bluetoothAdapter.getRemoteDevice(deviceAddress2));
    }

    private byte[] downloadBytes(URL url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            InputStream inputStream = url.openStream();
            int n;
            // read returns -1 at end of stream, which ends the loop. Any IOException yields null
            // instead of partial data.
            while ((n = inputStream.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return out.toByteArray();
    }

    /**
     * Creates the single instance on first call; the class lock keeps two threads from both
     * constructing it.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null)
                    instance = new BleManager();
            }
        }

        return instance;
    }
}
