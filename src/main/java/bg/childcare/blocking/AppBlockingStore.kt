/*
 * Decides which apps are blocked on the device and records access granted by the parent or earned
 * through learning sessions. Rule state lives in a private SharedPreferences file and is read
 * alongside the parent settings held in AtomicParentConfig. Every write to it happens under
 * AtomicParentConfig.lock and uses a synchronous commit whose failure throws. A grant stores a
 * deadline in elapsedRealtime milliseconds, the boot count and the parent rule version. Readers
 * honour a timed deadline only while all three still match. Most access changes also bump epoch,
 * and grantLearning compares that counter with the revision a session recorded.
 */
package bg.childcare.blocking

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.telecom.TelecomManager
import android.view.accessibility.AccessibilityManager
import androidx.core.content.edit
import bg.childcare.billing.CloudPurchasePolicy
import bg.childcare.billing.ParentNavigationWindow
import bg.childcare.billing.cloud.CloudBillingRuntime
import bg.childcare.core.AtomicParentConfig
import bg.childcare.core.GoodNightSchedule
import bg.childcare.core.GoodNightWindow
import bg.childcare.core.Session
import bg.childcare.core.commitEdit
import bg.childcare.device.AccessGrantPolicy
import bg.childcare.device.AppBlockingPolicy
import bg.childcare.device.DeviceAccessController
import bg.childcare.device.LearningAccessPolicy
import org.json.JSONObject
import java.time.ZonedDateTime

/**
 * The injected clock only drives the good night schedule; grant deadlines always use
 * SystemClock.elapsedRealtime.
 */
