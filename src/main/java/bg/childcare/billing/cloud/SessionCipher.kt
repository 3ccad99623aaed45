/*
 * Encrypts a DeviceSession as JSON with AES-GCM under one SecretKey and restores it, binding both
 * directions to a fixed AAD string. seal and open share the blob layout: version byte 1, a 12-byte
 * IV, then the ciphertext with its GCM tag. validate runs on both sides, so only sessions matching
 * its patterns are written or returned.
 */
package bg.childcare.billing.cloud

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SessionCipher(private val key: SecretKey) {
    private val aad = "bg.childcare.cloud.session.v1".toByteArray(Charsets.US_ASCII)

    fun seal(session: DeviceSession): ByteArray {
        try {
            validate(session)
            val plain = JSONObject().put("token", session.token).put("owner", session.owner)
                .put("keyHash", session.keyHash).put("generation", session.generation).toString().toByteArray()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)    // the provider generates the IV
            cipher.updateAAD(aad)
            val data = cipher.doFinal(plain)
            // open reads exactly 12 IV bytes, so any other IV length from the provider is refused
            // rather than stored.
            if (cipher.iv.size != 12) throw CloudFailure("SESSION_STORAGE_INVALID")
            return byteArrayOf(1) + cipher.iv + data
        } catch (failure: CloudFailure) {
            throw failure
        } catch (e: Exception) {
            throw CloudFailure("SESSION_STORAGE_UNAVAILABLE")
        }
    }

    fun open(blob: ByteArray): DeviceSession {
        // 30 is the smallest possible blob: 1 version byte, 12 IV bytes, the 16-byte tag that
        // open's 128-bit spec expects, and at least 1 ciphertext byte.
        if (blob.size !in 30..4_096 || blob[0] != 1.toByte())
            throw CloudFailure("SESSION_STORAGE_INVALID")
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob.copyOfRange(1, 13)))
            cipher.updateAAD(aad)
            val json = JSONObject(String(cipher.doFinal(blob.copyOfRange(13, blob.size)), Charsets.UTF_8))
            // Extra or missing fields are rejected, not ignored.
            require(json.keys().asSequence().toSet() == setOf("token", "owner", "keyHash", "generation"))
            DeviceSession(json.getString("token"), json.getString("owner"),
                json.getString("keyHash"), strictLong(json, "generation")).also(::validate)
        } catch (e: Exception) {    // GCM tag failure, key loss, strict-schema drift => fail closed
            throw CloudFailure("SESSION_STORAGE_INVALID")
        }
    }

    private fun validate(s: DeviceSession) {
        if (!(s.token.matches(Regex("[A-Za-z0-9_-]{32,128}")) && s.owner.matches(Regex("[0-9a-f]{64}")) &&
                s.keyHash.matches(Regex("[0-9a-f]{64}")) && s.generation >= 1L)) throw CloudFailure("SESSION_STORAGE_INVALID")
    }
}
