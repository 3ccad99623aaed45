package bg.childcare.billing

/**
 * Packages that a parent navigation has just opened (for example the app's system settings) stay
 * unblocked for a short time, so the parent can finish there. Kept in memory only.
 */
object ParentNavigationWindow {
    private const val WINDOW_MILLIS = 120_000L
    private val opened = HashMap<String, Long>()

    @Synchronized
    fun record(packages: Collection<String>, nowElapsedMillis: Long) {
        packages.forEach { opened[it] = nowElapsedMillis }
    }

    /** A clock reading before the recording, as after a reboot, ends the window too. */
    @Synchronized
    fun packages(nowElapsedMillis: Long): Set<String> {
        opened.values.removeAll { nowElapsedMillis < it || nowElapsedMillis - it >= WINDOW_MILLIS }
        return opened.keys.toSet()
    }
}
