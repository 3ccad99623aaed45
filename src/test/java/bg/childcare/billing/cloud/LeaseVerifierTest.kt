/*
 * Checks LeaseVerifier against leases built by TestEntitlement, with a clock that the tests move
 * by setting the now field.
 */
package bg.childcare.billing.cloud

import com.google.crypto.tink.subtle.Ed25519Sign
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LeaseVerifierTest {
    private var now = 10_000L
    private val leases = LeaseVerifier(
        TestEntitlement.config.trustedKeys,
        object : MonotonicClock { override fun elapsedRealtimeMillis(): Long = now },
    )
    private val device = DeviceSession("d".repeat(43), "a".repeat(64), "b".repeat(64), 3)
    private val challenge = UUID.randomUUID().toString().replace("-", "")

    private fun refusal(lease: JSONObject, started: Long = now) =
        assertThrows(CloudFailure::class.java) { leases.accept(lease, device, challenge, started) }.code

    @Test fun entitlementLastsOnlyForTheLeaseWindow() {
        // Worked window: started is 9_000 and the lease is valid for 60_000, so the entitlement
        // holds while now is below 69_000; 68_999 passes and 69_000 fails. A clock before the
        // start, such as 8_000, also fails.
        leases.accept(TestEntitlement.lease(device, challenge, 60_000), device, challenge, now - 1_000)
        assertTrue(leases.hasEntitlement())
        now += 58_999
        assertTrue(leases.hasEntitlement())
        now += 1
        assertFalse(leases.hasEntitlement())
        now = 8_000
        assertFalse(leases.hasEntitlement())
        now = 10_000
        leases.clear()
        assertFalse(leases.hasEntitlement())
    }

    @Test fun refusesLeasesNotPinnedNotBoundOrReplayed() {
        assertEquals("INVALID_SIGNATURE", refusal(TestEntitlement.lease(device, challenge, signing = Ed25519Sign.KeyPair.newKeyPair().privateKey)))
        assertEquals("UNKNOWN_SIGNING_KEY", refusal(TestEntitlement.lease(device, challenge, kid = "device-v2")))
        assertEquals("LEASE_BINDING_MISMATCH", refusal(TestEntitlement.lease(device, UUID.randomUUID().toString().replace("-", ""))))
        // The token lives 60 s while the lease claims a day, and that mismatch is refused.
        assertEquals("INVALID_DEVICE_LEASE", refusal(TestEntitlement.lease(device, challenge, ttlSeconds = 60)))
        // A lease started 60_000 ago with a 60_000 window ends exactly now and is refused.
        assertEquals("LEASE_EXPIRED_OR_DELAYED", refusal(TestEntitlement.lease(device, challenge, 60_000), now - 60_000))
        // None of the refused leases left an entitlement behind.
        assertFalse(leases.hasEntitlement())
        leases.accept(TestEntitlement.lease(device, challenge), device, challenge, now)
        // The same challenge cannot be accepted twice, and the refusal keeps the entitlement
        // already held.
        assertEquals("LEASE_REPLAY_OR_INVALID", refusal(TestEntitlement.lease(device, challenge)))
        assertTrue(leases.hasEntitlement())
    }
}
