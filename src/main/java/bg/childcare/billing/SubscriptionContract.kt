/*
 * Maps each subscription period to its store product id, display price and base plan id, and
 * checks purchase data against the two known product ids. Entitlement needs both backend
 * verification and a PURCHASED state, so an unverified or pending purchase grants nothing.
 */
package bg.childcare.billing

object SubscriptionContract {
    const val MONTHLY_PRODUCT_ID = "childcare_monthly_299_eur"
    const val ANNUAL_PRODUCT_ID = "childcare_annual_2999_eur"
    const val MONTHLY_DISPLAY_PRICE = "2,99 € / месец"
    const val ANNUAL_DISPLAY_PRICE = "29,99 € / година"
    const val BILLING_PROVIDER = "Google Play Billing"

    fun productId(period: SubscriptionPeriod): String = when (period) {
        SubscriptionPeriod.MONTHLY -> MONTHLY_PRODUCT_ID
        SubscriptionPeriod.ANNUAL -> ANNUAL_PRODUCT_ID
    }

    fun displayPrice(period: SubscriptionPeriod): String = when (period) {
        SubscriptionPeriod.MONTHLY -> MONTHLY_DISPLAY_PRICE
        SubscriptionPeriod.ANNUAL -> ANNUAL_DISPLAY_PRICE
    }

    /**
     * The result is the period's id, a hyphen, then "autorenew" or "prepaid", so a false flag
     * always gives an id ending in "-prepaid".
     */
    fun basePlanId(period: SubscriptionPeriod, autoRenew: Boolean): String {
        val suffix = if (autoRenew) "autorenew" else "prepaid"
        return "${period.id}-$suffix"
    }

    fun isExpectedProduct(productIds: Collection<String>): Boolean =
        productIds.any { it == MONTHLY_PRODUCT_ID || it == ANNUAL_PRODUCT_ID }

    /**
     * A null request gives false, and the request must be one of the two known ids and also appear
     * in productIds.
     */
    fun matchesRequestedProduct(productIds: Collection<String>, requestedProductId: String?): Boolean =
        requestedProductId != null &&
            isExpectedProduct(listOf(requestedProductId)) &&
            productIds.contains(requestedProductId)

    fun canGrantEntitlement(verifiedByBackend: Boolean, purchaseState: PurchaseState): Boolean =
        verifiedByBackend && purchaseState == PurchaseState.PURCHASED
}
