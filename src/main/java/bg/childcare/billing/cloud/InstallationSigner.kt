package bg.childcare.billing.cloud

import android.content.Context
import com.google.crypto.tink.subtle.Ed25519Sign
import java.io.File
import java.util.Base64

/** This installation's device key: it signs the cloud's device challenges. */
interface InstallationSigner {
    /** Base64 of the Ed25519 public key. */
    fun publicKey(): String

    /** Base64 of the Ed25519 signature of the message's UTF-8 bytes. */
    fun sign(message: String): String

    /** Deletes the key; the next use makes a new one. */
    fun forget()
}

/**
 * The app's signer. The key seed lives in the app's no-backup storage, so it never leaves the
 * device. The runtime has no Context to hand over, so the directory comes from the process's
 * application when the key is first needed.
 */
class AndroidInstallationSigner(
    private val directory: () -> File = { currentApplication().noBackupFilesDir },
) : InstallationSigner {
    @Synchronized
    override fun publicKey(): String = Base64.getEncoder().encodeToString(keyPair().publicKey)

    @Synchronized
    override fun sign(message: String): String =
        Base64.getEncoder().encodeToString(Ed25519Sign(keyPair().privateKey).sign(message.toByteArray(Charsets.UTF_8)))

    @Synchronized
    override fun forget() {
        val file = File(directory(), FILE)
        if (file.exists() && !file.delete()) throw CloudFailure("LOCAL_DEVICE_FORGET_INCOMPLETE")
    }

    private fun keyPair(): Ed25519Sign.KeyPair = try {
        val file = File(directory(), FILE)
        if (!file.exists()) {
            val temporary = File(file.parentFile, "$FILE.tmp")
            temporary.writeBytes(Ed25519Sign.KeyPair.newKeyPair().privateKey)
            check(temporary.renameTo(file))
        }
        val seed = file.readBytes()
        check(seed.size == 32)
        Ed25519Sign.KeyPair.newKeyPairFromSeed(seed)
    } catch (e: Exception) {
        throw CloudFailure("LOCAL_KEY_UNAVAILABLE")
    }

    private companion object {
        const val FILE = "cloud_installation_ed25519.key"

        fun currentApplication(): Context =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }
}
