package bg.childcare.billing

/**
 * One pricing phase of an offer: billingPeriod is an ISO 8601 period such as "P1M"; recurrenceMode
 * is 1 (infinite), 2 (finite, billingCycleCount times) or 3 (non-recurring).
 */
data class SubscriptionPricePhase(
    val formattedPrice: String,
    val billingPeriod: String,
    val recurrenceMode: Int,
    val billingCycleCount: Int,
)
