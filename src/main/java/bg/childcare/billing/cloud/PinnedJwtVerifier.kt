/*
 * Verifies Ed25519-signed lease JWTs against pinned public keys and binds each one to a
 * DeviceSession, a lease id and a local time window. accept checks, in order, the shape of the
 * token and id and the replay set, the local timing, the header and key lookup, the signature, the
 * claim binding and then the iat/exp values. The id is recorded only after every check passes, so
 * a rejected token leaves the replay state unchanged.
 */
package bg.childcare.billing.cloud

import com.google.crypto.tink.subtle.Ed25519Verify
import java.util.Base64
import kotlin.math.floor
import org.json.JSONObject

class PinnedJwtVerifier(
    keys: Map<String, String>, private val clock: MonotonicClock,
    private val issuer: String,
    private val maxMillis: Long
) {
    /**
     * Copied once, so later changes to the caller's map do not change which kid values are
     * accepted.
     */
    private val pinned = keys.toMap()
    private val consumed = hashSetOf<String>()
    private var latestIssued = Double.NEGATIVE_INFINITY

    /**
     * Serializes calls on one instance, so reading and updating consumed and latestIssued happen
     * as one step.
     */
    @Synchronized
    fun accept(
        token: String, session: DeviceSession, id: String,
        started: Long, duration: Long
    ): VerifiedJwt {
        return try {
            if (!(token.length in 64..16_384 && id.matches(Regex("[0-9a-f]{32}"))
                && id !in consumed)) throw CloudFailure("LEASE_REPLAY_OR_INVALID")
            val now = clock.millis()
             // Local window check: with started=1000 and duration=500, now=1499 passes and
             // now=1500 fails; the last condition keeps started+duration from overflowing in the
             // result.
             if (duration !in 1..maxMillis || started < 0 || now < started ||
                 now - started >= duration || started > Long.MAX_VALUE - duration)
                 throw CloudFailure("LEASE_EXPIRED_OR_DELAYED")
            val parts = token.split('.')
            if (!(parts.size == 3 && parts.all { it.matches(Regex("[A-Za-z0-9_-]+")) })) throw CloudFailure("INVALID_SIGNATURE")
            val decoder = Base64.getUrlDecoder()
            val header = JSONObject(String(decoder.decode(parts[0]), Charsets.UTF_8))
            if (!(header.getString("alg") == "EdDSA" && header.getString("typ") == "JWT" &&
                header.keys().asSequence().toSet() == setOf("alg", "typ", "kid"))) throw CloudFailure("INVALID_SIGNATURE")
            val publicKey = pinned[header.getString("kid")] ?: throw CloudFailure("UNKNOWN_SIGNING_KEY")
            val key = Base64.getDecoder().decode(publicKey); val signature = decoder.decode(parts[2])
            if (!(key.size == 32 && signature.size == 64)) throw CloudFailure("INVALID_SIGNATURE")
            // Tink throws on a bad signature, and the generic catch below turns that into
            // INVALID_SIGNATURE.
            Ed25519Verify(key).verify(signature, "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
            val claims = JSONObject(String(decoder.decode(parts[1]), Charsets.UTF_8))
            if (!(claims.getString("iss") == issuer && claims.getString("aud") == "bg.childcare" &&
                claims.getString("sub") == session.owner && claims.getString("keyHash") == session.keyHash &&
                strictLong(claims, "generation") == session.generation && claims.getString("jti") == id)) throw CloudFailure("LEASE_BINDING_MISMATCH")
            val issued = claims.get("iat") as? Number ?: throw CloudFailure("INVALID_DEVICE_LEASE")
            val expires = claims.get("exp") as? Number ?: throw CloudFailure("INVALID_DEVICE_LEASE")
            val issuedSeconds = issued.toDouble(); val expiresSeconds = expires.toDouble()
            val ttl = (expiresSeconds - issuedSeconds) * 1_000.0
            // ttl is in milliseconds: iat=100 and exp=160 give 60000, so duration may be at most
            // 60000; the .001 absorbs floating-point error before flooring.
            if (!(issuedSeconds.isFinite() && expiresSeconds.isFinite() && issuedSeconds in 0.0..1e12 && ttl.isFinite() &&
                ttl > 0 && ttl <= maxMillis + 1 && duration <= floor(ttl + .001).toLong())) throw CloudFailure("INVALID_DEVICE_LEASE")
            // The replay set covers only tokens with the newest iat: an older iat is rejected, a
            // newer one clears the set, an equal one is checked against it, and at most 10,000 ids
            // are held per iat.
            if (issuedSeconds < latestIssued) throw CloudFailure("LEASE_REPLAY_OR_INVALID")
            if (issuedSeconds > latestIssued) { consumed.clear(); latestIssued = issuedSeconds }
            if (consumed.size >= 10_000) throw CloudFailure("LEASE_REPLAY_OR_INVALID")
            consumed.add(id)
            VerifiedJwt(claims, started + duration)
        } catch (failure: CloudFailure) {
            // Rethrown as is, so the specific failure codes are not replaced by INVALID_SIGNATURE.
            throw failure
        } catch (e: Exception) {    // malformed encoding, JSON or signature => reject
            throw CloudFailure("INVALID_SIGNATURE")
        }
    }
}
