package bg.childcare.blocking

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.telecom.InCallService
import android.telecom.TelecomManager

/** The packages of the system's call screens, which stay unblocked during a call. */
class SystemCallUiPackages(private val context: Context) {
    /** The system apps' in-call services and the system dialer; a failing lookup adds nothing. */
    fun packages(): Set<String> = buildSet {
        runCatching {
            context.packageManager.queryIntentServices(Intent(InCallService.SERVICE_INTERFACE), 0)
                .filter { (it.serviceInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 }
                .forEach { add(it.serviceInfo.packageName) }
        }
        runCatching { context.getSystemService(TelecomManager::class.java)?.systemDialerPackage?.let(::add) }
    }
}
