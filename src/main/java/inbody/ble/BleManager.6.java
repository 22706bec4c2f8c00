package inbody.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.calretix.inbodysdk.IB_BTDeviceInfo;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// Finds paired devices, builds and sends command packets to the band, formats received
// measurement records, and sets the measurement options.
public class BleManager {

    // --- static state ---
    private static int state;
    private static byte[] receiveBuffer;
    private static int receiveLength;
    private static byte[] lastPacket;
    private static int retryCount;
    private static int batteryLevel;
    private static StringBuilder serialNumber;
    private static StringBuilder firmVersion;
    private static StringBuilder firmVersionFull;
    private static boolean receiving;
    private static boolean updating;
    private static int blockIndex;
    private static int blockCount;
    private static int bufferIndex;
    private static byte[] firmwareData;
    private static String firmwarePath;
    private static Handler handler;
    private static float progress;
    private static boolean notifying;
    private static BleJsonCallback eventListener;
    private static ResultListener stateListener;
    private static int userAge;
    private static double height;
    private static double weight;
    private static String accountId;
    private static boolean active;
    private static String deviceName;
    private static String deviceModel;
    private static boolean appIn;
    private static boolean bondSupported;
    private static String deviceAddress2;
    private static int statusCode;
    private static int modeCode;
    private static int countValue;
    private static BluetoothAdapter bluetoothAdapter;
    private static BluetoothDevice bluetoothDevice;
    private static boolean adapterReady;

    // --- instance dependencies ---
    private final BleManager2 scanner = BleManager2.getInstance();
    private final AppSettings cacheStore = AppSettings.getInstance();
    private final BandComm transport = BandComm.getInstance();
    private Context context;

    public interface ResultListener {
        void onResult(JSONObject result);
    }

    private BluetoothDevice findDevice(String deviceName) {
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        BluetoothDevice matched = null;
        if (bondedDevices.size() != 0) {
            for (BluetoothDevice device : bondedDevices) {
                // InBodyH20 names also match any bonded device whose name contains "InBodyH". The
                // last match wins.
                boolean isMatch = device.getName() != null
                        && ((device.getName() != null && deviceName.equals(device.getName()))
                                || (deviceName.contains("InBodyH20")
                                        && device.getName().contains("InBodyH")));
                if (isMatch) {
                    matched = device;
                }
            }
        }
        if (matched != null) {
            deviceAddress2 = matched.getAddress();
            // A bonded device that is not yet in the paired cache is connected and then
            // registered; a cached-only device is returned without connecting.
            IB_BTDeviceInfo cached = PairedDevices.findDevice(context, deviceName);
            if (cached == null) {
                connectDevice(matched, deviceAddress2, deviceName);
            }
            return matched;
        }
        IB_BTDeviceInfo cached = PairedDevices.findDevice(context, deviceName);
        if (cached != null) {
            deviceAddress2 = cached.getAddress();
            return cached.getDevice();
        }
        return null;
    }

    private byte[] buildFirmwareBlock() {
        // Each block carries 128 firmware bytes after an 8-byte header; the header holds the count
        // of blocks left as right-aligned ASCII digits padded with '0' (48). Example: blockCount
        // 10, blockIndex 3 gives "00000007".
        int offset = blockIndex * 128;
        byte[] frame = new byte[136];
        byte[] numBytes = (blockCount - blockIndex + "").getBytes();
        frame[0] = 48;
        frame[1] = 48;
        frame[2] = 48;
        frame[3] = 48;
        frame[4] = 48;
        frame[5] = 48;
        frame[6] = 48;
        frame[7] = 48;
        for (int i = 0; i < numBytes.length; i++) {
            frame[(7 - numBytes.length) + i + 1] = numBytes[i];
        }
        for (int k = 0; k < 128; k++) {
            // The final block stops at the end of the loaded image, so its tail stays zero-filled.
            if (offset + k >= bufferIndex) {
                return frame;
            }
            frame[k + 8] = firmwareData[offset + k];
        }
        return frame;
    }

