/*
 * Checks pure billing rules: when the cloud allows restriction, how long parent navigation
 * packages stay unblocked, how a subscription quote is worded and matched, and which products and
 * purchase states can grant an entitlement. ParentNavigationWindow keeps what record stores
 * between calls, so the records made here remain for later calls in the same process.
 */
package bg.childcare.billing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingPolicyTest {
    @Test fun restrictionNeedsConfiguredCloudAndVerifiedEntitlement() {
        val flags = listOf(true, false)
        // Builds all eight combinations of the three flags; exactly one of them, true, true,
        // false, may restrict.
        val allowed = flags.flatMap { c -> flags.flatMap { v -> flags.map { f -> Triple(c, v, f) } } }
            .filter { (c, v, f) -> CloudPurchasePolicy.mayRestrict(c, v, f) }
        assertEquals(listOf(Triple(true, true, false)), allowed)
    }

    @Test fun parentNavigationPackagesStayUnblockedForTwoMinutes() {
        // A package recorded at 1_000 stays listed through 120_999 and is gone at 121_000, a
        // window of 120_000 ms with an exclusive end. A time before the record, such as 4_999
        // against a record at 5_000, is outside the window too.
        ParentNavigationWindow.record(listOf("com.example.settings"), 1_000)
        assertTrue("com.example.settings" in ParentNavigationWindow.packages(120_999))
        assertFalse("com.example.settings" in ParentNavigationWindow.packages(121_000))
        ParentNavigationWindow.record(listOf("com.example.settings"), 5_000)
        assertFalse("com.example.settings" in ParentNavigationWindow.packages(4_999))
    }

    @Test fun quoteReviewTextAndContractMatchTheOfferedPlans() {
        // Mode 2 with cycles reads as a count of payments, singular for 1. Mode 1 renews the same
        // period. Mode 3 does not renew and shows P1Y6M unchanged. Mode 9 has no known renewal
        // terms.
        fun phase(period: String, mode: Int, cycles: Int = 0) = SubscriptionPricePhase("2,99 €", period, mode, cycles)
        val quote = SubscriptionQuote(SubscriptionContract.MONTHLY_PRODUCT_ID, "monthly-autorenew", "offer",
            listOf(phase("P1M", 2, 3), phase("P12W", 2, 1), phase("P1Y", 1), phase("P1Y6M", 3), phase("P2D", 9)))
        assertEquals(listOf(
            "2,99 € за 1 месец × 3 плащания, след това следващият посочен период.",
            "2,99 € за 12 седмици × 1 плащане, след това следващият посочен период.",
            "2,99 € за 1 година. Автоматично подновяване за същия период до отмяна в Google Play.",
            "2,99 € за P1Y6M. Без автоматично подновяване.",
            "2,99 € за 2 дни. Условията за подновяване не са налични.",
            "Платежният метод и окончателното потвърждение се управляват от Google Play.",
        ), quote.reviewText().split("\n\n"))
        // A quote matches an equal reviewed copy but not one with a phase dropped, and an empty
        // phase list never matches, not even itself.
        assertTrue(quote.matchesReviewed(quote.copy()))
        assertFalse(quote.matchesReviewed(quote.copy(phases = quote.phases.drop(1))))
        assertFalse(quote.copy(phases = emptyList()).matchesReviewed(quote.copy(phases = emptyList())))

        assertEquals("annual-prepaid", SubscriptionContract.basePlanId(SubscriptionPeriod.ANNUAL, false))
        assertEquals("monthly-autorenew", SubscriptionContract.basePlanId(SubscriptionPeriod.MONTHLY, true))
        val owned = listOf(SubscriptionContract.ANNUAL_PRODUCT_ID)
        assertTrue(SubscriptionContract.matchesRequestedProduct(owned, SubscriptionContract.ANNUAL_PRODUCT_ID))
        assertFalse(SubscriptionContract.matchesRequestedProduct(owned, SubscriptionContract.MONTHLY_PRODUCT_ID))
        // A list with a second product id fails even for that id, and a null request fails.
        assertFalse(SubscriptionContract.matchesRequestedProduct(owned + "other", "other"))
        assertFalse(SubscriptionContract.matchesRequestedProduct(owned, null))
        // Only a true flag together with PURCHASED may grant an entitlement.
        assertTrue(SubscriptionContract.canGrantEntitlement(true, PurchaseState.PURCHASED))
        assertFalse(SubscriptionContract.canGrantEntitlement(true, PurchaseState.PENDING))
        assertFalse(SubscriptionContract.canGrantEntitlement(false, PurchaseState.PURCHASED))
    }
}
