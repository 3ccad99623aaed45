/*
 * Robolectric tests of the app-blocking path: AppBlockingStore's grant and block decisions,
 * AppBlockingService's handling of accessibility window and key events, and the PIN-guarded
 * buttons and diagnostics of AppBlockingSetupActivity. Before each test, the setup installs a test
 * entitlement and lists the service as an enabled accessibility service, because blocks refuses to
 * block without the entitlement. The tests share the application context and its persisted
 * preferences, and they drive the service through reflection where its callbacks are protected.
 */
package bg.childcare.blocking

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.EditText
import android.widget.TextView
import bg.childcare.billing.cloud.TestEntitlement
import bg.childcare.core.AtomicParentConfig
import bg.childcare.core.ParentPinStore
import bg.childcare.core.ParentSettings
import bg.childcare.core.ParentSettingsStore
import bg.childcare.core.Session
import bg.childcare.device.DeviceAccessController.Result.GRANTED
import bg.childcare.device.DeviceAccessController.Result.LOCKED
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class AppBlockingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new AppBlockingStore(app) instead of reusing one instance.
     */
    private val store get() = AppBlockingStore(app)
    private val game = "com.example.game"

    @Before
    fun enableServiceAndEntitlement() {
        // A screen left resumed by an earlier test would still count as in front.
        Activity().let { AppBlockingService.onLearningActivityResumed(it); AppBlockingService.onLearningActivityPaused(it) }
        TestEntitlement.install(app)
        val info = AccessibilityServiceInfo().apply {
            resolveInfo = ResolveInfo().apply {
                serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = AppBlockingService::class.java.name }
            }
        }
        // Lists this app's AppBlockingService as an enabled service in the shadow
        // AccessibilityManager, so lookups of enabled accessibility services find it switched on.
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(info))
    }

    @After
    fun reset() = TestEntitlement.reset()

    /** 3 correct answers, and 1 more for each wrong one, earn 15 minutes. */
    private fun saveRule(goodNight: Boolean = false) = ParentSettingsStore(app).save(ParentSettings(
        3, listOf("math"), "whole_device", "immediate", 5, listOf("mother", "father", "112"),
        requiredCorrectAnswers = 3, accessDurationMinutes = 15, extraTasksPerWrongAnswer = 1,
        goodNightEnabled = goodNight, goodNightStartHour = 21, goodNightEndHour = 23,
    ))

    /**
     * Defaults tie the session to the store's current epoch and the current rule version, so a
     * test changes only the field it means to make stale.
     */
    private fun session(id: String, correct: Int, revision: Long = store.epoch, version: String = AtomicParentConfig(app).ruleVersion()) =
        Session(id, 3, version, revision, correct, 1)

    @Test
    fun grantLearningGrantsACompletedCurrentSessionOnce() {
        saveRule()
        store.activateLearningLock()
        val done = session("a", 4)
        // Under the rule of 3 plus 1 per wrong answer, 3 correct answers stay LOCKED here and 4
        // are GRANTED.
        assertEquals(LOCKED, store.grantLearning(session("a", 3), null))
        // A session from the epoch before the current one is refused, as is a session recorded
        // under another rule version on the next line.
        assertEquals(LOCKED, store.grantLearning(session("a", 4, store.epoch - 1), null))
        assertEquals(LOCKED, store.grantLearning(session("a", 4, version = "old"), null))
        // Granting the same completed session a second time still answers GRANTED instead of
        // counting as a new grant.
        assertEquals(GRANTED, store.grantLearning(done, null))
        assertEquals(GRANTED, store.grantLearning(done, null))
        // A different session id, even at the revision that the grant recorded on done, stays
        // LOCKED, so the grant belongs to the session that earned it.
        assertEquals(LOCKED, store.grantLearning(session("b", 4, done.grantRevision!!), null))
        store.revokeGrant()
        // After revokeGrant, the very session that was granted no longer opens the lock.
        assertEquals(LOCKED, store.grantLearning(done, null))
        saveRule(goodNight = true)
        // The lambda is the store's clock; 22:00 falls inside the 21–23 good-night window, so even
        // a completed session is refused.
        val night = AppBlockingStore(app) { ZonedDateTime.now().withHour(22) }
        assertEquals(LOCKED, night.grantLearning(session("c", 4), null))
    }

    @Test
    fun blocksNeedsTheEntitlementAndLetsProtectedAndGrantedAppsThrough() {
        saveRule()
        store.activateLearningLock()
        TestEntitlement.reset()
        // With no entitlement, blocks is false even for a locked, non-protected game.
        assertFalse(store.blocks(game))
        TestEntitlement.install(app)
        assertTrue(store.blocks(game))
        assertFalse(store.blocks("com.android.settings"))
        // A navigation announced through beforeProtectedNavigation lets the intent's target
        // package through.
        AppBlockingService.beforeProtectedNavigation(app, Intent(Intent.ACTION_VIEW).setPackage("com.example.store"))
        assertFalse(store.blocks("com.example.store"))
        assertEquals(GRANTED, store.grantLearning(session("a", 4), null))
        assertFalse(store.blocks(game))
        // Changing the boot count makes the earlier grant stale, so the game is blocked again.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
        assertTrue(store.blocks(game))
        // Restoring -1 lets the game through again, so the grant is matched against the boot count
        // and not erased by the mismatch.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1)
        assertFalse(store.blocks(game))
        // Sixteen minutes outlasts the 15-minute access from saveRule's defaults, so the grant
        // expires.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16))
        assertTrue(store.blocks(game))
    }

    /**
     * Window-state changes are the events the service checks to decide whether to cover an app.
     */
    private fun windowOf(target: String) = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = target }

    /**
     * Flattens the view tree depth first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * first throws NoSuchElementException when no TextView contains the text, so a missing label
     * fails the test at once.
     */
    private fun Activity.text(part: String) =
        views(window.decorView).filterIsInstance<TextView>().first { it.text.contains(part) }

    @Test
    fun connectedServiceShowsTheLearningScreenOverBlockedAppsOnly() {
        store.activateLearningLock()
        val controller = Robolectric.buildService(AppBlockingService::class.java).create()
        val service = controller.get()
        // Robolectric's create() runs only onCreate; onServiceConnected is protected on
        // AccessibilityService, so it is invoked by reflection to mark the service connected.
        AppBlockingService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        assertTrue(AppBlockingService.isConnected())
        val setup = Robolectric.buildActivity(AppBlockingSetupActivity::class.java).setup()
        // The status reads "Accessibility: … The service connected to Android."
        assertTrue(setup.get().text("Достъпност:").text.contains("Услугата се свърза с Android."))
        // While the setup activity is resumed, a game window starts nothing.
        service.onAccessibilityEvent(windowOf(game))
        assertNull(shadowOf(app).nextStartedActivity)
        setup.pause()
        service.onAccessibilityEvent(windowOf("com.android.settings"))
        // After the pause, the settings window is let through and the game window starts
        // AppBlockingActivity; the next assertion shows that it starts only once.
        service.onAccessibilityEvent(windowOf(game))
        assertEquals(AppBlockingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)
        setup.resume()
        setup.get().text("Обнови статуса").performClick()
        // After a refresh, the status reports that the learning screen was shown.
        assertTrue(setup.get().text("Достъпност:").text.contains("Учебният екран е показан."))
        setup.pause()
        store.grant(null)
        service.onAccessibilityEvent(windowOf(game))
        assertNull(shadowOf(app).nextStartedActivity)
        controller.destroy()
        assertFalse(AppBlockingService.isConnected())
        // Destroying the service disconnects it and records "stopped" as the diagnostic result.
        assertEquals("stopped", store.diagnostics.getString("result", null))
    }

    @Test
    fun aLearningScreenThatCannotOpenTurnsTheLockOff() {
        store.activateLearningLock()
        // With activity checking on, starting an activity that the package manager cannot resolve
        // fails, and removing AppBlockingActivity makes the learning screen's launch fail.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).removeActivity(ComponentName(app, AppBlockingActivity::class.java))
        Robolectric.setupService(AppBlockingService::class.java).onAccessibilityEvent(windowOf(game))
        // The failed launch switches the lock off and leaves a recovery text beginning "The tasks
        // failed".
        assertFalse(store.enabled)
        assertEquals("failed", store.diagnostics.getString("launch_result", null))
        assertTrue(AppBlockingDiagnostics.recoveryDescription(store).startsWith("Задачите не успяха"))
    }

    @Test
    fun volumeUpThriceThenDownThriceWithinFiveSecondsTurnsTheLockOff() {
        store.activateLearningLock()
        val service = Robolectric.setupService(AppBlockingService::class.java)
        val onKey = AppBlockingService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        // Each 'u' or 'd' becomes a volume-up or volume-down press and any other character becomes
        // KEYCODE_A; press i is timed at start + i * step.
        fun press(keys: String, start: Long, step: Long = 1L) = keys.forEachIndexed { i, key ->
            val code = mapOf('u' to KeyEvent.KEYCODE_VOLUME_UP, 'd' to KeyEvent.KEYCODE_VOLUME_DOWN)[key] ?: KeyEvent.KEYCODE_A
            onKey.invoke(service, KeyEvent(start + i * step, start + i * step, KeyEvent.ACTION_DOWN, code, 0))
        }
        // Six presses 1.1 s apart span 5.5 s, longer than the five-second limit, so the lock stays
        // on.
        press("uuuddd", 0L, 1_100L)
        // The 'x' between the ups and the downs breaks the sequence.
        press("uuuxddd", 10_000L)
        assertTrue(store.enabled)
        // Presses run from 20 000 to 24 800 ms; the last three ups (from 20 800) and the three
        // downs span 4.0 s, so the extra leading up is tolerated and the lock turns off.
        press("uuuuddd", 20_000L, 800L)
        assertFalse(store.enabled)
        assertEquals("volume_sequence", store.prefs.getString("disable_reason", null))
    }

    @Test
    fun setupButtonsRunOnlyWithTheParentPin() {
        ParentPinStore(app).setPin("1234")
        val setup = Robolectric.buildActivity(AppBlockingSetupActivity::class.java).setup().get()
        fun press(pin: String, button: String) {
            views(setup.window.decorView).filterIsInstance<EditText>().single().setText(pin)
            setup.text(button).performClick()
        }
        press("0000", "Активирай учебното заключване")
        // A wrong PIN opens no confirmation dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        press("1234", "Активирай учебното заключване")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs any work the confirmation queued on the main looper before the store is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(store.enabled && store.learningMode)
        press("0000", "Изключи учебното заключване")
        // A wrong PIN leaves the lock on; the right one switches it off on the next press.
        assertTrue(store.enabled)
        press("1234", "Изключи учебното заключване")
        assertFalse(store.enabled)
        // The permission button's action throws while the lock is off, which counts as refused.
        press("1234", "Отвори разрешението за Достъпност")
        // The toast reads "Check the PIN and the status of the learning lock."
        assertEquals("Провери PIN и статуса на учебното заключване.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copiedDiagnosticsStateTheLockWithoutPinOrContacts() {
        ParentPinStore(app).setPin("97531")
        ParentSettingsStore(app).save(ParentSettings(3, listOf("math"), "whole_device", "immediate", 5, listOf("mother", "112"),
            emergencyPhoneNumbers = mapOf("mother" to "+359888765432")))
        store.activateLearningLock()
        val setup = Robolectric.buildActivity(AppBlockingSetupActivity::class.java).setup().get()
        setup.text("Копирай диагностиката").performClick()
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue("policy_enabled=true; learning_mode=true" in copied)
        assertTrue("cloud_entitlement_valid=true" in copied)
        // Neither the PIN nor the saved contact's number appears in the copied text.
        assertFalse("97531" in copied || "888765432" in copied)
    }
}
