/*
 * Hosts the learning screen for app blocking, passing its lifecycle to AppBlockingService and
 * reading policy from a new AppBlockingStore in each method. Resume, pause, focus and top-resumed
 * callbacks update learningWindowState and tell the service whether the screen is in front. On
 * resume, relockIfNeeded lets good-night handling act first, then reopens the learning task once
 * per store epoch. The grant and disable overrides return DeviceAccessController results and turn
 * any thrown error into UNAVAILABLE.
 */
package bg.childcare.blocking

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import bg.childcare.MainActivity
import bg.childcare.core.AtomicParentConfig
import bg.childcare.device.DeviceAccessController

class AppBlockingActivity : MainActivity() {
  /**
   * The flag is true on Android 10 (Q) and later, the releases that deliver top-resumed callbacks.
   */
  internal val learningWindowState = LearningWindowState(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
  /**
   * -1 means no epoch has triggered a relock yet.
   */
  private var resetEpoch = -1L

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (!AppBlockingProbeGuard.allows(this)) finish()
  }

  override fun onResume() {
    super.onResume()
    learningWindowState.resumed = true
    AppBlockingService.onLearningActivityResumed(this)
    relockIfNeeded()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) AppBlockingService.onLearningActivityResumed(this)
  }

  // Reopens the learning task at most once per lock epoch.
  internal fun relockIfNeeded() {
    if (showGoodNightIfNeeded() || resumeAfterGoodNightIfNeeded()) return
    val store = AppBlockingStore(this)
    // Example: if resetEpoch and store.epoch are both 5, nothing happens; once epoch becomes 6,
    // the task opens once and 6 is recorded.
    if (!store.enabled || !store.cloudAllowsRestriction || store.granted() || resetEpoch == store.epoch) return
    // Recorded before opening, so a resume caused by the reopen does not open the task again.
    resetEpoch = store.epoch
    openLearningTaskForRelock()
  }

  override fun onParentLearningSettingsChanged() { AppBlockingStore(this).revokeGrant() }
  override fun goodNightRestrictionActive(): Boolean {
    val store = AppBlockingStore(this)
    return store.enabled && store.cloudAllowsRestriction && store.serviceEnabled() && AppBlockingService.isConnected()
  }
  /**
   * The last expression, the epoch, is the result; both reads happen under the shared
   * parent-config lock.
   */
  override fun learningGrantRevision(): Long? = synchronized(AtomicParentConfig.lock) {
    val store = AppBlockingStore(this)
    store.goodNightWindow
    store.epoch
  }

  override fun learningControlStatus(): String? {
    val store = AppBlockingStore(this)
    val goodNightWindow = store.goodNightWindow
    // The first failing condition wins, so a disabled accessibility service is reported before a
    // disconnected one.
    return when {
      !store.enabled -> "Учебното заключване е изключено. ${AppBlockingDiagnostics.recoveryDescription(store)}"
      !store.cloudAllowsRestriction -> "Учебното ограничение чака проверка на абонамента. Достъпът до телефона е свободен."
      !store.serviceEnabled() -> "Учебното заключване не работи: разрешението за Достъпност е изключено."
      !AppBlockingService.isConnected() -> "Учебното заключване не работи: услугата на Android не е свързана."
      goodNightWindow != null -> "Лека нощ е активно до ${goodNightWindow.endLabel}. Задачите не отключват телефона."
      store.granted() -> "Учебното заключване е активно. В момента достъпът е разрешен."
      else -> "Учебното заключване е активно. Приложенията чакат всички зададени верни отговори."
    }
  }

  override fun grantCompletedLearningAccess(durationMinutes: Int?) = runCatching {
    // A failed check throws, and runCatching maps that to UNAVAILABLE.
    check(AppBlockingService.isConnected())
    AppBlockingStore(this).grantLearning(learningSession(), durationMinutes)
  }.getOrDefault(DeviceAccessController.Result.UNAVAILABLE)

  override fun onLearningAccessGranted() {
    // Sends the user to the home screen in a new task; a launch failure is ignored.
    runCatching { startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
  }


  override fun onPause() {
    // Both flags are cleared before the service is told of the pause.
    learningWindowState.resumed = false; learningWindowState.topResumed = false
    AppBlockingService.onLearningActivityPaused(this); super.onPause()
  }
  override fun onTopResumedActivityChanged(isTopResumedActivity: Boolean) {
    // The superclass method is called only on releases that have it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) super.onTopResumedActivityChanged(isTopResumedActivity)
    learningWindowState.topResumed = isTopResumedActivity
    if (isTopResumedActivity) AppBlockingService.onLearningActivityResumed(this)
    else AppBlockingService.onLearningActivityPaused(this)
  }

  override fun addParentDeviceControls(form: LinearLayout) {
    Button(this).apply {
      text = "Настройка на учебното заключване"
      setOnClickListener {
        val intent = Intent(this@AppBlockingActivity, AppBlockingSetupActivity::class.java)
        // The service sees the intent before the setup screen is started.
        AppBlockingService.beforeProtectedNavigation(this@AppBlockingActivity, intent)
        this@AppBlockingActivity.startActivity(intent)
      }
    }.also(form::addView)
  }

  override fun grantPhoneAccess(durationMinutes: Int?) = runCatching {
    check(AppBlockingProbeGuard.allows(this))
    check(AppBlockingService.isConnected())
    AppBlockingStore(this).grant(durationMinutes)
    // GRANTED is returned whenever both checks pass and grant does not throw.
    DeviceAccessController.Result.GRANTED
  }.getOrDefault(DeviceAccessController.Result.UNAVAILABLE)
  override fun disableManagedRestrictions() = runCatching {
    AppBlockingStore(this).disable(); DeviceAccessController.Result.GRANTED
  }.getOrDefault(DeviceAccessController.Result.UNAVAILABLE)
}
