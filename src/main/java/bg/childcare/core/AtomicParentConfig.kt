package bg.childcare.core

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * The parent's configuration as one JSON object of string values in the app's private files. A
 * write goes to a temporary file first and is then renamed over the real one, so readers see
 * either the old or the new file whole.
 */
class AtomicParentConfig(private val context: Context) {
    private val file = File(context.filesDir, "parent_config.json")

    fun exists(): Boolean = file.isFile

    /** The string stored under [key]; null when the file or the key is missing. */
    fun read(key: String): String? = synchronized(lock) {
        if (!exists()) return null
        val json = JSONObject(file.readText(Charsets.UTF_8))
        if (json.has(key)) json.getString(key) else null
    }

    /** Stores [value] under [key], keeping the other keys; throws when the file can't be replaced. */
    fun write(key: String, value: String) {
        synchronized(lock) {
            val json = if (exists()) JSONObject(file.readText(Charsets.UTF_8)) else JSONObject()
            json.put(key, value)
            val temp = File(context.filesDir, "parent_config.json.tmp")
            FileOutputStream(temp).use { out ->
                out.write(json.toString().toByteArray(Charsets.UTF_8))
                out.fd.sync()
            }
            check(temp.renameTo(file)) { "PARENT_CONFIG_WRITE_FAILED" }
        }
    }

    /**
     * A digest of the stored settings (or the legacy ones before the first atomic write), so it
     * changes whenever the parent changes a rule.
     */
    fun ruleVersion(): String = MessageDigest.getInstance("SHA-256")
        .digest((settings() ?: "{}").toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    /** The settings JSON: the stored one, or the legacy preferences' before the first atomic write. */
    fun settings(): String? = synchronized(lock) {
        if (exists()) read("settings") else
            context.getSharedPreferences("childcare_parent_settings", Context.MODE_PRIVATE).getString("settings", null)
    }

    companion object {
        /** The one monitor that every reader and writer of the parent rules holds. */
        val lock: Any = Any()
    }
}
