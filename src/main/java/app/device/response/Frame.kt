/*
 * Assembles an outgoing packet from marker byte 218, the type byte, a two-byte little-endian data
 * length and one byte per data value, then appends the two-byte checksum that Crc16 computes over
 * all of those.
 */
package app.device.response

// Builds a framed packet: header, type, length, data and checksum
class Frame(type: Int, data: IntArray) {
    private var header = 218
    val frame: ByteArray

    init {
        val dataLength = data.size
        val payload = ByteArray(dataLength + 4)
        val converter = ByteCodec.CONVERTER
        payload[0] = converter.toByte(header)
        payload[1] = converter.toByte(type)
        payload[2] = converter.toByte(dataLength and 0xFF)
        payload[3] = converter.toByte(dataLength shr 8 and 0xFF)

        for (i in 0 until dataLength) {
            // Only each value's low 8 bits are kept.
            payload[i + 4] = converter.toByte(data[i])
        }

        val checksum = Crc16().compute(payload)
        frame = converter.concatBytes(payload, converter.intToBytes(checksum))
    }
}
