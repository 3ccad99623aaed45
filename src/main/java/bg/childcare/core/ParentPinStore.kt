package bg.childcare.core

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/** Keeps the parent PIN only as a salted, iterated SHA-256 hash. */
class ParentPinStore(context: Context) {
    private val prefs = context.getSharedPreferences("childcare_parent_pin", Context.MODE_PRIVATE)

    /** Null while no PIN has been set. */
    fun loadAuthenticator(): ParentAuthenticator? {
        val salt = prefs.getString("salt", null) ?: return null
        val hash = prefs.getString("hash", null) ?: return null
        return ParentAuthenticator(
            Base64.decode(salt, Base64.NO_WRAP),
            Base64.decode(hash, Base64.NO_WRAP),
            prefs.getInt("iterations", ITERATIONS),
        )
    }

    /** Replaces the PIN; it must be 4 to 8 digits. Throws when it can't be stored. */
    fun setPin(pin: String) {
        require(pin.matches(Regex("\\d{4,8}"))) { "INVALID_PIN" }
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val hash = ParentAuthenticator.hash(pin, salt, ITERATIONS)
        check(prefs.commitEdit {
            putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            putString("hash", Base64.encodeToString(hash, Base64.NO_WRAP))
            putInt("iterations", ITERATIONS)
        }) { "PIN_NOT_STORED" }
    }

    private companion object {
        const val ITERATIONS = 20_000
    }
}

/** Checks a typed PIN against the stored salted hash. */
class ParentAuthenticator internal constructor(
    private val salt: ByteArray,
    private val hash: ByteArray,
    private val iterations: Int,
) {
    /** The comparison takes the same time wherever the digests differ. */
    fun verify(pin: String): Boolean = MessageDigest.isEqual(hash(pin, salt, iterations), hash)

    internal companion object {
        fun hash(pin: String, salt: ByteArray, iterations: Int): ByteArray {
            val digest = MessageDigest.getInstance("SHA-256")
            val pinBytes = pin.toByteArray(Charsets.UTF_8)
            var value = salt + pinBytes
            repeat(iterations) {
                digest.update(value)
                digest.update(salt)
                value = digest.digest(pinBytes)
            }
            return value
        }
    }
}
