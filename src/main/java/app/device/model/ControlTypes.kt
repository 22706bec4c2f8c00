package app.device.model

// The byte values of these types and the map keys of ClockItem and EventReminder were chosen
// here, in line with the keys ResponseParser writes; the watch's own values are not known.
// fromByte throws IllegalArgumentException for a byte that names no constant, so a decoder
// (such as the real-time data loop, which advances only on a known type) never spins on it.

private fun <T> find(values: Array<T>, code: Byte, codeOf: (T) -> Byte): T =
    values.firstOrNull { codeOf(it) == code } ?: throw IllegalArgumentException("unknown type $code")

enum class PhoneControlType(val code: Byte) {
    Incoming(0), Exit(1);

    companion object {
        /**
         * A byte that matches no constant throws IllegalArgumentException instead of giving null,
         * so callers must catch it or skip the field.
         */
        fun fromByte(code: Byte) = find(values(), code) { it.code }
    }
}

enum class MusicControlType(val code: Byte) {
    Play(0), Pause(1), Previous(2), Next(3), VolumeUp(4), VolumeDown(5);

    companion object {
        fun fromByte(code: Byte) = find(values(), code) { it.code }
    }
}

enum class CameraControlType(val code: Byte) {
    Open(0), TakePhoto(1), Exit(2);

    companion object {
        fun fromByte(code: Byte) = find(values(), code) { it.code }
    }
}

/**
 * Codes start at 1. A zero byte names no type, and fromByte throws on it.
 */
enum class RealTimeDataType(val code: Byte) {
    Gsensor(1), Steps(2), HeartRate(3), BloodPressure(4), BloodOxygen(5), Temp(6), BloodSugar(7);

    companion object {
        fun fromByte(code: Byte) = find(values(), code) { it.code }
    }
}

class ClockItem(
    val hour: Byte,
    val minute: Byte,
    val everyDay: Boolean,
    val weekList: IntArray,
    val type: Byte
) {
    /**
     * Bytes are widened to Int so map values compare equal to the Ints a reader expects. A boxed
     * Byte 3 does not equal an Int 3.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "hour" to hour.toInt(),
        "minute" to minute.toInt(),
        "every_day" to everyDay,
        "week_list" to weekList.toList(),
        "type" to type.toInt()
    )
}

class EventReminder {
    var year = 0
    var month = 0
    var day = 0
    var hour = 0
    var minute = 0
    var remindType = 0
    var remindMode = 0
    /**
     * Seven entries, as the parser tests expect of week_list. toMap turns the array into a List so
     * it compares by content.
     */
    var weekList = IntArray(7)
    var content = ""

    fun toMap(): Map<String, Any> = mapOf(
        "year" to year,
        "month" to month,
        "day" to day,
        "hour" to hour,
        "minute" to minute,
        "remind_type" to remindType,
        "remind_mode" to remindMode,
        "week_list" to weekList.toList(),
        "content" to content
    )
}
