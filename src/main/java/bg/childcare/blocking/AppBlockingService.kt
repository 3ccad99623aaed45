package bg.childcare.blocking

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import androidx.core.content.edit
import bg.childcare.billing.ParentNavigationWindow
import java.lang.ref.WeakReference

/**
 * Brings the learning screen up over an app that AppBlockingStore blocks, and offers the
 * volume-key emergency exit of R.string.blocking_volume_exit_instructions.
 */
class AppBlockingService : AccessibilityService() {
    private val pressed = ArrayList<Pair<Int, Long>>()

    override fun onServiceConnected() {
        super.onServiceConnected()
        connected = true
        record("connected", "connected_at")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val target = event.packageName?.toString() ?: return
        if (target == packageName || learningInFront()) return
        val store = AppBlockingStore(this)
        if (!store.blocks(target)) return
        val shown = runCatching {
            startActivity(Intent(this, AppBlockingActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ))
        }.isSuccess
        val result = if (shown) "shown" else "failed"
        store.diagnostics.edit {
            putString("result", result).putString("launch_result", result)
            putLong("launch_result_at", System.currentTimeMillis())
        }
        // A lock whose learning screen can't open would trap the child: it is turned off.
        if (!shown) {
            val persisted = runCatching { store.disable("launch_failure") }.isSuccess
            store.diagnostics.edit { putString("recovery_reason", "launch_failure").putBoolean("recovery_persisted", persisted) }
        }
    }

    /** 3 × volume up, then 3 × volume down, within 5 seconds; any other key or a timeout starts over. */
    override fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return false
        pressed += event.keyCode to event.eventTime
        // Only the newest presses that begin the sequence within the time limit are kept.
        while (pressed.isNotEmpty() && (event.eventTime - pressed[0].second > EXIT_WINDOW_MILLIS ||
                pressed.map { it.first } != EXIT_SEQUENCE.take(pressed.size))) pressed.removeAt(0)
        if (pressed.size == EXIT_SEQUENCE.size) {
            pressed.clear()
            AppBlockingStore(this).takeIf { it.enabled }?.disable("volume_sequence")
        }
        // The keys still change the volume.
        return false
    }

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        stopped()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        stopped()
        super.onDestroy()
    }

    private fun stopped() {
        connected = false
        record("stopped", "disconnected_at")
    }

    private fun record(result: String, timeKey: String) = AppBlockingStore(this).diagnostics.edit {
        putString("result", result).putLong(timeKey, System.currentTimeMillis())
    }

    companion object {
        private const val EXIT_WINDOW_MILLIS = 5_000L
        private val EXIT_SEQUENCE = List(3) { KeyEvent.KEYCODE_VOLUME_UP } + List(3) { KeyEvent.KEYCODE_VOLUME_DOWN }
        @Volatile private var connected = false
        @Volatile private var front: WeakReference<Activity>? = null

        fun isConnected(): Boolean = connected

        /** The packages the intent opens stay unblocked for a short time, as the parent asked for them. */
        fun beforeProtectedNavigation(context: Context, intent: Intent) {
            val packages = (intent.component?.packageName ?: intent.`package`)?.let(::listOf)
                ?: context.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.packageName }
            ParentNavigationWindow.record(packages, SystemClock.elapsedRealtime())
        }

        fun onLearningActivityResumed(activity: Activity) { front = WeakReference(activity) }

        fun onLearningActivityPaused(activity: Activity) { if (front?.get() === activity) front = null }

        /** Whether a screen that reported itself is resumed and, where the platform tells, on top. */
        private fun learningInFront(): Boolean {
            val state = when (val activity = front?.get()) {
                is AppBlockingActivity -> activity.learningWindowState
                is AppBlockingSetupActivity -> activity.learningWindowState
                else -> return false
            }
            return state.resumed && (state.topResumed || !state.topResumedCallbacksSupported)
        }
    }
}
