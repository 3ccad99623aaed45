package bg.childcare.device

object AppBlockingPolicy {
    /**
     * Protected packages and a disabled lock are never blocked. Learning mode blocks every other
     * package, the older mode only the selected ones. A live grant lets them through, except while
     * good night is active: Long.MAX_VALUE has no time limit, a finite deadline holds only in the
     * boot that stored it and until it is reached.
     */
    fun shouldBlock(
        targetPackage: String, selectedPackages: Set<String>, protectedPackages: Set<String>,
        enabled: Boolean, deadlineElapsedMillis: Long, eventBoot: Int, currentBoot: Int,
        nowElapsedMillis: Long, learningMode: Boolean, goodNightActive: Boolean,
    ): Boolean {
        if (!enabled || targetPackage in protectedPackages) return false
        if (!learningMode && targetPackage !in selectedPackages) return false
        val granted = deadlineElapsedMillis == Long.MAX_VALUE ||
            (eventBoot == currentBoot && nowElapsedMillis < deadlineElapsedMillis)
        return goodNightActive || !granted
    }
}
