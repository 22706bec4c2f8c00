/*
 * Drives the band protocol end to end through the Band fixture. Each test bonds, connects and
 * completes the handshake. It then either feeds framed packets in as GATT notifications and reads
 * the listener event they produce, or calls BleManager commands and inspects the bytes written
 * back. Every frame has six header bytes (start, model, two length bytes, two type characters),
 * then the payload, then two trailing bytes, and the payload and type helpers rely on that layout.
 * Events are kept as strings that begin with the callback name and a space, so checks match on
 * that prefix.
 */
package inbody.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import firmware.FirmwareServer;
import testsupport.Band;
import testsupport.BleFixtures;

@RunWith(RobolectricTestRunner.class)
public class BandPacketsTest {
    /**
     * Strips the six header bytes and the trailing checksum and end byte, so a 10-byte packet
     * gives a 2-byte payload.
     */
    private static byte[] payload(byte[] packet) {
        return Arrays.copyOfRange(packet, 6, packet.length - 2);
    }

    /**
     * Reads the two type characters at offsets 4 and 5, for example "ET" for a time set.
     */
    private static String type(byte[] packet) {
        return "" + (char) packet[4] + (char) packet[5];
    }

    /**
     * Sends every listed type code with a zeroed 40-byte payload and checks which callback the
     * manager routes it to; the pairing in the table is the routing under test.
     */
    @Test
    public void everyReceivedPacketKindReachesItsEvent() {
        Band band = new Band().bonded().connect().handshake().listenForEvents();
        Object[][] kinds = {
                {"AI", "onBattery"},            // firmware info
                {"AP", "onCalibrated"},
                {"SS", "onBandData"},
                {"SE", "onAlarm"},
                {"SA", "onBodyComposition2"},
                {"AG", "onEvent24"},            // try again
                {"HU", "onEvent24"},            // body composition ready
                {"HC", "onDataReceived"},       // measurement progress
                {"HB", "onEvent24"},            // measurement result
                {"BE", "onDataReceived"},
                {"HS", "onEvent15"},            // heart rate
                {"HH", "onScanStarted"},
                {"HE", "onEvent15"},
                {"AC", "onCommandSent"},        // activity
                {"AE", "onCommandSent"},
                {"AS", "onError"},              // sleep
                {"AW", "onBatteryLevel"},
                {"ET", "onConnected"},          // training
                {"HP", "onCancelled"},          // ECG
                {"HT", "onDisconnected"},
                {"HM", "onCommandAck"},
                {"Hz", "onEvent7"},
        };
        for (Object[] kind : kinds) {
            String code = (String) kind[0];
            // Cleared on each pass so the last event can only come from this packet.
            band.events.clear();
            band.send(code.charAt(0), code.charAt(1), new byte[40]);
            // Delivery goes through the main looper, so it is idled before the event is read.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertTrue(code + " gave " + band.events, band.lastEvent().startsWith(kind[1] + " "));
        }
    }

    /**
     * Checks that decoded numbers reach the event text, with each value traced byte by byte.
     */
    @Test
    public void weightAndMeasurementResultsCarryTheirValues() {
        Band band = new Band().bonded().connect().handshake().listenForEvents();
        byte[] result = new byte[40];
        result[0] = (byte) 250;       // PBF 25.0, little-endian tenths
        // Bytes 10 and 11 read low byte first: 0xA4 + 6 × 256 = 1700 tenths, hence 170.0.
        result[10] = (byte) 0xA4;
        result[11] = 6;               // height 170.0
        // Bytes 16 to 18 hold year, month and day, and the year byte 24 must come out as 2024.
        result[16] = 24;
        result[17] = 3;
        result[18] = 7;
        band.send('H', 'B', result);
        String event = band.lastEvent();
        // The PBF value may sit inside a nested JSON string with escaped quotes, so both spellings
        // are accepted.
        assertTrue(event, event.contains("\\\"PBF\\\":25.0") || event.contains("\"PBF\":25.0"));
        assertTrue(event, event.contains("HEIGHT") && event.contains("170.0") && event.contains("2024-03-07"));

        byte[] heart = new byte[20];
        heart[0] = 72;
        band.send('H', 'H', heart);
        assertTrue(band.lastEvent(), band.lastEvent().contains("72"));

        // a heart-rate list of five 7-byte records
        byte[] list = new byte[1 + 5 * 7];
        // The first byte is the record count, and record i starts at offset 1 + i × 7.
        list[0] = 5;
        for (int i = 0; i < 5; i++) {
            list[1 + i * 7] = (byte) (i + 1);
            list[2 + i * 7] = 24;
            list[3 + i * 7] = 3;
            list[4 + i * 7] = 7;
        }
        band.send('H', 'T', list);
        // Splitting on "Index" yields six pieces only when the text holds exactly five
        // occurrences, one per record.
        assertTrue(band.lastEvent(), band.lastEvent().startsWith("onDisconnected ")
                && band.lastEvent().split("Index", -1).length == 6);
    }

