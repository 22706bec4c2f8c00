package support

/**
 * Base of the converters in this package; convertFloat gives a float's integer representation,
 * its IEEE 754 bits.
 */
open class BaseConverter {
    companion object {
        @JvmStatic
        fun convertFloat(value: Float): Int = value.toBits()
    }
}
