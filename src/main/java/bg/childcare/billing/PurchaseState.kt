package bg.childcare.billing

/** The state of a store purchase; only PURCHASED may grant anything. */
enum class PurchaseState {
    UNSPECIFIED,
    PURCHASED,
    PENDING,
}
