package bg.childcare.billing.cloud

import android.content.Context
import java.io.File
import javax.crypto.KeyGenerator
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** Keeps the device session and its last lease. */
interface SessionStore {
    fun load(): DeviceSession?
    fun save(session: DeviceSession)
    fun clear()
    fun loadLease(): SavedLease?
    fun saveLease(lease: SavedLease)
    fun clearLease()
}

/**
 * The app's store, in its no-backup storage: the session sealed with SessionCipher under an AES
 * key kept beside it, the signed lease as plain JSON (its signature guards it).
 */
class AndroidSessionStore(context: Context) : SessionStore {
    private val directory = context.noBackupFilesDir
    private val keyFile = File(directory, "cloud_session.key")
    private val sessionFile = File(directory, "cloud_device_session.bin")
    private val leaseFile = File(directory, "cloud_device_lease.json")

    @Synchronized
    override fun load(): DeviceSession? = if (sessionFile.exists()) cipher().open(sessionFile.readBytes()) else null

    @Synchronized
    override fun save(session: DeviceSession) = write(sessionFile, cipher().seal(session))

    @Synchronized
    override fun clear() = delete(sessionFile)

    @Synchronized
    override fun loadLease(): SavedLease? {
        if (!leaseFile.exists()) return null
        val json = JSONObject(leaseFile.readText())
        return SavedLease(
            json.getString("response"), json.getString("challengeId"), json.strictLong("started"),
            json.strictLong("wall"), json.getString("boot"),
        )
    }

    @Synchronized
    override fun saveLease(lease: SavedLease) = write(
        leaseFile,
        JSONObject().put("response", lease.response).put("challengeId", lease.challengeId)
            .put("started", lease.started).put("wall", lease.wall).put("boot", lease.boot)
            .toString().toByteArray(Charsets.UTF_8),
    )

    @Synchronized
    override fun clearLease() = delete(leaseFile)

    private fun cipher(): SessionCipher {
        if (!keyFile.exists()) {
            write(keyFile, KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)
        }
        val key = keyFile.readBytes()
        if (key.size != 32) throw CloudFailure("SESSION_STORAGE_INVALID")
        return SessionCipher(SecretKeySpec(key, "AES"))
    }

    /** Written beside the target and renamed over it, so a crash leaves the old or the new file. */
    private fun write(file: File, bytes: ByteArray) {
        val temporary = File(directory, "${file.name}.tmp")
        if (!runCatching { temporary.writeBytes(bytes) }.isSuccess || !temporary.renameTo(file))
            throw CloudFailure("SESSION_STORAGE_UNAVAILABLE")
    }

    private fun delete(file: File) {
        if (file.exists() && !file.delete()) throw CloudFailure("SESSION_STORAGE_UNAVAILABLE")
    }
}
