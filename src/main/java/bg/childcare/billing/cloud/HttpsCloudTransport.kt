/*
 * Sends JSON requests to a fixed set of cloud API paths over HTTPS and returns the parsed response
 * object, or throws CloudFailure carrying a short code and sometimes the HTTP status. request
 * hands each call to a small worker pool shared by all instances and waits one second longer than
 * the path's time budget. networkRequest checks the method, path, credential and body, then opens
 * the connection, while a shared watchdog thread disconnects it once that budget runs out.
 * Response reads are capped in size, and the read timeout shrinks to the time left. A non-2xx JSON
 * body becomes a failure built from its "error" field.
 */
package bg.childcare.billing.cloud

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

internal class HttpsCloudTransport(
    private val config: CloudConfig,
    private val open: (URL) -> HttpsURLConnection = { u -> u.openConnection() as HttpsURLConnection },
) : CloudTransport {
    companion object {
        /**
         * A single daemon thread shared by every instance; it only runs the scheduled disconnects
         * that enforce each request's deadline.
         */
        private val watchdog: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "Childcare HTTPS timeout").apply { isDaemon = true }
        }
        /**
         * At most two requests run at once and four more can wait in the queue. A further submit
         * is rejected by AbortPolicy, which request turns into NETWORK_BUSY.
         */
        private val workers = ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(4),
            { task -> Thread(task, "Childcare HTTPS request").apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy(),
        )
        private val routes = setOf(
            "/v1/account", "/v1/account/export", "/v1/device", "/v1/device/challenge", "/v1/device/activate",
            "/v1/device/runtime/challenge", "/v1/device/runtime/entitlement",
            "/v1/billing/google-play/verify",
            "/v1/billing/google-play/restore", "/v1/auth/email/request", "/v1/auth/email/verify",
            "/v1/auth/reviewer/login", "/v1/auth/logout",
        )
        /**
         * These paths are sent without an Authorization header. networkRequest also requires them
         * to use POST, an empty credential and a non-null body.
         */
        private val anonymousRoutes = setOf(
            "/v1/auth/email/request", "/v1/auth/email/verify", "/v1/auth/reviewer/login",
        )

        /**
         * Sets the per-call time budget: 45 seconds for the email request path and 15 for all
         * others. It drives the watchdog, the deadline checks and how long request waits.
         */
        private fun requestSeconds(path: String): Long =
            if (path == "/v1/auth/email/request") 45L else 15L
    }

    override fun request(
        method: String,
        path: String,
        credential: String,
        body: JSONObject?,
    ): JSONObject {
        // Drop cancelled tasks from the bounded queue before submitting a new one.
        workers.purge()
        val pending = try {
            workers.submit(Callable { networkRequest(method, path, credential, body) })
        } catch (_: RejectedExecutionException) {
            throw CloudFailure("NETWORK_BUSY")
        }
        return try {
            // Waits one second past the worker's own deadline so networkRequest can usually report
            // its own failure first. For example, a 15-second path is waited on for 16 seconds.
            pending.get(requestSeconds(path) + 1L, TimeUnit.SECONDS)
        } catch (_: TimeoutException) {
            // cancel(true) interrupts the worker, and the watchdog still disconnects the
            // connection at its deadline.
            pending.cancel(true)
            throw CloudFailure("NETWORK_TIMEOUT")
        } catch (_: InterruptedException) {
            pending.cancel(true)
            Thread.currentThread().interrupt()
            throw CloudFailure("NETWORK_CANCELLED")
        } catch (error: ExecutionException) {
            // A CloudFailure thrown by the worker keeps its code; any other cause becomes
            // NETWORK_UNAVAILABLE.
            throw error.cause as? CloudFailure ?: CloudFailure("NETWORK_UNAVAILABLE")
        }
    }

    private fun networkRequest(
        method: String,
        path: String,
        credential: String,
        body: JSONObject?,
    ): JSONObject {
        if (!config.configured) throw CloudFailure("NOT_CONFIGURED")
        val anonymous = path in anonymousRoutes
        if (path !in routes || method !in setOf("GET", "POST", "DELETE") ||
            (anonymous && (method != "POST" || credential.isNotEmpty() || body == null))
        ) throw CloudFailure("INVALID_REQUEST")
        // Because && binds tighter than ||, the 1..16384 length range applies only to
        // authenticated routes. The whitespace and control-character check applies to every
        // credential; an anonymous one is already empty here.
        if (!anonymous && credential.length !in 1..16_384 || credential.any { it.isWhitespace() || it.isISOControl() }) {
            throw CloudFailure("INVALID_REQUEST")
        }
        if (method == "GET" && body != null) throw CloudFailure("INVALID_REQUEST")
        val payload = body?.toString()?.toByteArray(Charsets.UTF_8)
        if (payload != null && payload.size > 32 * 1024) throw CloudFailure("REQUEST_TOO_LARGE")

        // The deadline is taken before the connection is opened, so connecting, sending and
        // reading all share one budget.
        val deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(requestSeconds(path))
        val connection = try {
            open(URL(config.baseUrl.trimEnd('/') + path))
        } catch (_: Exception) {
            throw CloudFailure("NETWORK_UNAVAILABLE")
        }
        // Hard deadline: disconnecting unblocks any stalled connect or read.
        val deadlineGuard = watchdog.schedule(
            { connection.disconnect() }, requestSeconds(path), TimeUnit.SECONDS,
        )
        try {
            // Redirects are not followed, so a 3xx status reaches the check below and is rejected.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 8_000
            // The 40-second read timeout for the email request still fits inside that path's
            // 45-second budget.
            connection.readTimeout = if (path == "/v1/auth/email/request") 40_000 else 8_000
            connection.requestMethod = method
            if (!anonymous) {
                connection.setRequestProperty("Authorization", "Bearer $credential")
            }
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            payload?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Fixed-length mode sends exactly the payload's byte count.
                connection.setFixedLengthStreamingMode(it.size)
                connection.outputStream.use { stream -> stream.write(it) }
            }
            val status = connection.responseCode
            if (status in 300..399) throw CloudFailure("REDIRECT_REJECTED", status)
            if (status !in 200..599) throw CloudFailure("INVALID_RESPONSE")
            // Checked after responseCode because waiting for the status can use up most of the
            // budget.
            if (System.nanoTime() >= deadlineNanos) throw CloudFailure("NETWORK_TIMEOUT")
            val contentType = connection.contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
            if (contentType != "application/json") throw CloudFailure("INVALID_RESPONSE", status)
            // contentLengthLong is -1 when the length is unknown, so only a declared size above
            // 256 KiB fails here; the read loop enforces the cap either way.
            if (connection.contentLengthLong > 256 * 1024) throw CloudFailure("RESPONSE_TOO_LARGE", status)

            // Error statuses are read from errorStream, which may be null. In that case bytes
            // stays empty and JSON parsing fails with INVALID_RESPONSE.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val bytes = ByteArrayOutputStream()
            stream?.use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    val remainingMillis = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime())
                    if (remainingMillis <= 0) throw CloudFailure("NETWORK_TIMEOUT")
                    // Uses the smaller of 8 seconds and the time left; for example, 2,500 ms left
                    // gives 2500. The value is kept at 1 or more because a timeout of 0 means no
                    // timeout.
                    connection.readTimeout = minOf(8_000, remainingMillis.toInt().coerceAtLeast(1))
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The size cap is checked before writing, so the buffer never grows past 256
                    // KiB.
                    if (bytes.size() + count > 256 * 1024) throw CloudFailure("RESPONSE_TOO_LARGE", status)
                    bytes.write(buffer, 0, count)
                }
            }
            if (System.nanoTime() >= deadlineNanos) throw CloudFailure("NETWORK_TIMEOUT")
            val json = try {
                JSONObject(bytes.toByteArray().toString(Charsets.UTF_8))
            } catch (_: Exception) {
                throw CloudFailure("INVALID_RESPONSE", status)
            }
            if (status !in 200..299) {
                val rawCode = json.optString("error")
                // Only an uppercase code of up to 64 characters is passed on; for example, "quota"
                // becomes SERVER_ERROR.
                val code = rawCode.takeIf { it.matches(Regex("[A-Z][A-Z0-9_]{0,63}")) } ?: "SERVER_ERROR"
                throw CloudFailure(code, status)
            }
            return json
        } catch (error: CloudFailure) {
            throw error
        } catch (_: SocketTimeoutException) {
            throw CloudFailure("NETWORK_TIMEOUT")
        } catch (_: IOException) {
            throw CloudFailure("NETWORK_UNAVAILABLE")
        } catch (_: Exception) {
            throw CloudFailure("INVALID_RESPONSE")
        } finally {
            // Runs on every path: it cancels the pending watchdog disconnect without interrupting
            // it, then releases the connection.
            deadlineGuard.cancel(false)
            connection.disconnect()
        }
    }
}
