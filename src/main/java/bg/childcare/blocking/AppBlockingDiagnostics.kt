/*
 * Builds a plain-text diagnostic report and a short recovery message from AppBlockingStore state,
 * the cloud billing runtime, the power manager and the last recorded process exit. Both public
 * functions read the disable reason the same way: the `disable_reason` key in `store.prefs` comes
 * first, and `recovery_reason` in `store.diagnostics` is the fallback. Stored timestamps go
 * through `date`, so a missing value (stored as 0) prints as unknown.
 */
package bg.childcare.blocking

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import bg.childcare.BuildConfig
import bg.childcare.billing.cloud.CloudBillingRuntime
import java.text.DateFormat
import java.util.Date

internal object AppBlockingDiagnostics {
  /**
   * Returns an empty string while blocking is enabled, and also when the reason is missing or not
   * one of the four known codes, so an empty result means there is nothing to explain.
   */
  fun recoveryDescription(store: AppBlockingStore): String {
    if (store.enabled) return ""
    return when (store.prefs.getString("disable_reason", null) ?: store.diagnostics.getString("recovery_reason", null)) {
      "volume_sequence" -> "Заключването е изключено чрез аварийната комбинация на бутоните за звук."
      "parent_pin" -> "Заключването е изключено чрез родителския авариен PIN."
      "launch_failure" -> "Задачите не успяха да се отворят. За безопасност заключването е изключено. Активирай го отново с PIN и включи Достъпност."
      "parent_settings" -> "Заключването е изключено от родителските настройки."
      else -> ""
    }
  }

  fun summary(context: Context, store: AppBlockingStore): String =
    buildString {
      appendLine("Childcare ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
      appendLine("package=${context.packageName}")
      appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}; Android=${Build.VERSION.RELEASE}; API=${Build.VERSION.SDK_INT}")
      appendLine("policy_enabled=${store.enabled}; learning_mode=${store.learningMode}")
      appendLine("accessibility_enabled=${store.serviceEnabled()}; service_connected=${AppBlockingService.isConnected()}")
      // Sorting keeps the package list in the same order in every report, whatever order the set
      // returns.
      appendLine("protected_call_packages=${store.trustedCallPackages.sorted().joinToString(",")}")
      val cloudRuntime = CloudBillingRuntime.get(context)
      appendLine("cloud_configured=${cloudRuntime.configured}; cloud_allows_restriction=${store.cloudAllowsRestriction}")
      // Only status codes shaped like constants are reported; anything else shows as unknown.
      appendLine("cloud_entitlement_valid=${cloudRuntime.hasEntitlement()}; cloud_status=${cloudRuntime.status.takeIf { it.matches(Regex("[A-Z][A-Z0-9_]{0,63}")) } ?: "unknown"}")
      // Checks run in order, so a store without access reports none even if a deadline is stored.
      appendLine("access=" + when {
        !store.granted() -> "none"
        store.deadline == Long.MAX_VALUE -> "unlimited"
        else -> "timed; remaining_seconds=${maxOf(0L, (store.deadline - SystemClock.elapsedRealtime()) / 1000)}"
      })
      // Follows the same lookup order as recoveryDescription, but prints unknown instead of an
      // empty string when neither key is set.
      appendLine("disable_reason=${store.prefs.getString("disable_reason", null) ?: store.diagnostics.getString("recovery_reason", "unknown")}")
      appendLine("disabled_at=${date(store.prefs.getLong("disabled_at", 0))}")
      appendLine("last_service_result=${store.diagnostics.getString("result", "unknown")}")
      appendLine("last_connected_at=${date(store.diagnostics.getLong("connected_at", 0))}")
      appendLine("last_disconnected_at=${date(store.diagnostics.getLong("disconnected_at", 0))}")
      appendLine("last_launch_result=${store.diagnostics.getString("launch_result", "unknown")}")
      appendLine("last_launch_result_at=${date(store.diagnostics.getLong("launch_result_at", 0))}")
      val powerManager = context.getSystemService(PowerManager::class.java)
      // The bracketed note says this Android flag alone does not show the Samsung Never sleeping
      // setting.
      appendLine("android_battery_optimization_exempt=${powerManager.isIgnoringBatteryOptimizations(context.packageName)} (не доказва Samsung Never sleeping)")
      appendLine(lastExit(context))
      append("Само техническа диагностика. Последното спиране на процеса само по себе си не доказва причината за отказ на заключването.")
    }

  /**
   * Any value of zero or less, including the 0 defaults passed above, prints as unknown; other
   * values are read as epoch milliseconds and shown in the short date-time style of the default
   * locale.
   */
  private fun date(time: Long) =
    if (time <= 0L) "unknown" else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(time))

  private fun lastExit(context: Context): String {
    // getHistoricalProcessExitReasons requires API 30, so older devices get a fixed line instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "last_process_exit=unavailable (Android < 11)"
    return runCatching {
      val activityManager = context.getSystemService(ActivityManager::class.java)
      // A pid of 0 matches any process of this package, and a limit of 1 returns only the most
      // recent record; the return inside the inline lambda leaves lastExit directly.
      val info = activityManager
        .getHistoricalProcessExitReasons(context.packageName, 0, 1)
        .firstOrNull() ?: return "last_process_exit=unknown"
      // The numeric reason code is always printed, even for codes that fall through to the generic
      // label.
      val reason = when (info.reason) {
        ApplicationExitInfo.REASON_LOW_MEMORY -> "недостатъчна памет"
        ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE -> "срив"
        ApplicationExitInfo.REASON_ANR -> "ANR / приложението не отговаря"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "промяна на разрешение"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "системно или потребителско спиране (зависи от Android)"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "актуализация на приложението"
        else -> "друга/неустановена причина"
      }
      "last_process_exit=${info.reason} ($reason); at=${date(info.timestamp)}"
    }.getOrDefault("last_process_exit=unavailable")
  }
}
