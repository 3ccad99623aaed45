package bg.childcare.billing

/** The subscription periods on offer; `id` starts the base-plan id ("<id>-autorenew" / "<id>-prepaid"). */
enum class SubscriptionPeriod(val id: String) {
    MONTHLY("monthly"),
    ANNUAL("annual"),
}
