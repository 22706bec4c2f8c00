/*
 * Reassembles incoming packets from received chunks, verifies their trailing two-byte checksum and
 * passes each verified body to the subclass method chosen by its type byte. decode is the entry
 * point: it buffers chunks and restarts whenever a chunk begins with the marker byte. Only when
 * the last two buffered bytes equal the checksum of everything before them does decodeBody check
 * the length field, slice out the body and dispatch. Subclasses supply one handler per type plus
 * onChecksumError and onUnknownType, and whichever of these runs produces the T that decode
 * returns.
 */
package app.device.response

abstract class PacketDecoder<T> {
    // Start marker and the body of the last decoded packet
    private var marker: Int = 218
    private var body = ByteArray(0)

    var historyBuffer: ByteArray = byteArrayOf()

    // Dispatch the packet body to the handler for its type byte
    private fun decodeBody(packet: ByteArray): T {
        // Fewer than 4 bytes cannot hold the marker, type and length, so this check and the length
        // check below also report through onChecksumError.
        if (packet.size < 4) {
            return onChecksumError()
        }
        // Bytes 2 and 3 hold the body length, low byte first, so [0x05, 0x00] means 5.
        val length = ByteCodec.CONVERTER.listToInt(packet.slice(2..3))
        // The declared body must fit after the 4 header bytes: a 9-byte packet passes with length
        // 3 (7 ≤ 9) and fails with length 6 (10 > 9).
        if (length + 4 > packet.size) {
            return onChecksumError()
        }
        // The body is bytes 4 through length + 3, which leaves out the trailing checksum when the
        // length matches; length 0 gives the empty range 4..3 and an empty body.
        body = packet.slice(4..length + 3).toByteArray()

        // Byte 1 selects the handler: 0x04 and 0x84 share decodeType04, 0x05 and 0x85 share
        // decodeType05, and any other byte goes to onUnknownType.
        return when (packet[1]) {
            0x81.toByte() -> decodeType81(body)
            0x82.toByte() -> decodeType82(body)
            0x03.toByte() -> decodeType03(body)
            0x83.toByte() -> decodeType83(body)
            0x04.toByte() -> decodeType04(body)
            0x84.toByte() -> decodeType04(body)
            0x05.toByte() -> decodeType05(body)
            0x85.toByte() -> decodeType05(body)
            0x86.toByte() -> decodeType86(body)
            0x87.toByte() -> decodeType87(body)
            0x88.toByte() -> decodeType88(body)
            0x89.toByte() -> decodeType89(body)
            0x8A.toByte() -> decodeType8A(body)
            0x8D.toByte() -> decodeType8D(body)
            0x8E.toByte() -> decodeType8E(body)
            0x90.toByte() -> decodeType90(body)
            0xB1.toByte() -> decodeTypeB1(body)
            0xB2.toByte() -> decodeTypeB2(body)
            0xB3.toByte() -> decodeTypeB3(body)
            0xB4.toByte() -> decodeTypeB4(body)
            0xB5.toByte() -> decodeTypeB5(body)
            0xB6.toByte() -> decodeTypeB6(body)
            0xB7.toByte() -> decodeTypeB7(body)
            0xB8.toByte() -> decodeTypeB8(body)
            0xB9.toByte() -> decodeTypeB9(body)
            0x3A.toByte() -> decodeType3A(body)
            0xBB.toByte() -> decodeTypeBB(body)
            0xBC.toByte() -> decodeTypeBC(body)
            0xE1.toByte() -> decodeTypeE1(body)
            0xE2.toByte() -> decodeTypeE2(body)
            0xE3.toByte() -> decodeTypeE3(body)
            0xE4.toByte() -> decodeTypeE4(body)
            0xE5.toByte() -> decodeTypeE5(body)
            0xE6.toByte() -> decodeTypeE6(body)
            0xE7.toByte() -> decodeTypeE7(body)
            0xE8.toByte() -> decodeTypeE8(body)
            0xF2.toByte() -> decodeTypeF2(body)
            0xE9.toByte() -> decodeTypeE9(body)
            0xEA.toByte() -> decodeTypeEA(body)
            0xEB.toByte() -> decodeTypeEB(body)
            0xEC.toByte() -> decodeTypeEC(body)
            0xED.toByte() -> decodeTypeED(body)
            0xEE.toByte() -> decodeTypeEE(body)
            0xF0.toByte() -> decodeTypeF0(body)
            0x71.toByte() -> decodeType71(body)
            0x11.toByte() -> decodeType11(body)
            0x7F.toByte() -> decodeType7F(body)
            else -> onUnknownType()
        }
    }

