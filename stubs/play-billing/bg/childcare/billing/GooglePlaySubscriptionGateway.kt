// Stand-in for the app's Google Play Billing adapter: Google Play Billing is not served here, so
// this plain replacement answers as a store account that holds no subscription. A purchase ends in
// BILLING_UNAVAILABLE and a restore in NO_SUBSCRIPTION; it never reports a purchase.
package bg.childcare.billing

class GooglePlaySubscriptionGateway {
    /** What the store reports back to the caller's listener. */
    sealed class Event {
        data class Purchase(
            val productIds: List<String>,
            val purchaseToken: String,
            val purchaseState: PurchaseState,
            val requestedProductId: String?,
            val basePlanId: String,
            val restorable: Boolean,
        ) : Event()

        data class Failure(val code: String) : Event()
    }

    /** Starts the store's checkout for the product's base plan. */
    fun purchase(productId: String, basePlanId: String, listener: (Event) -> Unit) {
        listener(Event.Failure("BILLING_UNAVAILABLE"))
    }

    /** Reports the account's current subscriptions as restorable purchases. */
    fun restore(listener: (Event) -> Unit) {
        listener(Event.Failure("NO_SUBSCRIPTION"))
    }
}