    /**
     * Checks that the receive side cuts packets by their framed length rather than by notification
     * boundaries.
     */
    @Test
    public void aPacketSplitAcrossTwoNotificationsIsJoined() {
        Band band = new Band().bonded().connect().handshake().listenForEvents();
        byte[] packet = band.packet('A', 'W', new byte[30]);
        BleFixtures.notify(band.gatt, Arrays.copyOf(packet, 10));
        // No event fires until the rest of the frame arrives.
        assertEquals("", band.lastEvent());
        BleFixtures.notify(band.gatt, Arrays.copyOfRange(packet, 10, packet.length));
        assertTrue(band.lastEvent().startsWith("onBatteryLevel "));

        // two whole packets in one notification, a long one first, then a short one first
        byte[] shorter = band.packet('A', 'P', new byte[5]);
        band.events.clear();
        // The 38-byte AW packet comes before the 13-byte AP packet; both events must fire, and the
        // later packet's event must come last.
        BleFixtures.notify(band.gatt, join(packet, shorter));
        assertTrue(band.events.toString(), band.events.size() == 2 && band.lastEvent().startsWith("onCalibrated "));
        band.events.clear();
        // Reversed order, so a short frame followed by a longer one in the same buffer must also
        // be split correctly.
        BleFixtures.notify(band.gatt, join(shorter, packet));
        assertTrue(band.events.toString(), band.events.size() == 2 && band.lastEvent().startsWith("onBatteryLevel "));
    }

