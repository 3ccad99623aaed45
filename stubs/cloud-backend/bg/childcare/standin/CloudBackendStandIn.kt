// Stand-in for the app's cloud backend (parent sign-in and billing service), which is not served
// here. A plain HTTPS server on this machine's loopback address, with a self-signed certificate
// made when it starts. It signs parents in by a 6-digit email code that it prints to its output
// instead of mailing it, keeps their accounts in memory, exports and deletes them, and hands out
// device challenges. It is unpaid: it can confirm no store purchase, so purchase verify/restore,
// device activation and the runtime entitlement all answer NO_ACTIVE_SUBSCRIPTION. It holds no
// lease signing key. Started by main (port as the first argument, 0 = any free port), which prints
// the JVM options that point the app at it and trust its certificate.
package bg.childcare.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class CloudBackendStandIn private constructor(
    private val server: HttpsServer,
    /** The server's certificate (PEM); a client that trusts it can reach the stand-in. */
    val certificate: File,
    /** A PKCS12 trust store holding that certificate beside the JDK's authorities, and its password. */
    val trustStore: File,
    val trustStorePassword: String,
    private val output: (String) -> Unit,
) : AutoCloseable {
    val port: Int get() = server.address.port
    val baseUrl: String get() = "https://${server.address.address.hostAddress}:$port"

    private class Refusal(val status: Int, val code: String) : Exception(code)
    private class Account(val id: String, val email: String, val createdAt: Long)
    private class Pending(val email: String, val code: String, val createdAt: Long, var attempts: Int = 0)
    private class Session(val account: Account, val expiresAt: Long)

    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>()
    private val pending = HashMap<String, Pending>()
    private val sessions = HashMap<String, Session>()

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val (status, json) = try {
            val bytes = exchange.requestBody.readNBytes(32 * 1024 + 1)
            if (bytes.size > 32 * 1024) throw Refusal(413, "REQUEST_TOO_LARGE")
            val text = bytes.toString(Charsets.UTF_8)
            val body = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse { throw Refusal(400, "INVALID_REQUEST") }
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to synchronized(this) { route(exchange.requestMethod, exchange.requestURI.path, bearer, body) }
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("error", refusal.code)
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, bearer: String?, body: JSONObject): JSONObject =
        when ("$method $path") {
            "POST /v1/auth/email/request" -> requestCode(body)
            "POST /v1/auth/email/verify" -> verifyCode(body)
            // No reviewer credentials exist here.
            "POST /v1/auth/reviewer/login" -> throw Refusal(403, "INVALID_REVIEWER_CREDENTIAL")
            "POST /v1/auth/logout" -> JSONObject().put("loggedOut", sessions.remove(bearer) != null)
            "GET /v1/account" -> JSONObject().put("obfuscatedAccountId", account(bearer).id).put("accessKind", "PARENT")
            "GET /v1/account/export" -> export(account(bearer))
            "DELETE /v1/account" -> delete(account(bearer), body)
            // No device is ever activated, so every account is at generation 0.
            "GET /v1/device" -> { account(bearer); JSONObject().put("generation", 0) }
            "POST /v1/device/challenge" -> challenge(account(bearer), body)
            "POST /v1/device/activate", "POST /v1/billing/google-play/verify", "POST /v1/billing/google-play/restore" ->
                { account(bearer); throw Refusal(402, "NO_ACTIVE_SUBSCRIPTION") }
            "POST /v1/device/runtime/challenge", "POST /v1/device/runtime/entitlement" ->
                throw Refusal(402, "NO_ACTIVE_SUBSCRIPTION")
            else -> throw Refusal(404, "NOT_FOUND")
        }

    private fun requestCode(body: JSONObject): JSONObject {
        val email = body.optString("email")
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw Refusal(400, "INVALID_EMAIL")
        val code = "%06d".format(random.nextInt(1_000_000))
        val id = hex(16)
        pending[id] = Pending(email, code, System.currentTimeMillis())
        output("Код за вход за $email: $code")
        return JSONObject().put("status", "sent").put("challengeId", id).put("retryAfterSeconds", 60)
    }

    private fun verifyCode(body: JSONObject): JSONObject {
        val id = body.optString("challengeId")
        val request = pending[id] ?: throw Refusal(400, "EMAIL_CODE_EXPIRED")
        if (System.currentTimeMillis() - request.createdAt >= 600_000) {
            pending.remove(id)
            throw Refusal(400, "EMAIL_CODE_EXPIRED")
        }
        if (body.optString("code") != request.code) {
            // Five wrong codes use the request up.
            if (++request.attempts >= 5) pending.remove(id)
            throw Refusal(400, "INVALID_EMAIL_CODE")
        }
        pending.remove(id)
        val account = accounts.getOrPut(request.email) { Account(hex(32), request.email, System.currentTimeMillis()) }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        sessions[token] = Session(account, System.currentTimeMillis() + 3_600_000)
        return JSONObject().put("sessionToken", token).put("expiresInSeconds", 3600)
    }

    private fun account(bearer: String?): Account {
        val session = sessions[bearer]
        if (session == null || System.currentTimeMillis() >= session.expiresAt ||
            accounts[session.account.email] !== session.account
        ) throw Refusal(401, "PARENT_SIGN_IN_REQUIRED")
        return session.account
    }

    private fun export(account: Account): JSONObject = JSONObject()
        .put("account", JSONObject().put("obfuscatedAccountId", account.id).put("email", account.email)
            .put("createdAt", account.createdAt))
        .put("devices", JSONArray())
        .put("purchases", JSONArray())

    private fun delete(account: Account, body: JSONObject): JSONObject {
        if (body.optString("confirmation") != "DELETE") throw Refusal(400, "DELETE_CONFIRMATION_REQUIRED")
        accounts.remove(account.email)
        sessions.values.removeAll { it.account === account }
        return JSONObject().put("deleted", true)
    }

    /** The message the device signs, bound to the account, its key and the purpose. */
    private fun challenge(account: Account, body: JSONObject): JSONObject {
        val publicKey = body.optString("publicKey")
        if (publicKey.isEmpty() || body.optString("purpose") != "activate") throw Refusal(400, "INVALID_REQUEST")
        val keyHash = MessageDigest.getInstance("SHA-256").digest(publicKey.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val id = hex(16)
        val message = JSONObject().put("v", 1).put("issuer", "childcare-device-lease-v1").put("challengeId", id)
            .put("owner", account.id).put("keyHash", keyHash).put("purpose", "activate").put("generation", 0)
            .put("nonce", hex(32))
        return JSONObject().put("challengeId", id).put("message", message.toString()).put("validForMillis", 60_000)
    }

    private fun hex(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    override fun close() {
        server.stop(0)
        certificate.parentFile.deleteRecursively()
    }

    companion object {
        /** Starts on the loopback address; port 0 takes any free port. */
        fun start(port: Int = 0, output: (String) -> Unit = ::println): CloudBackendStandIn {
            val directory = Files.createTempDirectory("childcare-cloud-stand-in").toFile()
            val keystore = File(directory, "server.p12")
            val certificate = File(directory, "server.pem")
            val password = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val store = listOf("-keystore", keystore.path, "-storetype", "PKCS12", "-storepass", password)
            keytool(listOf(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keypass", password) + store)
            keytool(listOf(keytool, "-exportcert", "-rfc", "-alias", "server", "-file", certificate.path) + store)
            // The JDK's own authorities stay trusted, so Maven, which gets the same options, still downloads.
            val trustStore = File(directory, "trust.p12")
            val trust = listOf("-keystore", trustStore.path, "-storetype", "PKCS12", "-storepass", password)
            keytool(listOf(keytool, "-importkeystore", "-srcstorepass", "changeit", "-deststorepass", password,
                "-srckeystore", File(System.getProperty("java.home"), "lib/security/cacerts").path,
                "-destkeystore", trustStore.path, "-deststoretype", "PKCS12"))
            keytool(listOf(keytool, "-importcert", "-noprompt", "-alias", "cloud", "-file", certificate.path) + trust)
            val keys = KeyStore.getInstance("PKCS12").apply {
                keystore.inputStream().use { load(it, password.toCharArray()) }
            }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, password.toCharArray()) }
            val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.httpsConfigurator = HttpsConfigurator(tls)
            return CloudBackendStandIn(server, certificate, trustStore, password, output)
        }

        private fun keytool(command: List<String>) {
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            val log = process.inputStream.readBytes().toString(Charsets.UTF_8)
            check(process.waitFor() == 0) { "keytool failed: $log" }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = start(args.firstOrNull()?.toInt() ?: 0)
            Runtime.getRuntime().addShutdownHook(Thread { standIn.close() })
            println("Cloud backend stand-in: ${standIn.baseUrl} (port ${standIn.port})")
            println("Certificate to trust: ${standIn.certificate}")
            println("Start the app against it with these options: -Dchildcare.cloud.url=${standIn.baseUrl} " +
                "-Djavax.net.ssl.trustStore=${standIn.trustStore} -Djavax.net.ssl.trustStorePassword=${standIn.trustStorePassword}")
            Thread.currentThread().join()
        }
    }
}
