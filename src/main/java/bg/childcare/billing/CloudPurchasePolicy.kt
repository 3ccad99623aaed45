package bg.childcare.billing

/** Whether the paid restriction may run. */
object CloudPurchasePolicy {
    /**
     * Restriction needs a configured cloud and a verified, unexpired entitlement. A revoked
     * entitlement only takes restriction away; nothing stands in for the entitlement.
     */
    fun mayRestrict(cloudConfigured: Boolean, entitlementValid: Boolean, entitlementRevoked: Boolean): Boolean =
        cloudConfigured && entitlementValid && !entitlementRevoked
}
