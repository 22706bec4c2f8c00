/*
 * Keeps retry and capacity counters in a single shared object. hasCapacity is true only when
 * (limit - used) * remaining is smaller than the buffer size, and recordFailure lowers remaining
 * on each of its first three calls.
 */
package app.device.response

object RequestLimiter {
    private var pendingCount = 0
    private var remaining = 0
    private var used = 0
    private var retries = 0

    private var buffer = ByteArray(0)
    private var limit = 2000

    fun hasCapacity(): Boolean {
        return (limit - used) * remaining < buffer.size
    }

    fun recordFailure() {
        if (retries < 3) {
            retries++
            remaining -= 1
            refresh()
        }
    }

    // Rechecks capacity while the pending count is non-zero
    fun refresh() {
        if (pendingCount != 0) {
            hasCapacity()
        }
    }

    fun setLimit(value: Int) {
        limit = value
    }
}
