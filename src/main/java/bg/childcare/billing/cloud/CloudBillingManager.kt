/*
 * Manages a parent's cloud sign-in and a signed device binding with its entitlement lease. A
 * parent session comes from an email code or a 32-digit review credential. That session is used to
 * verify or restore purchases and to activate this device. Activation saves a DeviceSession and
 * renews at once, and a background executor calls tick to renew whenever entitlement is missing.
 * Parent state is guarded by authLock and stamped with parentEpoch, which every sign-out bumps,
 * and commitParent rejects steps whose captured epoch is stale, so late responses cannot revive a
 * cancelled session. Failures pass through operation or authInput, which record a status code and
 * rethrow CloudFailure.
 */
package bg.childcare.billing.cloud

import bg.childcare.billing.SubscriptionContract
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import org.json.JSONObject

/**
 * Collaborators are injected: transport sends requests by method and path with a credential and an
 * optional JSON body, signer holds the installation key, store persists the binding and lease, and
 * clock supplies monotonic time, wall time and a boot id.
 */
class CloudBillingManager(
    private val config: CloudConfig,
    private val transport: CloudTransport,
    private val signer: InstallationSigner,
    private val store: SessionStore,
    private val clock: MonotonicClock,
) {
    val configured: Boolean get() = config.configured

    /**
     * The parent session lives in these fields; they are written under authLock and reset together
     * by signOutParent, with parentStarted and parentExpiresAt bounding validity on the monotonic
     * clock.
     */
    @Volatile private var parentToken: String? = null
    @Volatile var accountId: String? = null
        private set
    @Volatile private var parentGeneration: Long? = null
    private var parentStarted = 0L
    private var parentExpiresAt = 0L
    /**
     * parentEpoch increments on every sign-out and on a 401 from a parent call; operations capture
     * it at start and commitParent compares it before touching state.
     */
    @Volatile private var parentEpoch = 0L
    /**
     * Status is a code string that almost every operation overwrites, failures included.
     */
    @Volatile var status: String = if (config.configured) "PARENT_SIGN_IN_REQUIRED" else "NOT_CONFIGURED"
        private set

    val parentConnected: Boolean
        get() {
            // Reading this property can sign the parent out and change status when the session has
            // lapsed.
            expireParent()
            return parentToken != null && accountId != null
        }

    private fun expireParent() {
        synchronized(authLock) {
            val now = clock.millis()
            // A reading earlier than the start also counts as expired: started 1,000 with a
            // 3,600,000 duration expires at 3,601,000, and readings of 500 or 3,601,000 both end
            // the session.
            if (parentToken != null && (now < parentStarted || now >= parentExpiresAt)) {
                signOutParent()
                status = "PARENT_SESSION_EXPIRED"
            }
        }
    }
    private val authLock = Any()
    private var pendingEmail: PendingEmail? = null
    /**
     * Loaded once at construction; any exception from the store leaves the device unbound instead
     * of failing construction.
     */
    @Volatile private var device: DeviceSession? =
        if (config.configured) runCatching { store.load() }.getOrNull() else null
    private val leases = LeaseVerifier(config.trustedKeys, clock)
    private val started = AtomicBoolean(false)
    /**
     * renewalFailures and lastEntitlementAttempt drive tick's backoff; -1 means no attempt has
     * been made yet.
     */
    private var renewalFailures = 0
    private var lastEntitlementAttempt = -1L

    init {
        if (configured && device != null) {
            // A saved lease is restored only when it was saved during the
            // current boot and the monotonic and wall clocks still agree
            // within a minute; otherwise it is discarded.
            runCatching {
                // runCatching swallows any failure here, including a lease the verifier rejects,
                // leaving entitlement to the next renewal.
                val saved = store.loadLease()
                val boot = clock.bootId()
                if (saved == null || boot == null || saved.boot != boot) {
                    store.clearLease()
                } else {
                    // Example: lease started at monotonic 10,000 and wall 1,000,000, now monotonic
                    // 70,000 and wall 1,061,000, gives skews 60,000 and 61,000, a difference of
                    // 1,000, so the lease is kept.
                    val monotonicSkew = clock.millis() - saved.started
                    val wallSkew = clock.wallMillis() - saved.wall
                    if (monotonicSkew < 0L || wallSkew < 0L ||
                        abs(wallSkew - monotonicSkew) > 60_000L
                    ) {
                        store.clearLease()
                    } else {
                        leases.accept(
                            JSONObject(saved.response),
                            device!!,
                            saved.challengeId,
                            saved.started,
                        )
                    }
                }
            }
        }
    }

    /**
     * Requires configuration, a bound device and a currently accepted lease, all checked on every
     * call.
     */
    fun hasEntitlement(): Boolean = configured && device != null && leases.hasEntitlement()

    fun start() {
        // compareAndSet makes start idempotent: only the first call schedules the renewal loop.
        if (!configured || !started.compareAndSet(false, true)) return
        // The daemon thread does not keep the process alive; tick runs immediately, then 15
        // seconds after each previous run ends.
        Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "Childcare device renewal").apply { isDaemon = true }
        }.scheduleWithFixedDelay({ tick() }, 0, 15, TimeUnit.SECONDS)
    }

    @Synchronized
    internal fun tick() {
        if (device == null || hasEntitlement()) return
        val now = clock.millis()
        // Backoff doubles from 30 s per consecutive failure, capping the exponent at 7 and the
        // result at one hour: 0 failures gives 30,000 ms, 3 gives 240,000, 7 or more gives
        // 3,840,000 capped to 3,600,000.
        val delay = (30_000L * (1L shl renewalFailures.coerceAtMost(7))).coerceAtMost(3_600_000L)
        val lastAttempt = lastEntitlementAttempt
        // A clock reading earlier than the last attempt skips the wait, and renewal runs at once.
        if (lastAttempt >= 0 && now >= lastAttempt && now - lastAttempt < delay) return
        lastEntitlementAttempt = now
        // renew rethrows after recording status; runCatching turns that into a failure count so
        // the exception does not cancel the scheduled task.
        runCatching { renew() }
            .onSuccess { renewalFailures = 0 }
            .onFailure { renewalFailures += 1 }
    }

    private fun requireConfiguration() {
        if (!configured) throw CloudFailure("NOT_CONFIGURED")
    }

    private data class ParentCredential(
        val token: String,
        val owner: String,
        val generation: Long,
        val epoch: Long,
    )

    private data class PendingEmail(
        val email: String,
        val id: String,
        val epoch: Long,
        val started: Long,
    )

    /**
     * Snapshots the credential together with its epoch, which callers pass to commitParent after
     * each network call; a missing piece, including after expiry, throws PARENT_SIGN_IN_REQUIRED.
     */
    private fun parent(): ParentCredential = synchronized(authLock) {
        expireParent()
        requireConfiguration()
        ParentCredential(
            parentToken ?: throw CloudFailure("PARENT_SIGN_IN_REQUIRED"),
            accountId ?: throw CloudFailure("PARENT_SIGN_IN_REQUIRED"),
            parentGeneration ?: throw CloudFailure("PARENT_SIGN_IN_REQUIRED"),
            parentEpoch,
        )
    }

    /**
     * An empty action serves as a checkpoint that aborts with PARENT_OPERATION_CANCELLED once a
     * sign-out has happened.
     */
    private fun <T> commitParent(epoch: Long, action: () -> T): T = synchronized(authLock) {
        if (parentEpoch != epoch) throw CloudFailure("PARENT_OPERATION_CANCELLED")
        action()
    }

    private fun runtime(): DeviceSession {
        requireConfiguration()
        return device ?: throw CloudFailure("DEVICE_ACTIVATION_REQUIRED")
    }

    /**
     * Lowercase hex SHA-256 of the key string's UTF-8 bytes, always 64 characters.
     */
    private fun keyHash(publicKey: String): String =
        MessageDigest.getInstance("SHA-256").digest(publicKey.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * epoch defaults to parentEpoch at call time, so parent-scoped status writes fail with
     * PARENT_OPERATION_CANCELLED, replacing the original error, if a sign-out intervened;
     * runtimeScope writes status directly.
     */
    private fun <T> operation(
        runtimeScope: Boolean = false,
        epoch: Long? = if (runtimeScope) null else parentEpoch,
        action: () -> T,
    ): T = try {
        action()
    } catch (failure: CloudFailure) {
        if (runtimeScope || epoch == null) {
            // Only codes shaped like uppercase identifiers of at most 64 characters are exposed;
            // others become CLOUD_OPERATION_FAILED.
            status = failure.code.takeIf { it.matches(Regex("[A-Z][A-Z0-9_]{0,63}")) }
                ?: "CLOUD_OPERATION_FAILED"
        } else commitParent(epoch) {
            status = failure.code.takeIf { it.matches(Regex("[A-Z][A-Z0-9_]{0,63}")) }
                ?: "CLOUD_OPERATION_FAILED"
            // A 401 ends the parent session by bumping the epoch, so the session's in-flight steps
            // fail at their next checkpoint.
            if (failure.httpStatus == 401) {
                parentEpoch += 1
                parentToken = null
                accountId = null
                parentGeneration = null
            }
        }
        // For device-runtime calls, an unauthorized response or one of these codes drops the local
        // binding, and tick then stops renewing until a new activation.
        if (runtimeScope && (
            failure.httpStatus == 401 || failure.code in setOf(
                "NO_ACTIVE_SUBSCRIPTION", "DEVICE_REPLACED_OR_NOT_ACTIVE", "LOCAL_KEY_UNAVAILABLE",
                "DEVICE_KEY_CHANGED", "REVIEW_ACCESS_REVOKED",
            )
        )
        ) clearDeviceBinding()
        throw failure
    } catch (e: Exception) {
        // Any other exception, such as a JSON or signing error, is replaced by a generic
        // CloudFailure, so callers only see CloudFailure.
        if (runtimeScope || epoch == null) status = "LOCAL_SECURITY_OR_RESPONSE_ERROR"
        else commitParent(epoch) { status = "LOCAL_SECURITY_OR_RESPONSE_ERROR" }
        throw CloudFailure("LOCAL_SECURITY_OR_RESPONSE_ERROR")
    }

    /**
     * Signing out increments parentEpoch and clears pendingEmail; the new epoch identifies this
     * sign-in attempt.
     */
    private fun beginParentAuth(): Long = synchronized(authLock) {
        signOutParent()
        status = "PARENT_SIGN_IN_REQUIRED"
        parentEpoch
    }

    /**
     * Failure codes are stored verbatim here, without the identifier check, and any other
     * exception becomes INVALID_AUTH_RESPONSE.
     */
    private fun <T> authInput(epoch: Long, action: () -> T): T = try {
        action()
    } catch (failure: CloudFailure) {
        commitParent(epoch) { status = failure.code }
        throw failure
    } catch (e: Exception) {
        commitParent(epoch) { status = "INVALID_AUTH_RESPONSE" }
        throw CloudFailure("INVALID_AUTH_RESPONSE")
    }

    fun requestEmailCode(email: String) {
        requireConfiguration()
        val normalized = ParentEmailInput.normalize(email)
        val now = clock.millis()
        synchronized(authLock) {
            val previous = pendingEmail
            // Repeats for the same address within 60 s are refused; a different address, or a
            // clock earlier than the stored start, passes.
            if (previous != null && previous.email == normalized && now >= previous.started &&
                now - previous.started < 60_000
            ) throw CloudFailure("EMAIL_RATE_LIMITED")
        }
        val epoch = beginParentAuth()
        authInput(epoch) {
            val response = transport.request(
                "POST",
                "/v1/auth/email/request",
                "",
                JSONObject().put("email", normalized),
            )
            val id = response.getString("challengeId")
            // The server must return a 32-hex challenge id and exactly 60 s retry, matching the
            // local limit.
            if (!id.matches(Regex("[0-9a-f]{32}")) || response.strictLong("retryAfterSeconds") != 60L)
                throw CloudFailure("INVALID_AUTH_RESPONSE")
            commitParent(epoch) {
                // The pending challenge keeps its epoch so verifyEmailCode continues the same
                // attempt.
                pendingEmail = PendingEmail(normalized, id, epoch, now)
                status = "EMAIL_CODE_SENT"
            }
        }
    }

    fun pendingEmailAddress(): String? = synchronized(authLock) { pendingEmail?.email }

    fun verifyEmailCode(email: String, rawCode: String) {
        requireConfiguration()
        // Whitespace and space separators in the entered code are ignored.
        val code = rawCode.filterNot { it.isWhitespace() || Character.isSpaceChar(it) }
        val normalized = ParentEmailInput.normalize(email)
        val now = clock.millis()
        // A 32-digit code takes the reviewer path, skips every pending-email check and starts its
        // own epoch; otherwise a 6-digit code must match the pending request.
        val reviewerCode = code.matches(Regex("[0-9]{32}"))
        val verifying = synchronized(authLock) { pendingEmail }
        if (!reviewerCode && verifying == null) throw CloudFailure("EMAIL_CODE_REQUEST_REQUIRED")
        if (!reviewerCode && verifying!!.email != normalized) throw CloudFailure("EMAIL_ADDRESS_CHANGED")
        if (!reviewerCode && !code.matches(Regex("[0-9]{6}"))) throw CloudFailure("INVALID_EMAIL_CODE")
        // Codes are accepted for 10 minutes: requested at 0, a reading of 599,999 passes and
        // 600,000 fails.
        if (!reviewerCode && (now < verifying!!.started || now - verifying.started >= 600_000))
            throw CloudFailure("EMAIL_CODE_EXPIRED")
        // Email verification reuses the request's epoch, so any sign-out since the request cancels
        // it at the checkpoint below.
        val epoch = if (reviewerCode) beginParentAuth() else verifying!!.epoch
        authInput(epoch) {
            commitParent(epoch) {}
            val path = if (reviewerCode) "/v1/auth/reviewer/login" else "/v1/auth/email/verify"
            val body = if (reviewerCode)
                JSONObject().put("email", normalized).put("credential", code)
            else JSONObject().put("challengeId", verifying!!.id).put("code", code)
            val response = transport.request("POST", path, "", body)
            val token = response.getString("sessionToken")
            val expires = response.strictLong("expiresInSeconds")
            // The token must be 43 URL-safe characters and expiry 1 to 3600 s; the window starts
            // at the local time captured before the request.
            if (!token.matches(Regex("[A-Za-z0-9_-]{43}")) || expires !in 1..3600)
                throw CloudFailure("INVALID_AUTH_RESPONSE")
            try {
                connectParentAtEpoch(token, epoch, now, expires * 1_000)
            } catch (failure: CloudFailure) {
                // The server already issued this token, so a logout is attempted to revoke it; its
                // outcome is ignored.
                runCatching { transport.request("POST", "/v1/auth/logout", token, null) }
                throw failure
            }
        }
    }

    internal fun connectParent(idToken: String) {
        requireConfiguration()
        // The given token becomes a one-hour session starting now, in a fresh epoch.
        connectParentAtEpoch(idToken, beginParentAuth(), clock.millis(), 3_600_000)
    }

    private fun connectParentAtEpoch(
        idToken: String,
        epoch: Long,
        started: Long,
        duration: Long,
    ) {
        operation(epoch = epoch) {
            commitParent(epoch) {}
            // Tokens over 16,384 characters or containing whitespace or control characters are
            // rejected before being sent.
            if (idToken.isEmpty() || idToken.length > 16_384 || idToken.any { it.isWhitespace() || it.isISOControl() })
                throw CloudFailure("INVALID_PARENT_IDENTITY")
            val account = transport.request("GET", "/v1/account", idToken, null)
            val owner = account.getString("obfuscatedAccountId")
            // A missing accessKind counts as PARENT; only PARENT and REVIEW are accepted.
            val accessKind = account.optString("accessKind", "PARENT")
            if (accessKind !in setOf("PARENT", "REVIEW")) throw CloudFailure("INVALID_ACCOUNT_RESPONSE")
            if (!owner.matches(Regex("[0-9a-f]{64}"))) throw CloudFailure("INVALID_ACCOUNT_RESPONSE")
            commitParent(epoch) {}
            val serverDevice = transport.request("GET", "/v1/device", idToken, null)
            val generation = serverDevice.strictLong("generation")
            if (generation < 0) throw CloudFailure("INVALID_DEVICE_RESPONSE")
            val cleared = commitParent(epoch) {
                val current = clock.millis()
                // The session must still be inside its window when committed; a slow account
                // lookup can expire it here.
                if (current < started || clock.millis() - started >= duration)
                    throw CloudFailure("PARENT_SESSION_EXPIRED")
                // A binding owned by another account is dropped from memory under the lock. The
                // disk copy is cleared below, outside the lock.
                val replacingAccount = device?.owner != null && device?.owner != owner
                if (replacingAccount) clearDeviceRam()
                parentToken = idToken
                accountId = owner
                parentGeneration = generation
                parentStarted = started
                parentExpiresAt = started + duration
                parentReviewAccess = accessKind == "REVIEW"
                pendingEmail = null
                status = "PARENT_CONNECTED"
                replacingAccount
            }
            // A store.clear exception propagates and is reported by operation as
            // LOCAL_SECURITY_OR_RESPONSE_ERROR.
            if (cleared) store.clear()
        }
    }

    private fun purchaseBody(token: String, product: String): JSONObject {
        // Purchase tokens get the same shape checks with an 8,192 limit, and the product must pass
        // isExpectedProduct; the package name is fixed.
        if (token.isEmpty() || token.length > 8192 || token.any { it.isWhitespace() || it.isISOControl() } ||
            !SubscriptionContract.isExpectedProduct(listOf(product))
        ) throw CloudFailure("INVALID_PURCHASE")
        return JSONObject()
            .put("purchaseToken", token)
            .put("productId", product)
            .put("packageName", "bg.childcare")
    }

    @Synchronized
    fun verifyPurchase(purchaseToken: String, productId: String, basePlanId: String) = operation {
        val account = parent()
        if (parentReviewAccess) throw CloudFailure("REVIEW_PURCHASE_NOT_REQUIRED")
        // Any product other than the monthly id is treated as annual, which accepts only
        // annual-autorenew or annual-prepaid.
        val expectedOffer = if (productId == SubscriptionContract.MONTHLY_PRODUCT_ID)
            "monthly" else "annual"
        if (basePlanId !in setOf("$expectedOffer-autorenew", "$expectedOffer-prepaid"))
            throw CloudFailure("INVALID_PURCHASE")
        transport.request(
            "POST",
            "/v1/billing/google-play/verify",
            account.token,
            purchaseBody(purchaseToken, productId).put("basePlanId", basePlanId),
        )
        // A verified purchase does not bind the device; activateDevice must follow.
        commitParent(account.epoch) { status = "PURCHASE_VERIFIED_DEVICE_REQUIRED" }
    }

    @Synchronized
    fun restorePurchase(purchaseToken: String, productId: String) = operation {
        val account = parent()
        if (parentReviewAccess) throw CloudFailure("REVIEW_PURCHASE_NOT_REQUIRED")
        transport.request("POST", "/v1/billing/google-play/restore", account.token, purchaseBody(purchaseToken, productId))
        commitParent(account.epoch) { status = "PURCHASE_RESTORED_DEVICE_REQUIRED" }
    }

    /**
     * Requests a challenge for this installation key and signs it; the signed message must name
     * the same challenge, owner, key hash, purpose, generation and issuer, fit in 4,096
     * characters, and arrive within its validity of 1 to 60,000 ms counted from started.
     */
    private fun proof(
        credential: String,
        path: String,
        purpose: String,
        owner: String,
        keyHash: String,
        generation: Long,
        started: Long,
    ): JSONObject {
        val publicKey = signer.publicKey()
        // A local key that no longer hashes to the bound value fails before the server is
        // contacted.
        if (keyHash(publicKey) != keyHash) throw CloudFailure("DEVICE_KEY_CHANGED")
        val challenge = transport.request(
            "POST",
            path,
            credential,
            JSONObject().put("publicKey", publicKey).put("purpose", purpose),
        )
        val id = challenge.getString("challengeId")
        val signedMessage = challenge.getString("message")
        val payload = JSONObject(signedMessage)
        val validity = challenge.strictLong("validForMillis")
        val now = clock.millis()
        if (!id.matches(Regex("[0-9a-f]{32}")) || signedMessage.length > 4_096 ||
            validity !in 1..60_000 || now < started || now - started >= validity ||
            payload.getString("challengeId") != id || payload.getString("owner") != owner ||
            payload.getString("keyHash") != keyHash || payload.getString("purpose") != purpose ||
            payload.getString("issuer") != "childcare-device-lease-v1" ||
            payload.strictLong("v") != 1L || payload.strictLong("generation") != generation ||
            payload.getString("nonce").length !in 32..128
        ) throw CloudFailure("INVALID_DEVICE_CHALLENGE")
        return JSONObject()
            .put("challengeId", id)
            .put("signature", signer.sign(signedMessage))
    }

    @Synchronized
    fun activateDevice(replace: Boolean = false) = operation {
        // replace=true always fails with DEVICE_CHANGE_CONTACT_SUPPORT.
        if (replace) throw CloudFailure("DEVICE_CHANGE_CONTACT_SUPPORT")
        val account = parent()
        val owner = account.owner
        val serverDevice = transport.request("GET", "/v1/device", account.token, null)
        val generation = serverDevice.strictLong("generation")
        if (generation < 0) throw CloudFailure("INVALID_DEVICE_RESPONSE")
        // The latest server generation is stored before the challenge, which must carry the same
        // generation.
        commitParent(account.epoch) { parentGeneration = generation }
        val hash = keyHash(signer.publicKey())
        val challengeStartedAt = clock.millis()
        commitParent(account.epoch) {}
        val proof = proof(
            account.token, "/v1/device/challenge", "activate", owner, hash,
            generation, challengeStartedAt,
        )
        commitParent(account.epoch) {}
        val activation = transport.request("POST", "/v1/device/activate", account.token, proof)
        val installed = DeviceSession(
            activation.getString("deviceSession"),
            owner,
            activation.getString("activeDeviceKeyHash"),
            activation.strictLong("generation"),
        )
        // Activation must keep the same key hash and return a 32 to 128 character URL-safe token
        // and a generation of at least 1 equal to the current or next one; generation 4 accepts 4
        // or 5.
        if (installed.keyHash != hash || installed.generation < 1 ||
            installed.generation !in setOf(generation, generation + 1) ||
            !Regex("[A-Za-z0-9_-]{32,128}").matches(installed.token)
        ) throw CloudFailure("INVALID_DEVICE_ACTIVATION")
        commitParent(account.epoch) {}
        // The binding is saved before the in-memory swap. If the epoch moved on meanwhile, the
        // saved copy is removed again below.
        store.save(installed)
        try {
            // The old lease is dropped and the new binding installed together under the lock; if
            // the epoch moved, the saved copy is cleared and the cancellation rethrown.
            commitParent(account.epoch) {
                leases.clear()
                store.clearLease()
                device = installed
                parentGeneration = installed.generation
            }
        } catch (failure: CloudFailure) {
            runCatching { store.clear() }
            throw failure
        }
        // The first lease is fetched with the new binding; a renewal failure propagates, and
        // activation fails.
        renew()
        commitParent(account.epoch) { status = "SIGNED_DEVICE_ACTIVE" }
    }

    @Synchronized
    fun renew() = operation(runtimeScope = true) {
        val current = runtime()
        val renewalStartedAt = clock.millis()
        // Both clocks are recorded so the saved lease can be skew-checked after restart, as in
        // init.
        val wallStartedAt = clock.wallMillis()
        val proof = proof(
            current.token, "/v1/device/runtime/challenge", "entitlement",
            current.owner, current.keyHash, current.generation, renewalStartedAt,
        )
        val response = transport.request("POST", "/v1/device/runtime/entitlement", current.token, proof)
        synchronized(authLock) {
            // The device binding may have been cleared or replaced while the
            // request was in flight; in that case the response is discarded.
            if (device != current) throw CloudFailure("DEVICE_OPERATION_CANCELLED")
            leases.accept(
                response,
                current,
                proof.getString("challengeId"),
                renewalStartedAt,
            )
            // The lease is persisted only when a boot id is available; otherwise it lasts only in
            // memory.
            clock.bootId()?.let { boot ->
                store.saveLease(
                    SavedLease(
                        response.toString(),
                        proof.getString("challengeId"),
                        renewalStartedAt,
                        wallStartedAt,
                        boot,
                    )
                )
            }
            status = "SIGNED_DEVICE_ACTIVE"
        }
    }

    /// Checkout is permitted only while a parent session is connected.
    @Synchronized
    fun checkMonthlyCheckoutAllowed(): Boolean {
        // Returns true or throws, never false; parent() also ends a lapsed session.
        parent()
        return true
    }

    @Synchronized
    fun exportAccount(): String = operation {
        val account = parent()
        val response = transport.request("GET", "/v1/account/export", account.token, null)
        // The pretty-printed export is returned only while the session that fetched it is still
        // current.
        commitParent(account.epoch) { response.toString(2) }
    }

    @Synchronized
    fun deleteAccount() = operation {
        val account = parent()
        val response = transport.request(
            "DELETE",
            "/v1/account",
            account.token,
            JSONObject().put("confirmation", "DELETE"),
        )
        // Only a boolean true confirms; a missing key throws from get and is reported as a generic
        // error.
        if (response.get("deleted") != true) throw CloudFailure("ACCOUNT_DELETE_UNCONFIRMED")
        // Local device data is forgotten only when it belongs to the deleted account.
        val deletedAccountHadLocalDevice = device?.owner == account.owner
        val deviceCleared = if (deletedAccountHadLocalDevice) {
            val cleared = clearDeviceBinding()
            val keyRemoved = runCatching { signer.forget() }.isSuccess
            cleared && keyRemoved
        } else true
        if (!deviceCleared) throw CloudFailure("LOCAL_DEVICE_FORGET_INCOMPLETE")
        // Sign-out comes last, so a failed device cleanup leaves the parent connected.
        commitParent(account.epoch) {
            signOutParent()
            status = "ACCOUNT_DELETED_PLAY_CANCEL_SEPARATE"
        }
    }

    fun signOutParent() {
        synchronized(authLock) {
            // Bumping the epoch cancels every in-flight parent step; the device binding is
            // untouched.
            parentEpoch += 1
            parentToken = null
            accountId = null
            parentGeneration = null
            parentReviewAccess = false
            pendingEmail = null
            parentStarted = 0
            parentExpiresAt = 0
            status = "PARENT_SIGNED_OUT"
        }
    }

    /**
     * True when the server reported REVIEW access for the current session; purchase calls refuse
     * while it is set.
     */
    @Volatile var parentReviewAccess: Boolean = false
        private set

    // Signs out under the lock and returns the server logout call so that it
    // can be run separately, without holding the lock.
    fun prepareLogout(): () -> Unit {
        val token = synchronized(authLock) {
            val pending = parentToken
            signOutParent()
            pending
        }
        return {
            // Logout errors are ignored; with no token held, nothing is sent.
            token?.let { runCatching { transport.request("POST", "/v1/auth/logout", it, null) } }
        }
    }

    fun logoutParent() = prepareLogout().invoke()

    /**
     * Memory-only clearing for use under authLock; clearing the stored lease is best effort.
     */
    private fun clearDeviceRam() {
        leases.clear()
        runCatching { store.clearLease() }
        device = null
    }

    /**
     * The in-memory binding is dropped in every case; the result is false only if the persisted
     * binding could not be removed.
     */
    private fun clearDeviceBinding(): Boolean {
        synchronized(authLock) { clearDeviceRam() }
        return runCatching { store.clear() }.isSuccess
    }

    @Synchronized
    fun forgetDevice() {
        // The post-sign-out epoch is captured so the final status is written only if no new
        // sign-in began during cleanup.
        val previousEpoch = synchronized(authLock) {
            signOutParent()
            parentEpoch
        }
        val bindingCleared = clearDeviceBinding()
        val keyRemoved = runCatching { signer.forget() }.isSuccess
        synchronized(authLock) {
            if (parentEpoch == previousEpoch) {
                status = if (bindingCleared && keyRemoved) "DEVICE_FORGOTTEN"
                else "LOCAL_DEVICE_FORGET_INCOMPLETE"
            }
        }
        // Partial cleanup is reported by throwing even when a newer sign-in kept the status from
        // being updated.
        if (!bindingCleared || !keyRemoved) throw CloudFailure("LOCAL_DEVICE_FORGET_INCOMPLETE")
    }
}
