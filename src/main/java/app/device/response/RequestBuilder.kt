/*
 * Builds outgoing request packets by turning calendar values, times and flags into small integer
 * lists and wrapping each list in a Frame with a fixed type code per request.
 */
package app.device.response

import java.util.Calendar

class RequestBuilder {
    fun toDateFields(date: Calendar): IntArray {
        // The year is sent relative to 2000, so 2024 becomes 24, and Calendar's 0-based month is
        // shifted to 1..12.
        val year = (date.get(Calendar.YEAR)) - 2000
        val month = date.get(Calendar.MONTH) + 1
        val day = date.get(Calendar.DAY_OF_MONTH)
        return intArrayOf(year, month, day)
    }

    // Build the encoded request payload frame
    fun buildStatusRequest(): ByteArray {
        val data = intArrayOf()
        // With no data values, the frame is just the 4 header bytes plus 2 checksum bytes.
        return Frame(13, data).frame
    }

    fun buildDateRequest(date: Calendar): ByteArray {
        val data = toDateFields(date)
        return Frame(99, data).frame
    }

    fun buildTimeRequest(hour: Int, minute: Int, second: Int, year: Int, month: Int, day: Int): ByteArray {
        val data = intArrayOf(hour, minute, second, year, month, day)
        return Frame(49, data).frame
    }

    fun buildFlagsRequest(flagMode: Boolean,
                          flagAuto: Boolean,
                          storageWrite: Boolean,
                          flagStatus: Boolean,
                          flagLive: Boolean,
                          flagCamera: Boolean,
                          storageRead: Boolean,
                          flagValidated: Boolean): ByteArray {
        var flags = booleanArrayOf(flagMode, flagAuto, storageWrite, flagStatus, flagLive, flagCamera)
        // storageRead becomes the seventh value only when flagValidated is true, so the data holds
        // 6 or 7 bytes, each 1 or 0.
        if (flagValidated) {
            flags = flags.plus(storageRead)
        }
        val data = flags.map { if (it) 1 else 0 }.toIntArray()
        return Frame(112, data).frame
    }

    // Encode the current local date, time and zone offset in hours
    fun buildSyncRequest(): ByteArray {
        val timeNow = Calendar.getInstance()
        val year = timeNow.get(Calendar.YEAR)
        // Frame keeps only the low byte of each value, so the full year supplies its low byte and
        // yearHigh its high byte: 2024 (0x07E8) sends 0xE8, then 0x07.
        val yearHigh = year shr 8
        val month = timeNow.get(Calendar.MONTH) + 1
        val day = timeNow.get(Calendar.DAY_OF_MONTH)
        val hour = timeNow.get(Calendar.HOUR_OF_DAY)
        val minute = timeNow.get(Calendar.MINUTE)
        val second = timeNow.get(Calendar.SECOND)
        // ZONE_OFFSET is in milliseconds and becomes whole hours truncated toward zero, so
        // UTC+5:30 (19800000 ms) gives 5.
        val offset = (timeNow.get(Calendar.ZONE_OFFSET)) / 1000 / 3600
        val data = intArrayOf(year, yearHigh, month, day, hour, minute, second, offset)
        return Frame(8, data).frame
    }
}