    private byte[] buildTimeBytes(boolean includeExtra) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // includeExtra gives 12 bytes, else 14. With includeExtra and active both true, indexes 12
        // and 13 are written into a 12-byte array and throw ArrayIndexOutOfBoundsException.
        byte[] result = new byte[includeExtra ? 12 : 14];
        // Year is stored as an offset from 2000 in one byte; DAY_OF_WEEK is shifted so Sunday is
        // 0.
        result[0] = (byte) (year - 2000);
        result[1] = (byte) month;
        result[2] = (byte) day;
        result[3] = (byte) weekday;
        result[4] = (byte) hour;
        result[5] = (byte) minute;
        result[6] = (byte) second;
        // Values go out as tenths, split into high and low bytes. Example: weight 72.5 -> 725 ->
        // bytes 2 and 213.
        result[7] = (byte) (int) (weight * 10.0 / 256.0);
        result[8] = (byte) ((int) (weight * 10) % 256);
        result[9] = (byte) (int) (height * 10.0 / 256.0);
        result[10] = (byte) ((int) (height * 10) % 256);
        // Throws if accountId is null; it must be set before time bytes are built.
        if (accountId.equals("M")) {
            result[11] = 1;
        } else {
            result[11] = 0;
        }
        if (!includeExtra || active) {
            result[12] = (byte) userAge;
            if (active) {
                result[13] = 1;
            } else {
                result[13] = 0;
            }
        }
        return result;
    }

    private JSONObject buildResult(int isSuccess, int errorCode, String log, String detailLog, int bleState, int isAlreadyPaired, String jsonData) {
        JSONObject result = new JSONObject();
        if (log != null) {
            // Long model names are reported under the shorter name. If log is non-null, detailLog
            // must also be non-null. If log is null, an empty object is returned.
            log = log.replace("InBodyH20New", "InBodyH20");
            detailLog = detailLog.replace("InBodyH20New", "InBodyH20");
            try {
                // A negative bleState or isAlreadyPaired leaves that key out of the result.
                if (bleState > -1) {
                    result.put("BleState", bleState);
                }
                if (log != null) {
                    result.put("DetailLog", detailLog);
                }
                result.put("ErrorCode", errorCode);
                if (isAlreadyPaired > -1) {
                    result.put("IsAlreadyPaired", isAlreadyPaired);
                }
                result.put("IsSuccess", isSuccess);
                result.put("JsonData", jsonData);
                if (log != null) {
                    result.put("Log", log);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private byte[] buildUserBytes(String gender, double height, int age) {
        byte[] result = new byte[4];
        if (gender.equals("M")) {
            result[0] = 1;
        } else {
            result[0] = 0;
        }
        result[1] = (byte) age;
        result[2] = (byte) (int) (height * 10.0 / 256.0);
        result[3] = (byte) ((int) (height * 10) % 256);
        return result;
    }

    private byte[] buildPacket(byte type1, byte type2, byte[] payload) {
        byte[] payload2;
        if (payload != null) {
            payload2 = payload;
        } else {
            payload2 = new byte[0];
        }
        // Frame is 2 start/marker bytes, 2 length bytes, 2 type bytes, the payload, a checksum and
        // a trailing 3, so 8 bytes of overhead.
        byte[] packet = new byte[payload2.length + 8];
        packet[0] = 2;
        // The second byte depends on the connected model name, so deviceName must be set, by
        // connect, before any packet is built.
        if (deviceName.contains("InBodyH20") || deviceName.contains("InBodyon")) {
            packet[1] = 72;
        } else {
            packet[1] = 87;
        }
        // Length is split into two 6-bit fields, each offset by 10, counting the type bytes plus
        // payload (total minus 6). Example: a 3-byte payload gives an 11-byte packet, so 5 ->
        // bytes 15 and 10.
        packet[2] = (byte) (10 + ((packet.length - 6) & 63));
        packet[3] = (byte) (10 + (((packet.length - 6) >> 6) & 63));
        packet[4] = type1;
        packet[5] = type2;
        System.arraycopy(payload2, 0, packet, 6, payload2.length);
        packet[packet.length - 2] = 0;
        // Checksum sums every byte from index 1 up to the last payload byte, so the leading 2 is
        // excluded, then keeps the low 6 bits plus 10, as the length bytes do.
        for (int i = 1; i < packet.length - 2; i++) {
            packet[packet.length - 2] = (byte) (packet[packet.length - 2] + packet[i]);
        }
        packet[packet.length - 2] = (byte) ((packet[packet.length - 2] & 63) + 10);
        packet[packet.length - 1] = 3;
        return packet;
    }

    private boolean loadFirmware() throws IOException {
        InputStream input;
        // A file path set by sendFirmwareFile always takes priority. Otherwise the bundled image
        // is loaded only while bufferIndex is at most 300000 and checkFirmwareUpdate returns
        // false; in every other case this returns true without reloading.
        if ((firmwarePath != null && !"".equals(firmwarePath)) || (bufferIndex <= 300000 && !checkFirmwareUpdate())) {
            String str = firmwarePath;
            if (str != null && !"".equals(str)) {
                File file = new File(firmwarePath);
                input = new FileInputStream(file);
                // The path is cleared after one use, so the next load falls back to the bundled
                // assets.
                firmwarePath = "";
            } else if (!deviceName.contains("InBodyBand2")
                    || !firmVersion.toString().contains("-A")) {
                if (deviceName.contains("InBodyBand2")) {
                    input = context.getAssets().open("InBand2MS-B.bin");
                } else if (deviceName.contains("InBodyBand")) {
                    input = context.getAssets().open("InBandMS-A.bin");
                } else if (deviceName.contains("InLab2")) {
                    input = context.getAssets().open("InLab2MS-A.bin");
                } else {
                    return false;
                }
            } else {
                input = context.getAssets().open("InBand2MS-A.bin");
            }
            // available() is used as the file size, and a single read() call is expected to fill
            // the whole buffer.
            bufferIndex = input.available();
            // Rounds up so a partial last chunk still gets its own block. Example: 1000 bytes -> 7
            // full blocks plus 1 partial = 8.
            blockCount = bufferIndex / 128;
            if (bufferIndex % 128 > 0) {
                blockCount++;
            }
            firmwareData = new byte[bufferIndex];
            input.read(firmwareData);
            input.close();
            return true;
        }
        return true;
    }

    private String formatFullRecord(byte[] value) {
        StringBuilder sb = new StringBuilder();
        // Each field is a big-endian unsigned 16-bit value in tenths, read from byte 6 onward.
        sb.append((0 | (value[6] << 8 & 65280) | (value[7] & 255)) / 10.0);
        sb.append(",");
        sb.append((0 | (value[8] << 8 & 65280) | (value[9] & 255)) / 10.0);
        sb.append(",");
        sb.append((0 | (value[10] << 8 & 65280) | (value[11] & 255)) / 10.0);
        sb.append(",");
        sb.append((0 | (value[12] << 8 & 65280) | (value[13] & 255)) / 10.0);
        sb.append(",");
        // If the high byte is nonzero, it is taken as a count of tens and added to the low byte.
        // Example: 0x02,0x05 -> 20 + 5 = 25.
        int temp = (0 | (value[14] << 8 & 65280)) > 0 ? 10 * ((0 | (value[14] << 8 & 65280)) / 256) : 0 | (value[14] << 8 & 65280);
        sb.append(temp + (value[15] & 255));
        sb.append(",");
        // 41 words from byte 16. Words 16-20 are in thousandths, word 3 in hundredths, and the
        // rest in tenths.
        for (int i = 0; i < 41; i++) {
            int i2 = ((value[(i * 2) + 16] << 8) & 65280) | ((value[((i * 2) + 16) + 1] & 255) | 0);
            if (i == 16 || i == 17 || i == 18 || i == 19 || i == 20) {
                sb.append(i2 / 1000.0);
                sb.append(",");
            } else if (i == 3) {
                sb.append(i2 / 100.0);
                sb.append(",");
            } else {
                sb.append(i2 / 10.0);
                sb.append(",");
            }
        }
        try {
            // Records longer than 108 bytes carry 9 ASCII characters starting at byte 98, which
            // overlap the word area read above; shorter records append "0".
            if (value.length > 108) {
                for (int i3 = 0; i3 < 9; i3++) {
                    sb.append((char) value[i3 + 98]);
                }
            } else {
                sb.append("0");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    private String formatExtendedRecord(byte[] value) {
        StringBuilder sb = new StringBuilder();
        sb.append((0 | (value[6] << 8 & 65280) | (value[7] & 255)) / 10.0);
        sb.append(",");
        sb.append((0 | (value[8] << 8 & 65280) | (value[9] & 255)) / 10.0);
        sb.append(",");
        sb.append((0 | (value[10] << 8 & 65280) | (value[11] & 255)) / 10.0);
        sb.append(",");
        sb.append((0 | (value[12] << 8 & 65280) | (value[13] & 255)) / 10.0);
        sb.append(",");
        int temp = (0 | (value[14] << 8 & 65280)) > 0 ? 10 * ((0 | (value[14] << 8 & 65280)) / 256) : 0 | (value[14] << 8 & 65280);
        sb.append(temp + (value[15] & 255));
        sb.append(",");
        // 59 words from byte 16 need at least 134 bytes; only the last word gets no trailing
        // comma.
        for (int i = 0; i < 59; i++) {
            int i2 = ((value[(i * 2) + 16] << 8) & 65280) | ((value[((i * 2) + 16) + 1] & 255) | 0);
            if (i == 16 || i == 17 || i == 18 || i == 19 || i == 20) {
                sb.append(i2 / 1000.0);
                sb.append(",");
            } else if (i == 3) {
                sb.append(i2 / 100.0);
                sb.append(",");
            } else if (i >= 41 && i <= 50) {
                sb.append(i2 / 10.0);
                sb.append(",");
            } else if (i < 58) {
                sb.append(i2 / 10.0);
                sb.append(",");
            } else {
                sb.append(i2 / 10.0);
            }
        }
        return sb.toString();
    }

    public void connect(String deviceName, boolean bondSupported) {
        BleManager.deviceName = deviceName;
        BleManager.bondSupported = bondSupported;
        JSONObject result;
        bluetoothDevice = findDevice(deviceName);
        if (bluetoothDevice != null) {
            // IsAlreadyPaired is 2 when a device was found and 3 when it was not.
            result = buildResult(1, 0, "", "", 0, 2, "");
        } else {
            result = buildResult(1, 0, "", "", 0, 3, "");
        }
        // notifying is set only for the duration of the dispatch.
        notifying = true;
        dispatchEvent(2, result);
        notifying = false;
    }

    public void connectToDevice(BluetoothDevice device) {
        scanner.completeWithDevice(device);
    }

    public void sendCallNotice(String number, String name) {
        byte[] finalPayload = null;
        String phoneNumber = number != null ? number : "";
        if (name == null || "".equals(name)) {
            name = "CALL";
        }
        // Digits only; every remaining character is parsed into a 0-9 byte value. Anything over 14
        // characters is cut to 12 plus "..".
        String phoneNumber2 = phoneNumber.replaceAll("[^0-9]", "");
        if (phoneNumber2.length() > 14) {
            phoneNumber2 = phoneNumber2.substring(0, 12).trim() + "..";
        }
        if (name.length() > 14) {
            name = name.substring(0, 12).trim() + "..";
        }

        try {
            byte[] nameBytes = name.getBytes("UTF-16BE");
            char[] phoneChars = phoneNumber2.toCharArray();
            byte[] payload = new byte[phoneChars.length + 2 + nameBytes.length];
            for (int i = 0; i < phoneChars.length; i++) {
                payload[0 + i] = (byte) Integer.parseInt(phoneChars[i] + "");
            }
            // 27 separates the digit block from the UTF-16BE name and also ends the payload.
            payload[0 + phoneChars.length] = 27;
            for (int k = 0; k < nameBytes.length; k++) {
                payload[0 + phoneChars.length + 1 + k] = nameBytes[k];
            }
            payload[0 + phoneChars.length + nameBytes.length + 1] = 27;
            finalPayload = payload;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        byte[] packet = buildPacket((byte) 83, (byte) 67, finalPayload);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public void sendMessageNotice(String senderName, String senderNumber, String message) {
        byte[] finalPayload = null;
        if (senderName == null) {
            senderName = "";
        }
        if (senderNumber == null || "".equals(senderNumber)) {
            senderNumber = "CALL";
        }
        if (message == null) {
            message = "";
        }
        // The digit filter is applied to senderName, so only its digits are sent first.
        String senderName2 = senderName.replaceAll("[^0-9]", "");
        if (senderName2.length() > 14) {
            senderName2 = senderName2.substring(0, 12) + "..";
        }
        if (senderNumber.length() > 14) {
            senderNumber = senderNumber.substring(0, 12) + "..";
        }

        try {
            char[] nameChars = senderName2.toCharArray();
            byte[] numberBytes = senderNumber.getBytes("UTF-16BE");
            byte[] messageBytes = message.getBytes("UTF-16BE");
            byte[] payload = new byte[nameChars.length + 2 + numberBytes.length + 1 + messageBytes.length];
            for (int i = 0; i < nameChars.length; i++) {
                payload[0 + i] = (byte) Integer.parseInt(nameChars[i] + "");
            }
            payload[0 + nameChars.length] = 27;
            for (int k = 0; k < numberBytes.length; k++) {
                payload[0 + nameChars.length + 1 + k] = numberBytes[k];
            }
            payload[0 + nameChars.length + numberBytes.length + 1] = 27;
            // One byte holds the message length in UTF-16 units, so counts above 255 wrap.
            payload[0 + nameChars.length + numberBytes.length + 2] = (byte) (messageBytes.length / 2);
            for (int m = 0; m < messageBytes.length; m++) {
                payload[0 + nameChars.length + numberBytes.length + 3 + m] = messageBytes[m];
            }
            finalPayload = payload;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        byte[] packet = buildPacket((byte) 83, (byte) 77, finalPayload);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public void sendTextNotice(int msgType, String title, String body) {
        byte[] finalPayload = null;
        // msgType is sent as two big-endian bytes, and only its low 16 bits are used.
        int high = (msgType & 65280) >> 8;
        int low = msgType & 255;
        if (title == null) {
            title = "";
        }
        if (body == null) {
            body = "";
        }
        if (title.length() > 14) {
            title = title.substring(0, 12).trim() + "..";
        }

        try {
            byte[] titleBytes = title.getBytes("UTF-16BE");
            byte[] bodyBytes = body.getBytes("UTF-16BE");
            byte[] payload = new byte[2 + titleBytes.length + 1 + 1 + bodyBytes.length];
            payload[0] = (byte) high;
            payload[1] = (byte) low;
            System.arraycopy(titleBytes, 0, payload, 2, titleBytes.length);
            payload[2 + titleBytes.length] = 27;
            payload[2 + titleBytes.length + 1] = (byte) (bodyBytes.length / 2);
            for (int i = 0; i < bodyBytes.length; i++) {
                payload[2 + titleBytes.length + 2 + i] = bodyBytes[i];
            }
            finalPayload = payload;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        byte[] packet = buildPacket((byte) 83, (byte) 78, finalPayload);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public void sendRaw(byte[] rawData, int length) {
        byte[] packet = buildPacket((byte) 83, (byte) 83, rawData);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public void sendBandData(byte[] data, int length) {
        if (data == null) {
            // With no data given, a fixed default block is sent. Bytes 16 and 17 are also stored
            // in preferences before sending.
            data = new byte[]{39, 16, 1, 0, 0, 0, 0, 0, 0,
                    (byte) 1, (byte) 9, (byte) 0, (byte) 17,
                    (byte) 0, (byte) 1, (byte) -91, (byte) -4,
                    (byte) -9, (byte) 0, (byte) 0, (byte) 20,
                    (byte) 0, (byte) 8, (byte) 0, (byte) 1,
                    (byte) 0, (byte) 0, (byte) 5, (byte) 3,
                    (byte) 1, (byte) 1, (byte) 1, (byte) 1,
                    (byte) 18, (byte) 33, (byte) 51, (byte) 68,
                    (byte) 85, (byte) 1, (byte) 80, (byte) 1, (byte) 0, (byte) 0};
        }
        BleHelper.writePref(data[16], data[17], context, "InBodyBand2");
        byte[] packet = buildPacket((byte) 83, (byte) 69, data);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public void setEventListener(BleJsonCallback listener) {
        eventListener = listener;
    }

    public void sendTimeSet(int val0, int val1, int val2) {
        byte[] packet = buildPacket((byte) 69, (byte) 84, new byte[]{(byte) val0, (byte) val1, (byte) val2});
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public void setResultListener(ResultListener listener) {
        stateListener = listener;
    }

    public void requestAnalysisInfo() {
        byte[] payload = buildTimeBytes(false);
        byte[] packet = buildPacket((byte) 65, (byte) 73, payload);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public void requestWakeUp() {
        byte[] packet = buildPacket((byte) 65, (byte) 87, null);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public void sendUserInfo(Boolean sport1) {
        byte[] payload = new byte[7];
        if ("M".equals(accountId)) {
            payload[0] = 1;
        } else {
            payload[0] = 0;
        }
        payload[1] = (byte) userAge;
        // Height and weight are in tenths as high/low bytes, the same as in buildTimeBytes.
        // Example: height 170.0 -> 1700 -> bytes 6 and 164.
        payload[2] = (byte) ((int) (height * 10) / 256);
        payload[3] = (byte) ((int) (height * 10) % 256);
        payload[4] = (byte) ((int) (weight * 10) / 256);
        payload[5] = (byte) ((int) (weight * 10) % 256);
        // Unboxing throws NullPointerException if a null Boolean is passed.
        if (sport1) {
            payload[6] = 1;
        } else {
            payload[6] = 0;
        }
        byte[] packet = buildPacket((byte) 72, (byte) 82, payload);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public void sendTargetValues(double targetMuscle, double targetFat, Boolean sport, Boolean koreanSport) {
        byte[] payload = new byte[12];
        if ("M".equals(accountId)) {
            payload[0] = 1;
        } else {
            payload[0] = 0;
        }
        payload[1] = (byte) userAge;
        payload[2] = (byte) ((int) (height * 10) / 256);
        payload[3] = (byte) ((int) (height * 10) % 256);
        payload[4] = (byte) ((int) (weight * 10) / 256);
        payload[5] = (byte) ((int) (weight * 10) % 256);
        if (sport) {
            payload[6] = 1;
        } else {
            payload[6] = 0;
        }
        if (koreanSport) {
            // These are the ASCII codes for 'P' and 'M'.
            payload[7] = 80;
        } else {
            payload[7] = 77;
        }
        // Targets are in tenths. Values above 6553.5 lose their high bits.
        payload[8] = (byte) ((int) (targetMuscle * 10) / 256);
        payload[9] = (byte) ((int) (targetMuscle * 10) % 256);
        payload[10] = (byte) ((int) (targetFat * 10) / 256);
        payload[11] = (byte) ((int) (targetFat * 10) % 256);
        byte[] packet = buildPacket((byte) 72, (byte) 85, payload);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public void sendFirmwareFile(String filePath) {
        firmwarePath = filePath;
        // This only stores the path and sends the start command; the file itself is read later by
        // loadFirmware.
        byte[] packet = buildPacket((byte) 83, (byte) 86, null);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public boolean isConnected() {
        return adapterReady;
    }

    // state: 0 idle, 1 scanning, 2 and 3 connecting or connected
    public void startScan(boolean isInfoRequest) {
        // With a known device, scanning is skipped and the state goes straight to connecting. In
        // state 1, calling this cancels the scan. In states 2 and 3, it stops communication.
        switch (state) {
            case 0:
                if (bluetoothDevice != null) {
                    state = 3;
                    ensureAdapterAndConnect(bluetoothDevice);
                    return;
                }
                state = 1;
                JSONObject scanResult = buildResult(1, 0, "Scanning...", "Scanning " + deviceName + "...", state, 3, "");
                notifying = true;
                dispatchEvent(4, scanResult);
                notifying = false;
                scanner.setListener(scanCallback);
                // Info requests scan without a timeout.
                if (isInfoRequest) {
                    scanner.startScanningNoTimeout(deviceName, context, bluetoothAdapter);
                    return;
                } else {
                    scanner.startScanning(deviceName, context, bluetoothAdapter);
                    return;
                }
            case 1:
                scanner.setListener(scanCallback);
                scanner.cancelScan();
                return;
            case 2:
            case 3:
                stopCommunication();
                return;
            default:
                return;
        }
    }

    public int getScanState() {
        return state;
    }

    public JSONObject getDeviceInfo() {
        JSONObject result = new JSONObject();
        try {
            // The StringBuilder fields are put in as they are, so their values are read when the
            // JSON is serialized.
            result.put("Firmware", firmVersion);
            result.put("FirmwareFull", firmVersionFull);
            result.put("SerialNumber", serialNumber);
            result.put("Battery", batteryLevel);
            result.put("UUID", deviceAddress2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void startMeasurement(boolean hasCache) {
        appIn = hasCache;
        progress = 0.0f;
        byte[] packet = buildPacket((byte) 72, (byte) 84, null);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public void startMeasurementMode(boolean isAppIn, int mode) {
        appIn = isAppIn;
        progress = 0.0f;
        // The payload is a zero byte followed by the mode, truncated to one byte.
        byte[] packet = buildPacket((byte) 72, (byte) 77, new byte[]{0, (byte) mode});
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    public void requestHeartSummary(Boolean isappin) {
        appIn = isappin;
        progress = 0.0f;
        byte[] packet = buildPacket((byte) 72, (byte) 83, null);
        lastPacket = packet;
        transport.send(packet, packet.length);
    }

    //  ==================== Callback Interface ====================

    public interface BleJsonCallback {
        void onConnected(JSONObject result);

        void onDisconnected(JSONObject result);

        void onScanStarted(JSONObject result);

        void onScanStopped(JSONObject result);

        void onDeviceFound(JSONObject result);

        void onDataReceived(JSONObject result);

        void onError(JSONObject result);

        void onBodyComposition(JSONObject result);

        void onEvent18(JSONObject result);

        void onEvent24(JSONObject result);

        void onCommandSent(JSONObject result);

        void onBodyComposition2(JSONObject result);

        void onCommandError(JSONObject result);

        void onEvent7(JSONObject result);

        void onCommandAck(JSONObject result);

        void onBatteryLevel(JSONObject result);

        void onEvent15(JSONObject result);

        void onBattery(JSONObject result);

        void onEvent25(JSONObject result);

        void onBandData(JSONObject result);

        void onAlarm(JSONObject result);

        void onCalibrated(JSONObject result);

        void onEvent6(JSONObject result);

        void onCancelled(JSONObject result);
    }
}
