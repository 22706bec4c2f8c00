/*
 * Checks RequestBuilder and ResponseParser together over packets built by Frame: each request's
 * bytes are asserted, then a reply is forged with the request's type plus the 0x80 bit and
 * decoded. Other tests cover split and corrupt packets, histories spread over several packets and
 * joined in the parser's history buffer, typed real-time fields and UTF-16 text. Each test method
 * gets its own parser, so partial-packet and history state carries from one decode to the next
 * within a method, and the order of those decodes matters.
 */
package app.device.response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import command.CommandType;

public class ResponseParserTest {
    private final ResponseParser parser = new ResponseParser();

    /**
     * A whole packet of the given type with data as its body, header and CRC included.
     */
    private static byte[] frame(int type, int... data) {
        return new Frame(type, data).getFrame();
    }

    /** The reply to a request: its type with the 0x80 bit, and the given body. */
    private Payload reply(byte[] request, int... body) {
        // The request's type is read from byte 1.
        return parser.decode(frame((request[1] & 0xFF) | 0x80, body));
    }

    @Test
    public void everyRequestIsFramedAndItsReplyDecodes() {
        RequestBuilder builder = new RequestBuilder();
        byte[] status = builder.buildStatusRequest();
        // The marker 0xDA, type 13 and two zero bytes, then the two CRC bytes, for 6 bytes in all.
        assertArrayEquals(new byte[]{(byte) 0xDA, 13, 0, 0}, Arrays.copyOf(status, 4));
        assertEquals(6, status.length);
        int[] health = new int[29];
        health[1] = 0x10; health[2] = 0x27;          // 10000 steps, low byte first
        health[19] = 72;                             // heart rate
        Map<String, ?> detail = reply(status, health).getData();
        // A 29-byte body, all zero but the steps and heart rate, decodes as HealthDetail in reply
        // to the status request.
        assertEquals(CommandType.HealthDetail, reply(status, health).getType());
        assertEquals(10000, detail.get("total_steps"));
        assertEquals(72, detail.get("current_heart_rate"));

        byte[] sync = builder.buildSyncRequest();
        assertEquals(8, sync[1]);
        assertEquals(8, sync[2]);
        // The year goes out as a single byte, so the expectation masks the clock's current year
        // the same way.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) & 0xFF, sync[4] & 0xFF);
        assertEquals(CommandType.SetTime, reply(sync, 0).getType());

        byte[] time = builder.buildTimeRequest(1, 2, 3, 4, 5, 6);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, Arrays.copyOfRange(time, 4, 10));
        // The reply to the time request decodes as SetHeartRate.
        assertEquals(CommandType.SetHeartRate, reply(time, 0).getType());

