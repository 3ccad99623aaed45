package bg.childcare.billing.cloud

import org.json.JSONObject

/**
 * Holds the device's entitlement: a lease signed by a pinned key, bound to the device session and
 * the challenge, valid for `validForMillis` from the moment the challenge was requested.
 */
class LeaseVerifier(trustedKeys: Map<String, String>, private val clock: MonotonicClock) {
    private val verifier = PinnedJwtVerifier(trustedKeys, clock, "childcare-device-lease-v1", 86_400_000L)
    private var started = 0L
    private var expiresAt: Long? = null

    @Synchronized
    fun accept(response: JSONObject, device: DeviceSession, challengeId: String, started: Long) {
        val lease = verifier.accept(
            response.optString("lease"), device, challengeId, started, response.strictLong("validForMillis"),
        )
        this.started = started
        expiresAt = lease.expiresAt
    }

    /** Only inside the accepted window; a clock reading before its start counts as outside. */
    @Synchronized
    fun hasEntitlement(): Boolean {
        val end = expiresAt ?: return false
        val now = clock.millis()
        return now in started until end
    }

    @Synchronized
    fun clear() {
        expiresAt = null
    }
}
