package bg.childcare.device

object AccessGrantPolicy {
    /** A null expiry is a grant with no time limit. */
    data class Grant(val expiresAtMillis: Long?)

    /** The grant runs for the given minutes from now, in elapsedRealtime; null minutes give no limit. */
    fun grant(minutes: Int?, nowElapsedMillis: Long): Grant =
        Grant(minutes?.let { nowElapsedMillis + it * 60_000L })
}
