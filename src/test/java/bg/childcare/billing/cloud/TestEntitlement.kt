/*
 * Builds signed device leases and a manager that already holds a lease. A key pair made once per
 * process is pinned in config under kid device-v1, so LeaseVerifier accepts leases signed with
 * that key and refuses others. install saves a device session and calls renew on a
 * CloudBillingManager whose transport is LeaseTransport, which answers the challenge path and then
 * the entitlement path. It then writes that manager into CloudBillingRuntime by reflection.
 */
package bg.childcare.billing.cloud

import android.content.Context
import android.os.SystemClock
import com.google.crypto.tink.subtle.Ed25519Sign
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

/**
 * Tests only: puts into CloudBillingRuntime a manager that holds a verified entitlement, a lease
 * signed by a key that only the tests hold. reset() takes it out again.
 */
object TestEntitlement {
    const val DAY = 86_400_000L
    val key: Ed25519Sign.KeyPair = Ed25519Sign.KeyPair.newKeyPair()
    val config: CloudConfig = CloudConfig.fromValues(
        "https://cloud.test", JSONObject().put("device-v1", b64(key.publicKey)).toString(),
    )
    /**
     * Uses reflection on CloudBillingRuntime's private instance field; set is called with the
     * object itself as receiver.
     */
    private val instance = CloudBillingRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }

    /**
     * The boot id defaults to the one install uses, so a manager given another id sees a different
     * boot.
     */
    fun clock(boot: String = "test-boot") = object : MonotonicClock {
        override fun elapsedRealtimeMillis(): Long = SystemClock.elapsedRealtime()
        override fun bootId(): String = boot
    }

    fun install(context: Context): CloudBillingManager {
        val signer = AndroidInstallationSigner()
        val store = AndroidSessionStore(context.applicationContext)
        // keyHash is the SHA-256 of the signer's public key, the same hash LeaseTransport puts
        // into its challenge.
        val device = DeviceSession("d".repeat(43), "a".repeat(64), sha256(signer.publicKey()), 1)
        store.save(device)
        val manager = CloudBillingManager(config, LeaseTransport(device), signer, store, clock())
        // renew goes through LeaseTransport, so the manager holds a lease for this device before
        // it is installed.
        manager.renew()
        instance.set(CloudBillingRuntime, manager)
        return manager
    }

    fun reset() = instance.set(CloudBillingRuntime, null)

    /** A lease bound to the device and challenge; its token lives ttlSeconds. */
    fun lease(
        device: DeviceSession, challengeId: String, validForMillis: Long = DAY,
        ttlSeconds: Long = validForMillis / 1000, signing: ByteArray = key.privateKey, kid: String = "device-v1",
    ): JSONObject {
        // iat and exp are wall-clock seconds, and exp = iat + ttlSeconds, which is 86_400 later
        // for the default day.
        val issued = System.currentTimeMillis() / 1000
        val header = JSONObject().put("alg", "EdDSA").put("typ", "JWT").put("kid", kid)
        val claims = JSONObject().put("iss", "childcare-device-lease-v1").put("aud", "bg.childcare")
            .put("sub", device.owner).put("keyHash", device.keyHash).put("generation", device.generation)
            .put("jti", challengeId).put("iat", issued).put("exp", issued + ttlSeconds)
        // Compact JWT form: the unpadded base64url header and claims joined by a dot, followed by
        // the Ed25519 signature over that text's bytes.
        val body = "${url(header.toString().toByteArray())}.${url(claims.toString().toByteArray())}"
        val token = "$body.${url(Ed25519Sign(signing).sign(body.toByteArray()))}"
        return JSONObject().put("lease", token).put("validForMillis", validForMillis)
    }

    /**
     * Lowercase hex with two digits per byte, 64 characters in all.
     */
    fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** Answers the runtime challenge and, for it, the entitlement with a lease. */
    private class LeaseTransport(private val device: DeviceSession) : CloudTransport {
        override fun request(method: String, path: String, credential: String, body: JSONObject?): JSONObject {
            // A fresh id is made on every call, but only the challenge path uses it.
            val id = UUID.randomUUID().toString().replace("-", "")
            // The challenge message binds the id, owner, generation, purpose and the hash of the
            // public key sent in the request. The entitlement answer is a lease for the challenge
            // id the request names, and any other path fails with NOT_FOUND and 404.
            return when (path) {
                "/v1/device/runtime/challenge" -> JSONObject().put("challengeId", id).put("validForMillis", 60_000).put(
                    "message",
                    JSONObject().put("v", 1).put("issuer", "childcare-device-lease-v1").put("challengeId", id)
                        .put("owner", device.owner).put("keyHash", sha256(body!!.getString("publicKey")))
                        .put("purpose", body.getString("purpose")).put("generation", device.generation)
                        .put("nonce", sha256(id)).toString(),
                )
                "/v1/device/runtime/entitlement" -> lease(device, body!!.getString("challengeId"))
                else -> throw CloudFailure("NOT_FOUND", 404)
            }
        }
    }
}