    // Handle decoded packet body data
    abstract fun decodeType81(packet: ByteArray): T
    abstract fun decodeType82(packet: ByteArray): T
    abstract fun decodeType03(packet: ByteArray): T
    abstract fun decodeType83(packet: ByteArray): T
    abstract fun decodeType04(packet: ByteArray): T
    abstract fun decodeType05(packet: ByteArray): T
    abstract fun decodeType86(packet: ByteArray): T
    abstract fun decodeType87(packet: ByteArray): T
    abstract fun decodeType88(packet: ByteArray): T
    abstract fun decodeType89(packet: ByteArray): T
    abstract fun decodeType8A(packet: ByteArray): T
    abstract fun decodeType8D(packet: ByteArray): T
    abstract fun decodeType8E(packet: ByteArray): T
    abstract fun decodeType90(packet: ByteArray): T
    abstract fun decodeTypeB1(packet: ByteArray): T
    abstract fun decodeTypeB2(packet: ByteArray): T
    abstract fun decodeTypeB3(packet: ByteArray): T
    abstract fun decodeTypeB4(packet: ByteArray): T
    abstract fun decodeTypeB5(packet: ByteArray): T
    abstract fun decodeTypeB6(packet: ByteArray): T
    abstract fun decodeTypeB7(packet: ByteArray): T
    abstract fun decodeTypeB8(packet: ByteArray): T
    abstract fun decodeTypeB9(packet: ByteArray): T
    abstract fun decodeType3A(packet: ByteArray): T
    abstract fun decodeTypeBB(packet: ByteArray): T
    abstract fun decodeTypeBC(packet: ByteArray): T
    abstract fun decodeTypeE1(packet: ByteArray): T
    abstract fun decodeTypeE2(packet: ByteArray): T
    abstract fun decodeTypeE3(packet: ByteArray): T
    abstract fun decodeTypeE4(packet: ByteArray): T
    abstract fun decodeTypeE5(packet: ByteArray): T
    abstract fun decodeTypeE6(packet: ByteArray): T
    abstract fun decodeTypeE7(packet: ByteArray): T
    abstract fun decodeTypeE8(packet: ByteArray): T
    abstract fun decodeTypeF2(packet: ByteArray): T
    abstract fun decodeTypeE9(packet: ByteArray): T
    abstract fun decodeTypeEA(packet: ByteArray): T
    abstract fun decodeTypeEB(packet: ByteArray): T
    abstract fun decodeTypeEC(packet: ByteArray): T
    abstract fun decodeTypeED(packet: ByteArray): T
    abstract fun decodeTypeEE(packet: ByteArray): T
    abstract fun decodeTypeF0(packet: ByteArray): T
    abstract fun decodeType71(packet: ByteArray): T
    abstract fun decodeType11(packet: ByteArray): T
    abstract fun decodeType7F(packet: ByteArray): T

    // Handle failures while processing packet data
    abstract fun onChecksumError(): T
    abstract fun onUnknownType(): T

    /**
     * Holds the bytes gathered across decode calls for the packet being received; because it
     * belongs to the instance, chunks from two streams must not share one decoder.
     */
    private var buffer = ByteArray(0)

    // Append the received chunk and decode the buffered packet once its checksum matches
    fun decode(data: ByteArray): T {

        // A chunk starting with the marker begins a new packet
        if (data.isNotEmpty() && data[0] == ByteCodec.CONVERTER.toByte(marker)) {
            // The comparison is against toByte(218), the signed byte 0xDA, and any earlier partial
            // or finished packet is discarded here.
            buffer = ByteArray(0)
        }

        // A chunk without the marker is treated as a continuation and appended.
        buffer = ByteCodec.CONVERTER.concatBytes(buffer, data)
        if (buffer.size < 2) {
            // With fewer than two bytes there is no checksum to compare, so the call reports
            // onChecksumError and keeps the buffer for more data.
            return onChecksumError()
        }
        // The checksum covers every buffered byte except the last two.
        val verifiedBytes = buffer.slice(0..buffer.size - 3).toByteArray()
        val checksum = Crc16().compute(verifiedBytes)

        // The last two bytes must equal the checksum, low byte first. A packet split over two
        // chunks fails here on the first call and returns onChecksumError with the buffer kept,
        // then passes once the second chunk is appended. The buffer is not cleared after a match.
        return if (ByteCodec.CONVERTER.intToBytes(checksum) contentEquals buffer.slice(buffer.size - 2..buffer.size - 1).toByteArray()) {
            decodeBody(buffer)
        } else {
            onChecksumError()
        }
    }
}