        byte[] flags = builder.buildFlagsRequest(false, true, true, false, false, false, true, false);
        // The body carries six of the eight flags; the second call checks header byte 2 when the
        // last two flags are both true.
        assertArrayEquals(new byte[]{0, 1, 1, 0, 0, 0}, Arrays.copyOfRange(flags, 4, flags.length - 2));
        assertEquals(7, builder.buildFlagsRequest(false, false, false, false, false, false, true, true)[2]);
        assertEquals(CommandType.SetRealTimeOpen, reply(flags, 0).getType());

        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MARCH, 7);
        byte[] date = builder.buildDateRequest(day);
        // 2024-03-07 goes out as 24, 3, 7: a two-digit year, a month counted from 1 and the day.
        assertArrayEquals(new byte[]{24, 3, 7}, Arrays.copyOfRange(date, 4, 7));
        // Four samples, 60, 70, 255 and 80, follow the date and count; the asserts expect 255 to
        // read as 0 and the fourth sample at hour 18.
        Payload history = reply(date, 0, 5, 24, 3, 7, 4, 0, 60, 70, 255, 80);
        assertEquals(CommandType.HeartRateHistory, history.getType());
        List<?> rates = (List<?>) history.getData().get("heart_rate_list");
        assertEquals(4, rates.size());
        assertEquals(0, ((Map<?, ?>) rates.get(2)).get("heart_rate"));
        assertEquals(18, ((Map<?, ?>) rates.get(3)).get("hour"));
        assertEquals(2024, history.getData().get("year"));
    }

    @Test
    public void framingFaults() {
        byte[] whole = frame(0x88, 0);
        // a reply split into chunks is joined; the first chunk alone fails its CRC
        assertEquals(CommandType.CrcFailure, parser.decode(Arrays.copyOf(whole, 3)).getType());
        // The rest of the packet, without a marker, is appended to the three buffered bytes and
        // the whole decodes.
        assertEquals(CommandType.SetTime, parser.decode(Arrays.copyOfRange(whole, 3, whole.length)).getType());
        // a bad CRC
        byte[] bad = whole.clone();
        // Flips the low bit of the CRC's high byte, which Frame writes last.
        bad[bad.length - 1] ^= 1;
        assertEquals(CommandType.CrcFailure, parser.decode(bad).getType());
        // a new marker chunk drops a leftover partial packet
        parser.decode(Arrays.copyOf(whole, 2));
        assertEquals(CommandType.SetTime, parser.decode(whole).getType());
        // an unknown type
        assertEquals(CommandType.Failure, parser.decode(frame(0x99, 0)).getType());
        // a length beyond the packet
        byte[] shortBody = frame(0x88, 0);
        // Byte 2 now claims 9 body bytes where the packet has one; the parser still reports
        // CrcFailure.
        shortBody[2] = 9;
        assertEquals(CommandType.CrcFailure, parser.decode(refix(shortBody)).getType());
    }

    /** Recomputes the CRC after a header edit, so only the edited field is wrong. */
    private static byte[] refix(byte[] packet) {
        // CRC over all but the last two bytes, stored low byte first as Frame writes it.
        int crc = new Crc16().compute(Arrays.copyOf(packet, packet.length - 2));
        packet[packet.length - 2] = (byte) crc;
        packet[packet.length - 1] = (byte) (crc >> 8);
        return packet;
    }

    @Test
    public void multiPacketHistoriesJoinThroughTheHistoryBuffer() {
        // blood pressure: 6 data bytes announced, sent as 2 + 2 + 2; three samples a day apart by 8 h
        Payload first = parser.decode(frame(0xE4, 0, 30, 24, 3, 7, 6, 0, 120, 80));
        // Each packet repeats the head and adds two data bytes; has_next stays true until the six
        // announced bytes are held.
        assertEquals(true, first.getData().get("has_next"));
        parser.decode(frame(0xE4, 0, 30, 24, 3, 7, 6, 0, 125, 82));
        Payload third = parser.decode(frame(0xE4, 0, 30, 24, 3, 7, 6, 0, 130, 85));
        assertEquals(CommandType.BloodPressureHistory, third.getType());
        List<?> list = (List<?>) third.getData().get("blood_pressure_list");
        assertEquals(3, list.size());
        assertEquals(120, ((Map<?, ?>) list.get(0)).get("ss"));
        assertEquals(130, ((Map<?, ?>) list.get(2)).get("ss"));
        assertEquals(8, ((Map<?, ?>) list.get(1)).get("hour"));
        // The buffer is emptied once a history completes, so the next history starts clean.
        assertEquals(0, parser.getHistoryBuffer().length);

        // temperature: 2 + 2 + 2 bytes, readings of 0x016D = 365 on
        parser.decode(frame(0xE6, 0, 30, 24, 3, 7, 6, 0, 0x6D, 0x01));
        parser.decode(frame(0xE6, 0, 30, 24, 3, 7, 6, 0, 0x6E, 0x01));
        Payload temp = parser.decode(frame(0xE6, 0, 30, 24, 3, 7, 6, 0, 0x6F, 0x01));
        List<?> temps = (List<?>) temp.getData().get("temp_list");
        assertEquals(365, ((Map<?, ?>) temps.get(0)).get("temp"));
        // The third reading, 0x6F then 0x01, is 0x016F = 367.
        assertEquals(367, ((Map<?, ?>) temps.get(2)).get("temp"));

        // sport: 46 bytes in two parts
        int[] sport = new int[46];
        // The date, bytes 8 and 9, and at byte 42 a count of 2 for the heart rates at 44 and 45;
        // the asserts expect 100 steps and heart rates 90 and 95.
        sport[0] = 24; sport[1] = 3; sport[2] = 7; sport[8] = 5; sport[9] = 100;
        sport[42] = 2; sport[44] = 90; sport[45] = 95;
        // The seven-byte head announces 46 data bytes; 20 come in the first packet and 26 in the
        // second, which completes the record.
        int[] head = {0, 1, 9, 46, 0, 0, 0};
        Payload part = parser.decode(frame(0xEB, concat(head, Arrays.copyOf(sport, 20))));
        assertEquals(true, part.getData().get("has_next"));
        Payload done = parser.decode(frame(0xEB, concat(head, Arrays.copyOfRange(sport, 20, 46))));
        assertEquals(false, done.getData().get("has_next"));
        assertEquals(100, done.getData().get("steps"));
        assertEquals(Arrays.asList(90, 95), done.getData().get("heart_rate_list"));
    }

    private static int[] concat(int[] a, int[] b) {
        int[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    public void realTimeDataWalksItsTypedFields() {
        // steps (2), heart rate (3), blood pressure (4), temperature (6)
        Payload payload = parser.decode(frame(0x11, 2, 0x10, 0x27, 0, 0, 50, 0, 80, 0, 3, 72, 4, 120, 80, 6, 0x6D, 0x01));
        // Each field is a type byte followed by that type's own width: 8 bytes for steps, 1 for
        // heart rate, 2 for blood pressure and 2 for temperature; with no type 5, blood_oxygen is
        // absent.
        Map<String, ?> data = payload.getData();
        assertEquals(CommandType.RealTimeData, payload.getType());
        assertEquals(10000, data.get("steps"));
        assertEquals(72, data.get("heart_rate"));
        assertEquals(120, data.get("blood_pressure_ss"));
        assertEquals(365, data.get("temp"));
        assertEquals(null, data.get("blood_oxygen"));
        // the g-sensor takes the whole body as signed x, y, z triples
        Map<String, ?> g = parser.decode(frame(0x11, 1, 0xFF, 0xFF, 2, 0, 0, 0x80)).getData();
        // Signed two-byte values, low byte first: FF FF is -1, 02 00 is 2 and 00 80 is -32768.
        assertEquals(Arrays.asList(Map.of("x", -1, "y", 2, "z", -32768)), g.get("gsensor_list"));
    }

    @Test
    public void contactsAndEventRemindersReadTheirText() {
        // Two head bytes, a name length of 4, the 4 name bytes and a 16-byte phone field; the 7
        // digits leave zero padding, which the assertion strips.
        int[] contacts = new int[2 + 1 + 4 + 16];
        contacts[1] = 1;
        contacts[2] = 4;
        contacts[3] = 'A'; contacts[5] = 'B';            // "AB" in UTF-16LE after the FF FE mark
        byte[] phone = "5551234".getBytes();
        for (int i = 0; i < phone.length; i++) contacts[7 + i] = phone[i];
        Payload payload = parser.decode(frame(0xB8, contacts));
        assertEquals(CommandType.GetContact, payload.getType());
        Map<?, ?> contact = (Map<?, ?>) ((List<?>) payload.getData().get("contacts")).get(0);
        assertEquals("AB", contact.get("name"));
        assertEquals("5551234", ((String) contact.get("phone")).replace("\0", ""));

        // The date 24-12-25 at 8:30, then a week byte whose bits, lowest first, become week_list:
        // 0b0000011 gives 1, 1 and five zeros; the content "Hi" is UTF-16LE.
        int[] reminder = {0, 1, 0, 24, 12, 25, 8, 30, 4, 1, 2, 0b0000011, 0, 'H', 0, 'i', 0};
        Payload events = parser.decode(frame(0xBB, reminder));
        Map<?, ?> event = (Map<?, ?>) ((List<?>) events.getData().get("event_reminders")).get(0);
        assertEquals(CommandType.GetEventReminder, events.getType());
        assertEquals("Hi", event.get("content"));
        assertEquals(2024, event.get("year"));
        assertEquals(Arrays.asList(1, 1, 0, 0, 0, 0, 0), event.get("week_list"));
    }
}
