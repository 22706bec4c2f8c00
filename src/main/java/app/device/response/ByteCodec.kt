/*
 * Converts between integers and little-endian byte sequences and joins byte arrays; Frame and
 * PacketDecoder do all their length, checksum and marker conversions through the shared CONVERTER.
 */
package app.device.response

object ByteCodec {
    val CONVERTER = Converter()

    private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()

    class Converter {

        fun listToInt(bytes: List<Byte>): Int {
            return bytesToInt(bytes.toByteArray())
        }

        // Convert bytes to an integer value
        fun bytesToInt(bytes: ByteArray): Int {
            var result = 0x0
            for ((index, byte) in bytes.withIndex()) {
                // The first byte is least significant, so [0x34, 0x12] gives 0x1234.
                result += (byte.toInt() and 255) shl index * 8
            }
            return result
        }

        fun listToSignedInt(bytes: List<Byte>): Int {
            val base = listToInt(bytes)
            var negative = 0

            for ((index, byte) in bytes.withIndex()) {
                negative += (byte.toInt() and if (index == bytes.size - 1) 127 else 255) shl index * 8
            }

            // Reads a little-endian two's-complement value. For [0xFF, 0xFF], negative is 32767
            // because the top sign bit is masked off, and its inv is -32768. Restoring the sign
            // bit from base adds 32768, so the result is -(0 + 1) = -1.
            return -(negative.inv() + (128 shl (bytes.size - 1) * 8 and base) + 1)
        }

        fun intToBytes(value: Int, byteCount: Int = 2): ByteArray {
            val buffer = ByteArray(byteCount)
            for (i in 0 until byteCount) {
                // Writes the lowest byteCount bytes, least significant first, so 0x1234 gives
                // [0x34, 0x12] and any higher bits are dropped.
                buffer[i] = (value shr (i * 8) and 255).toByte()
            }
            return buffer
        }

        fun concatBytes(data1: ByteArray, data2: ByteArray): ByteArray {
            val buffer = ByteArray(data1.size + data2.size)
            System.arraycopy(data1, 0, buffer, 0, data1.size)
            System.arraycopy(data2, 0, buffer, data1.size, data2.size)
            return buffer
        }

        fun toByte(value: Int): Byte {
            return value.toByte()
        }
    }
}