    /**
     * Concatenates two arrays, first then second, into a new array.
     */
    private static byte[] join(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    @Test
    public void sleepRecordsAreFormatted() {
        Band band = new Band().bonded().connect().handshake().listenForEvents();
        byte[] sleep = new byte[20];
        sleep[0] = 1;                                    // one record
        sleep[1] = 7;
        sleep[2] = 30;                                   // woke at 07:30
        sleep[5] = 24;
        sleep[6] = 3;
        sleep[7] = 7;
        sleep[8] = 23;
        sleep[9] = 10;                                   // slept 2024-03-07 23:10
        sleep[10] = 1;
        sleep[11] = 0;
        sleep[12] = 2;
        sleep[13] = 15;                                  // deep sleep 01:00 to 02:15
        // The record stores the wake time first, but the expected text orders the fields as sleep
        // date, sleep start, deep sleep start, deep sleep end and wake time.
        band.send('A', 'S', sleep);
        assertTrue(band.lastEvent(), band.lastEvent().contains("20240307,2310,0100,0215,0730"));
    }

    /**
     * Calls each command and checks the written frame. Notice strings are UTF-16BE, fields are
     * separated by byte 27, and phone numbers keep only their digits, written as byte values.
     */
    @Test
    public void commandsWriteTheirPackets() {
        Band band = new Band().bonded().connect().handshake();
        BleManager manager = band.manager;
        manager.sendTextNotice(128, "Hi", "Yo");
        assertEquals("SN", type(band.written()));
        // The leading 0, 128 is the notice number 128 written big-endian, and each character takes
        // two bytes.
        assertArrayEquals(new byte[]{0, (byte) 128, 0, 'H', 0, 'i', 27, 2, 0, 'Y', 0, 'o'}, payload(band.written()));
        manager.sendCallNotice("+1 555", "Bo");
        // "+1 555" loses its plus sign and space, leaving the digits 1, 5, 5, 5.
        assertArrayEquals(new byte[]{1, 5, 5, 5, 27, 0, 'B', 0, 'o', 27}, payload(band.written()));
        manager.sendMessageNotice("555", "Bo", "Hi");
        assertEquals("SM", type(band.written()));
        assertArrayEquals(new byte[]{5, 5, 5, 27, 0, 'B', 0, 'o', 27, 2, 0, 'H', 0, 'i'}, payload(band.written()));
        // Long titles are cut to twelve characters plus "..", which is 14 characters or 28 bytes,
        // compared from payload offset 2, just after the two-byte notice number.
        manager.sendTextNotice(1, "A long meeting title", "");
        assertArrayEquals("A long meeti..".getBytes(java.nio.charset.StandardCharsets.UTF_16BE),
                Arrays.copyOfRange(payload(band.written()), 2, 30));
        manager.sendCallNotice("+82 10 1234 5678 9012", "Bo");
        // The number holds 16 digits, but only the first 14 reach the frame before the separator.
        assertArrayEquals(new byte[]{8, 2, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 27}, Arrays.copyOf(payload(band.written()), 15));
        manager.sendCallNotice("", "Somebody with a long name");
        // With an empty number the payload opens with the separator at offset 0, so the name is
        // read from offset 1.
        assertEquals("Somebody wit..", new String(payload(band.written()), 1, 28, java.nio.charset.StandardCharsets.UTF_16BE));
        manager.sendTimeSet(7, 30, 0);
        // framing: start, model, two length bytes, type, payload, checksum, end
        assertArrayEquals(new byte[]{2, 87, 15, 10, 69, 84, 7, 30, 0, 56, 3}, band.written());
        manager.requestWakeUp();
        assertEquals("AW", type(band.written()));
        // Bytes 8 to 11 hold the two target values in tenths, big-endian: 1 × 256 + 44 = 300 for
        // 30.0, and 125 for 12.5.
        manager.sendTargetValues(30.0, 12.5, true, false);
        assertEquals("HU", type(band.written()));
        assertArrayEquals(new byte[]{1, 44, 0, 125}, Arrays.copyOfRange(payload(band.written()), 8, 12));
        manager.startMeasurementMode(true, 3);
        assertArrayEquals(new byte[]{0, 3}, payload(band.written()));
        // From here on, only the type code of each command is checked.
        manager.requestHeartSummary(false);
        assertEquals("HS", type(band.written()));
        manager.startMeasurement(false);
        assertEquals("HT", type(band.written()));
        manager.sendRaw(new byte[]{9}, 1);
        assertEquals("SS", type(band.written()));
        manager.sendBandData(null, 0);
        assertEquals("SE", type(band.written()));
        manager.sendInit(true);
        assertEquals("AS", type(band.written()));
    }

    /**
     * Walks the upgrade exchange with a 300-byte image filled with 0x5A. SV announces the upgrade,
     * each A reply from the band triggers the next write, and the event after the final
     * acknowledgement reports completion.
     */
    @Test
    public void firmwareUpgradeFromAFileInBlocks() throws Exception {
        Band band = new Band().bonded().connect().handshake().listenForEvents();
        File file = File.createTempFile("firmware", ".bin");
        byte[] image = new byte[300];
        Arrays.fill(image, (byte) 0x5A);
        Files.write(file.toPath(), image);
        band.manager.sendFirmwareFile(file.getPath());
        assertEquals("SV", type(band.written()));
        band.send('A', '0');
        assertEquals("A1", type(band.written()));
        band.send('A', '1');
        // The image size is sent as decimal text ended by byte 27.
        assertArrayEquals("300\u001b".getBytes(), payload(band.written()));
        band.send('A', '2');
        byte[] first = payload(band.written());
        // Each block payload opens with eight ASCII characters before the image bytes; in the
        // first block they read "00000003".
        assertArrayEquals("00000003".getBytes(), Arrays.copyOf(first, 8));
        assertEquals(0x5A, first[8]);
        // Two acknowledgements advance to the last block.
        band.send('A', '3', (byte) 0);
        band.send('A', '3', (byte) 0);
        byte[] last = payload(band.written());
        // That block carries 44 image bytes at payload offsets 8 to 51, followed by zeros.
        assertEquals(0x5A, last[8 + 43]);
        assertEquals(0, last[8 + 44]);
        band.send('A', '3', (byte) 0);
        assertTrue(band.lastEvent(), band.lastEvent().contains("Upgrade Complete"));
    }

    /**
     * Same start, but the A0 reply carries a version string, so the manager queries the firmware
     * server named by the system property and sends the 200-byte image it serves.
     */
    @Test
    public void firmwareUpgradeFromTheOnlineCheck() throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), new byte[200]);
        try (FirmwareServer server = new FirmwareServer(file.toPath())) {
            // Set before the band is built, so the manager reads the local server's URL.
            System.setProperty("inbody.firmwareCheckUrl", server.checkUrl());
            Band band = new Band().bonded().connect().handshake().listenForEvents();
            band.send('A', '0', "InBand2-A-V1.2.3".getBytes());
            // The "A" in the version string is sent as the device type.
            assertTrue(server.lastRequest(), server.lastRequest().contains("\"Type\":\"A\""));
            assertEquals("A1", type(band.written()));
            band.send('A', '1');
            assertArrayEquals("200\u001b".getBytes(), payload(band.written()));
        } finally {
            // Cleared so that later tests don't reach the closed server.
            System.clearProperty("inbody.firmwareCheckUrl");
        }
    }
}
