/*
 * Holds one priced subscription offer and turns its phases into Bulgarian review text, one
 * paragraph per phase. Equality with another quote is data-class equality over product, base plan,
 * offer token and phases.
 */
package bg.childcare.billing

data class SubscriptionQuote(
    val productId: String,
    val basePlanId: String,
    val offerToken: String,
    val phases: List<SubscriptionPricePhase>
) {
    /**
     * True when the current quote equals this reviewed one and has at least one phase.
     */
    fun matchesReviewed(current: SubscriptionQuote): Boolean =
        this == current && phases.isNotEmpty()

    // Recurrence modes: 1 = infinite, 2 = finite, 3 = non-recurring.
    fun reviewText(): String = phases.joinToString("\n\n") { phase ->
        val period = period(phase.billingPeriod)
        // The period text comes from period(), so a phase priced at some amount per "P1M" reads as
        // that price "за 1 месец".
        val cadence = "${phase.formattedPrice} за $period"
        when (phase.recurrenceMode) {
            1 ->
                "$cadence. Автоматично подновяване за същия период до отмяна в Google Play."

            // With billingCycleCount 1 the singular "плащане" is used; any other count, such as 3,
            // uses "плащания".
            2 ->
                "$cadence × ${phase.billingCycleCount} " +
                    "${if (phase.billingCycleCount == 1) "плащане" else "плащания"}, след това следващият посочен период."

            3 ->
                "$cadence. Без автоматично подновяване."

            else -> "$cadence. Условията за подновяване не са налични."
        }
    } + "\n\nПлатежният метод и окончателното потвърждение се управляват от Google Play."

    private fun period(value: String): String {
        // Only a single-unit duration with a count from 1 upward matches, such as "P3M"; "P1Y2M"
        // or "P0D" is returned unchanged.
        val match = Regex("""P([1-9][0-9]*)([DWMY])""").matchEntire(value) ?: return value
        val count = match.groupValues[1]
        // The regex admits only D, W, M or Y, so the else branch is always years; counts cannot
        // have leading zeros, so comparing with "1" is exact.
        return when (match.groupValues[2]) {
            "D" -> "$count " + if (count == "1") "ден" else "дни"
            "W" -> "$count " + if (count == "1") "седмица" else "седмици"
            "M" -> "$count " + if (count == "1") "месец" else "месеца"
            else -> "$count " + if (count == "1") "година" else "години"
        }
    }
}
