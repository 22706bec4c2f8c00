package app.device.response

/**
 * CRC-16/MODBUS (reflected polynomial 0xA001, initial value 0xFFFF). Frame writes it low byte
 * first and PacketDecoder checks it the same way.
 */
class Crc16 {
    fun compute(bytes: ByteArray): Int {
        var crc = 0xFFFF
        for (b in bytes) {
            // Masking keeps a negative byte from setting the register's high bits: byte -1 enters
            // as 0xFF.
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
            }
        }
        return crc
    }
}
