package bg.childcare.billing.cloud

import java.net.URI
import java.util.Base64
import org.json.JSONObject

/**
 * The cloud's address and its pinned Ed25519 lease keys (key id -> Base64 of 32 bytes). Anything
 * but an https address and well-formed keys leaves the cloud unconfigured.
 */
class CloudConfig private constructor(val baseUrl: String, val trustedKeys: Map<String, String>) {
    val configured: Boolean get() = baseUrl.isNotEmpty() && trustedKeys.isNotEmpty()

    companion object {
        private val keyId = Regex("[a-z][a-z0-9]*(-[a-z0-9]+)*-v[0-9]{1,4}")

        fun fromValues(baseUrl: String, signingKeysJson: String): CloudConfig = runCatching {
            val uri = URI(baseUrl)
            require(uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.rawUserInfo == null &&
                uri.rawQuery == null && uri.rawFragment == null)
            val json = JSONObject(signingKeysJson)
            val keys = json.keys().asSequence().associateWith { id ->
                val key = json.get(id) as String
                require(id.matches(keyId) && Base64.getDecoder().decode(key).size == 32)
                key
            }
            require(keys.isNotEmpty())
            CloudConfig(baseUrl, keys)
        }.getOrDefault(CloudConfig("", emptyMap()))
    }
}
