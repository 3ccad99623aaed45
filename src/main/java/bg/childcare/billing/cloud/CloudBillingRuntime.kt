/*
 * Builds one process-wide CloudBillingManager on the first call and returns it afterwards. It
 * wires a config, an HTTPS transport, a signer, a session store and a monotonic clock. The context
 * passed on later calls is ignored.
 */
package bg.childcare.billing.cloud

import android.content.Context
import android.os.SystemClock

/** Lazily creates the single CloudBillingManager. */
object CloudBillingRuntime {
    @Volatile private var instance: CloudBillingManager? = null

    fun get(context: Context): CloudBillingManager =
        instance ?: synchronized(this) {
            // A second null check inside the lock stops two racing threads from both building a
            // manager.
            instance ?: run {
                // The system property points the cloud at another host, such as the stand-in.
                val config = CloudConfig.fromValues(
                    System.getProperty("childcare.cloud.url") ?: "https://api.example",
                    "{\"device-v1\":\"2X/tXn73TRebo+CrQe9c/voBeC7eWR8gmQCWWQCAfrE=\"}"
                )
                // The session store gets the application context, so it never holds an Activity.
                CloudBillingManager(
                    config,
                    HttpsCloudTransport(config),
                    AndroidInstallationSigner(),
                    AndroidSessionStore(context.applicationContext),
                    object : MonotonicClock {
                        // elapsedRealtime keeps counting through sleep and ignores wall-clock
                        // changes.
                        override fun elapsedRealtimeMillis(): Long = SystemClock.elapsedRealtime()
                    }
                ).also { instance = it }
            }
        }
}
