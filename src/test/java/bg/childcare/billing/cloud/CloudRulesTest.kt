/*
 * Checks the local rules of the cloud client without a network: which configurations count as
 * configured, that a sealed session blob cannot be opened once it is changed, and what
 * HttpsCloudTransport refuses. Each refusal is read from the code of the thrown CloudFailure.
 */
package bg.childcare.billing.cloud

import java.io.ByteArrayOutputStream
import java.security.cert.Certificate
import javax.crypto.KeyGenerator
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CloudRulesTest {
    /**
     * One kid whose value is 44 base64 characters, the form the config accepts.
     */
    private val keys = """{"device-v1":"${"A".repeat(43)}="}"""

    private fun refusal(block: () -> Unit) = assertThrows(CloudFailure::class.java) { block() }.code

    @Test fun cloudIsConfiguredOnlyForHttpsAndWellFormedPinnedKeys() {
        // A configuration counts as configured only with an https URL, a key of that form and a
        // plain kid; http, a short key or a path-like kid each leave it unconfigured.
        assertTrue(CloudConfig.fromValues("https://cloud.test", keys).configured)
        assertFalse(CloudConfig.fromValues("http://cloud.test", keys).configured)
        assertFalse(CloudConfig.fromValues("https://cloud.test", """{"device-v1":"AAAA"}""").configured)
        assertFalse(CloudConfig.fromValues("https://cloud.test", """{"../key":"${"A".repeat(43)}="}""").configured)
    }

    @Test fun sessionCipherOpensOnlyAnUntouchedBlob() {
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val session = DeviceSession("t".repeat(43), "a".repeat(64), "b".repeat(64), 2)
        val blob = SessionCipher(key).seal(session)
        assertEquals(session, SessionCipher(key).open(blob))
        // Changing one byte of the sealed blob makes open throw SESSION_STORAGE_INVALID instead of
        // returning a session.
        blob[20] = (blob[20] + 1).toByte()
        assertEquals("SESSION_STORAGE_INVALID", refusal { SessionCipher(key).open(blob) })
    }

    /**
     * A transport whose every connection answers with the given status and body. declared is the
     * reported content length, with -1 for unknown, and the written request body is discarded.
     */
    private fun answering(status: Int, body: String, declared: Long = -1) =
        HttpsCloudTransport(CloudConfig.fromValues("https://cloud.test", keys)) { url ->
            object : HttpsURLConnection(url) {
                override fun getResponseCode() = status
                override fun getContentType() = "application/json"
                override fun getContentLengthLong() = declared
                override fun getInputStream() = body.byteInputStream()
                override fun getErrorStream() = body.byteInputStream()
                override fun getOutputStream() = ByteArrayOutputStream()
                override fun connect() {}
                override fun disconnect() {}
                override fun usingProxy() = false
                override fun getCipherSuite() = ""
                override fun getLocalCertificates(): Array<Certificate>? = null
                override fun getServerCertificates() = arrayOf<Certificate>()
            }
        }

    @Test fun transportRefusesUnknownRoutesRedirectsAndOversizedBodies() {
        val ok = answering(200, "{}")
        // An unknown path is refused as INVALID_REQUEST, and so is an email code request sent with
        // a credential and an empty body.
        assertEquals("INVALID_REQUEST", refusal { ok.request("GET", "/v1/admin", "token", null) })
        assertEquals("INVALID_REQUEST", refusal { ok.request("POST", "/v1/auth/email/request", "token", JSONObject()) })
        // A body with a 33_000-character field is too large to send.
        assertEquals("REQUEST_TOO_LARGE", refusal { ok.request("POST", "/v1/auth/logout", "token", JSONObject().put("a", "x".repeat(33_000))) })
        // A 302 is refused rather than followed.
        assertEquals("REDIRECT_REJECTED", refusal { answering(302, "{}").request("GET", "/v1/account", "token", null) })
        // A declared length of 300_000 is refused even though the real body is tiny, and with no
        // declared length a body of that size is refused too.
        assertEquals("RESPONSE_TOO_LARGE", refusal { answering(200, "{}", 300_000).request("GET", "/v1/account", "token", null) })
        val huge = """{"a":"${"x".repeat(300_000)}"}"""
        assertEquals("RESPONSE_TOO_LARGE", refusal { answering(200, huge).request("GET", "/v1/account", "token", null) })
        // An allowed route with a small body comes back as the parsed JSON.
        assertEquals(JSONObject().put("a", 1).toString(), answering(200, """{"a":1}""").request("GET", "/v1/account", "token", null).toString())
    }
}
