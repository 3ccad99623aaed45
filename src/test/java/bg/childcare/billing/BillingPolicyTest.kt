package bg.childcare.billing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingPolicyTest {
    @Test fun restrictionNeedsConfiguredCloudAndVerifiedEntitlement() {
        val flags = listOf(true, false)
        val allowed = flags.flatMap { c -> flags.flatMap { v -> flags.map { f -> Triple(c, v, f) } } }
            .filter { (c, v, f) -> CloudPurchasePolicy.mayRestrict(c, v, f) }
        assertEquals(listOf(Triple(true, true, false)), allowed)
    }

    @Test fun parentNavigationPackagesStayUnblockedForTwoMinutes() {
        ParentNavigationWindow.record(listOf("com.example.settings"), 1_000)
        assertTrue("com.example.settings" in ParentNavigationWindow.packages(120_999))
        assertFalse("com.example.settings" in ParentNavigationWindow.packages(121_000))
        ParentNavigationWindow.record(listOf("com.example.settings"), 5_000)
        assertFalse("com.example.settings" in ParentNavigationWindow.packages(4_999))
    }
}
