package bg.childcare.blocking

/**
 * Whether a screen that reported itself to AppBlockingService is resumed and, where the platform
 * has top-resumed callbacks, the top resumed one.
 */
class LearningWindowState(val topResumedCallbacksSupported: Boolean) {
    @Volatile var resumed = false
    @Volatile var topResumed = false
}