class AppBlockingStore(
    private val context: Context,
    private val now: () -> ZonedDateTime = { ZonedDateTime.now() },
) {
    private val callUiPackages = SystemCallUiPackages(context)
    // Holds enabled, consent, packages, learning_mode, deadline, epoch, grant_boot,
    // grant_rule_version and the session ids used by the grant methods.
    val prefs = context.getSharedPreferences("childcare_app_blocking_probe", Context.MODE_PRIVATE)
    val diagnostics = context.getSharedPreferences("childcare_app_blocking_status", Context.MODE_PRIVATE)
    init {
        synchronized(AtomicParentConfig.lock) {
            // The flag is committed together with the reset, so the migration runs once; a failed
            // commit makes the constructor throw.
            if (!prefs.getBoolean("vacation_removed_v1", false)) {
                // One-time migration of the removed summer vacation setting: if it was on, the
                // granted deadline is reset.
                val legacyEnabled = runCatching {
                    val config = AtomicParentConfig(context)
                    val json = if (config.exists()) config.read("settings")
                    else context.getSharedPreferences("childcare_parent_settings", Context.MODE_PRIVATE)
                        .getString("settings", null)
                    // A missing settings string or unparsable JSON counts as disabled, because
                    // runCatching falls back to false.
                    json?.let { JSONObject(it).optBoolean("summer_vacation_enabled", false) } ?: false
                }.getOrDefault(false)
                check(prefs.commitEdit {
                    putBoolean("vacation_removed_v1", true)
                    // Bumping epoch makes any session that recorded the old epoch unable to claim
                    // a grant afterwards.
                    if (legacyEnabled) putLong("deadline", 0L).putLong("epoch", prefs.getLong("epoch",0L)+1L)
                }) { "RETIRED_VACATION_MIGRATION_FAILED" }
            }
        }
    }
    val trustedCallPackages: Set<String> get() = callUiPackages.packages()

    // Both flags are required: activateLearningLock sets both, while disable clears only enabled.
    val enabled get() = prefs.getBoolean("enabled", false) && prefs.getBoolean("consent", false)

    // When CloudPurchasePolicy.mayRestrict refuses, blocks returns false for every package.
    val cloudAllowsRestriction: Boolean get() {
        val manager = CloudBillingRuntime.get(context)
        return CloudPurchasePolicy.mayRestrict(manager.configured, manager.hasEntitlement(), false)
    }
    // Settings come from AtomicParentConfig when it exists, else from the legacy preferences; any
    // read or parse failure yields the default GoodNightSchedule, and missing keys default to off,
    // 21 and 1.
    private fun nightSchedule(): GoodNightSchedule = runCatching {
        val config = AtomicParentConfig(context)
        val json = if (config.exists()) config.read("settings") else context.getSharedPreferences("childcare_parent_settings", Context.MODE_PRIVATE).getString("settings", null)
        JSONObject(json ?: "{}")
            .let { GoodNightSchedule(it.optBoolean("good_night_enabled", false), it.optInt("good_night_start_hour", 21), it.optInt("good_night_end_hour", 1)) }
    }.getOrDefault(GoodNightSchedule())

    // This getter has a side effect: it can commit a reset, so callers such as blocks and grant
    // may write preferences just by reading it.
    val goodNightWindow: GoodNightWindow? get() {
        val schedule = nightSchedule(); val current = now(); val previous = schedule.mostRecentWindow(current)
        if (previous != null && enabled) synchronized(AtomicParentConfig.lock) {
            if (prefs.getString("good_night_observed_window", null) != previous.id) {
                val currentDeadline = deadline
                // Example: with deadline 5_000_000, the same boot and elapsedRealtime at
                // 4_000_000, access is live, so epoch goes up by one along with the reset.
                val active = currentDeadline == Long.MAX_VALUE || (prefs.getInt("grant_boot", -2) == boot() && SystemClock.elapsedRealtime() < currentDeadline)
                // The first sighting of a window that has already begun resets the granted deadline
                // and, if access was live, bumps epoch.
                check(prefs.commitEdit { putString("good_night_observed_window", previous.id); putLong("deadline", 0L); putLong("epoch", if (active) epoch + 1L else epoch) }) {
                    "GOOD_NIGHT_START_COMMIT_FAILED"
                }
            }
        }
        // The result may be null even after a window was recorded, once the current time has moved
        // past that window.
        return schedule.window(current)
    }
    val goodNightTransitionMillis: Long? get() = nightSchedule().nextTransitionMillis(now())
    val learningMode get() = prefs.getBoolean("learning_mode", false)
    val selected get() = prefs.getStringSet("packages", emptySet())!!.toSet()
    val epoch get() = prefs.getLong("epoch", 0L)
    // The stored deadline counts only if it was written under the current rule version; a changed
    // or unreadable parent config yields 0, which every caller treats as expired.
    val deadline get() = synchronized(AtomicParentConfig.lock) {
        val version = runCatching { AtomicParentConfig(context).ruleVersion() }.getOrNull()
        if (version != null && prefs.getString("grant_rule_version", null) == version) {
            prefs.getLong("deadline", 0L)
        } else 0L
    }
    // Reads -1 when the boot count is unavailable, while grant_boot defaults to -2, so a missing
    // grant never matches the current boot.
    private fun boot() = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    fun blocks(packageName: String): Boolean {
        // Every rule field is read under the shared config lock.
        return synchronized(AtomicParentConfig.lock) {
            // The billing check and the probe guard short-circuit before the policy, so
            // goodNightWindow, and any commit it makes, is reached only when both pass.
            cloudAllowsRestriction && AppBlockingProbeGuard.allows(context) && AppBlockingPolicy.shouldBlock(
                targetPackage = packageName, selectedPackages = selected, protectedPackages = protectedPackages,
                enabled = enabled, deadlineElapsedMillis = deadline, eventBoot = prefs.getInt("grant_boot", -2),
                currentBoot = boot(), nowElapsedMillis = SystemClock.elapsedRealtime(),
                learningMode = learningMode, goodNightActive = goodNightWindow != null
            )
        }
    }
    /** Whether granted access is in force now. */
    fun granted(): Boolean {
        // An unlimited grant (Long.MAX_VALUE) survives reboots; a timed one needs the same boot
        // count. Example: with deadline 1_900_000, elapsedRealtime 1_899_999 is granted, 1_900_000
        // is not.
        return synchronized(AtomicParentConfig.lock) { enabled && goodNightWindow == null && (deadline == Long.MAX_VALUE || (prefs.getInt("grant_boot", -2) == boot() && SystemClock.elapsedRealtime() < deadline)) }
    }
    /** Turns on the learning lock and resets any granted access. */
    fun activateLearningLock() {
        synchronized(AtomicParentConfig.lock) {
            // Throws IllegalStateException if the probe guard refuses or the commit fails;
            // otherwise it clears the selected packages, zeroes the deadline and bumps epoch.
            check(AppBlockingProbeGuard.allows(context) && prefs.commitEdit {
                remove("packages").putBoolean("learning_mode", true).putBoolean("consent", true)
                putBoolean("enabled", true).putLong("deadline", 0L).putLong("epoch", epoch + 1L)
                remove("disable_reason").remove("disabled_at")
            })
            // Clears the diagnostics of the previous recovery and launch result.
            diagnostics.edit {
                remove("recovery_reason").remove("recovery_persisted")
                remove("launch_result").remove("launch_result_at")
            }
        }
    }

    /** The access rule from the current parent settings. */
    private fun learningRule(): LearningRule {
        val config = AtomicParentConfig(context)
        val json = if (config.exists()) config.read("settings") else
            context.getSharedPreferences("childcare_parent_settings", Context.MODE_PRIVATE).getString("settings", null)
        val settings = JSONObject(json ?: "{}")
        val grade = settings.optInt("grade", 3); val required = settings.optInt("required_correct_answers", 1)
        val extra = settings.optInt("extra_tasks_per_wrong_answer", 0)
        // isNull is also true when the key is absent, so a missing duration is read as null, the
        // same as an explicit null.
        val minutes = if (settings.isNull("access_duration_minutes")) null else settings.getInt("access_duration_minutes")
        // Values outside these sets throw IllegalArgumentException; grantLearning turns that into
        // LOCKED, while grant lets it propagate.
        require(grade in 1..6 && required in setOf(1, 3, 5, 10, 15, 20) && extra in setOf(0, 1, 3, 5))
        require(minutes == null || minutes in setOf(15, 30, 60))
        return LearningRule(config.ruleVersion(), grade, required, extra, minutes)
    }
    private data class LearningRule(val version: String, val grade: Int, val required: Int, val extra: Int, val minutes: Int?)
    fun grant(minutes:Int?){
        synchronized(AtomicParentConfig.lock){
            // Throws during a good night window, when blocking is off, or when the accessibility
            // service is not enabled.
            check(goodNightWindow==null){"GOOD_NIGHT_ACTIVE"}; check(enabled&&serviceEnabled())
            // The duration comes from the parent rule. A null expiry is stored as Long.MAX_VALUE,
            // meaning no time limit. Removing grant_session_id stops any learning session from
            // confirming this grant as its own.
            val rule = learningRule(); val grant=AccessGrantPolicy.grant(rule.minutes,SystemClock.elapsedRealtime()); check(prefs.commitEdit({ putLong("deadline",grant.expiresAtMillis ?:Long.MAX_VALUE); putString("grant_rule_version", rule.version); remove("grant_session_id"); putInt("grant_boot",boot()); putLong("epoch",epoch+1) }))}
    }
    /** Grants access for a completed learning session. */
    fun grantLearning(session: Session, minutes: Int?): DeviceAccessController.Result {
        return synchronized(AtomicParentConfig.lock) {
            if (goodNightWindow != null) return DeviceAccessController.Result.LOCKED
            val rule = runCatching { learningRule() }.getOrNull() ?: return DeviceAccessController.Result.LOCKED
            // The session must have been started under the same rule version and grade, and must
            // meet the required and extra answer counts.
            if (session.parentRuleVersion != rule.version || session.grade != rule.grade ||
                !LearningAccessPolicy.completed(session, rule.required, rule.extra)) return DeviceAccessController.Result.LOCKED
            // grantRevision is the epoch the session expects; a session without one is refused.
            val expected = session.grantRevision ?: return DeviceAccessController.Result.LOCKED
            check(enabled && serviceEnabled())
            // A session already granted gets no second term: a repeat only confirms this
            // session's live grant.
            if (!LearningAccessPolicy.mayIssue(session.sessionId, prefs.getString("last_granted_session", null))) {
                // Example: a session expecting epoch 7 was granted, which moved epoch to 8. A
                // repeat call sees 8 == 7 + 1 and returns GRANTED only if the grant is still live.
                // After a revoke moves epoch to 9, it returns LOCKED.
                return if (expected != Long.MAX_VALUE && epoch == expected + 1L &&
                    prefs.getString("grant_session_id", null) == session.sessionId && granted()
                ) DeviceAccessController.Result.GRANTED else DeviceAccessController.Result.LOCKED
            }
            // A revoke, another grant or a good night reset since the session began moves epoch,
            // so the session is refused.
            if (expected != epoch) return DeviceAccessController.Result.LOCKED
            val grant = AccessGrantPolicy.grant(rule.minutes, SystemClock.elapsedRealtime())
            check(prefs.commitEdit {
                putLong("deadline", grant.expiresAtMillis ?: Long.MAX_VALUE)
                putString("grant_rule_version", rule.version); putString("grant_session_id", session.sessionId)
                // Recording the session id lets mayIssue refuse a second grant for the same
                // session.
                putInt("grant_boot", boot()); putString("last_granted_session", session.sessionId)
                putLong("epoch", epoch + 1L)
            })
            DeviceAccessController.Result.GRANTED
        }
    }
    // Ends access by zeroing the deadline and bumping epoch; the enabled flag stays as it is.
    fun revokeGrant(){synchronized(AtomicParentConfig.lock){check(prefs.commitEdit{putLong("deadline",0);putLong("epoch",epoch+1)})}}
    fun disable(reason: String = "parent_settings") {
        // Unlike revokeGrant, disable leaves epoch unchanged. It records the reason and wall-clock
        // time, which activateLearningLock removes again.
        synchronized(AtomicParentConfig.lock){check(prefs.commitEdit{putBoolean("enabled",false);putLong("deadline",0);putString("disable_reason",reason);putLong("disabled_at",System.currentTimeMillis())})}
    }
    fun serviceEnabled(): Boolean {
        val enabled = context.getSystemService(AccessibilityManager::class.java).getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        // Matches both the package and the class name, so only this app's AppBlockingService
        // counts.
        return enabled.any { it.resolveInfo.serviceInfo.packageName == context.packageName && it.resolveInfo.serviceInfo.name == AppBlockingService::class.java.name }
    }
    /** Whether another package's accessibility service that filters key events is on. */
    fun competingKeyFilters(): Boolean {
        val enabled = context.getSystemService(AccessibilityManager::class.java).getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        // Only services from other packages that request key event filtering are counted.
        return enabled.any { it.resolveInfo.serviceInfo.packageName != context.packageName && (it.flags and AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0 }
    }
    /** Packages that are never blocked. */
    val protectedPackages: Set<String> get() = buildSet {
        // Packages opened in the parent navigation window stay reachable.
        addAll(ParentNavigationWindow.packages(SystemClock.elapsedRealtime()))
        // The app itself and system components are not blocked.
        add(context.packageName); add("com.android.settings")
        add("com.android.systemui"); add("android"); add("com.android.permissioncontroller")
        add("com.google.android.permissioncontroller")
        // The system dialer, emergency dialing and the call UI stay unblocked.
        val telecom = context.getSystemService(TelecomManager::class.java)
        telecom.defaultDialerPackage?.let(::add)
        addAll(trustedCallPackages)
        // Every activity that can dial the emergency number 112 is added, in addition to the
        // default dialer.
        context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")), 0,
        ).forEach { add(it.activityInfo.packageName) }
        // Launchers are exempt only outside learning mode and outside the good night window.
        if (!learningMode && goodNightWindow == null) context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0,
        ).forEach { add(it.activityInfo.packageName) }
    }
}
