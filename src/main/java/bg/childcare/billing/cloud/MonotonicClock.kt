package bg.childcare.billing.cloud

import java.io.File

interface MonotonicClock {
    /** Milliseconds since boot, counting deep sleep. */
    fun elapsedRealtimeMillis(): Long

    /** The clock that session and lease windows are timed by. */
    fun millis(): Long = elapsedRealtimeMillis()

    fun wallMillis(): Long = System.currentTimeMillis()

    /** The kernel's id of the current boot, or null where it can't be read. */
    fun bootId(): String? =
        runCatching { File("/proc/sys/kernel/random/boot_id").readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
}
