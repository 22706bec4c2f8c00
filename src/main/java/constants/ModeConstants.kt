/*
 * Exposes the integer mode values 1, 2 and 3 from a companion object, each returned unchanged by
 * passThrough.
 */
package constants

class ModeConstants {
    companion object Modes {
        val firstValue = passThrough(1)
        val secondValue = passThrough(2)

        private val thirdValue = passThrough(3)

        @JvmStatic
        fun passThrough(value: Int): Int {
            return value
        }
    }
}
