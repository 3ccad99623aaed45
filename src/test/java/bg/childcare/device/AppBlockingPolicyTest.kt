/*
 * Plain JUnit test of AppBlockingPolicy.shouldBlock through a helper that fixes the chosen app
 * "chosen", the safe app "safe", the current boot count 1 and the time 100, and varies the other
 * inputs one at a time.
 */
package bg.childcare.device

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppBlockingPolicyTest {
    private fun blocks(
        target: String = "game", enabled: Boolean = true, learning: Boolean = true, deadline: Long = 0L,
        boot: Int = 1, night: Boolean = false,
    ) = AppBlockingPolicy.shouldBlock(target, setOf("chosen"), setOf("safe"), enabled, deadline, boot, 1, 100L, learning, night)

    @Test
    fun blocksTargetsWithoutALiveGrantAndEveryTargetInGoodNight() {
        assertTrue(blocks())
        assertFalse(blocks(enabled = false))
        assertFalse(blocks("safe"))
        assertFalse(blocks(learning = false))
        assertTrue(blocks("chosen", learning = false))
        assertFalse(blocks(deadline = Long.MAX_VALUE))
        // A deadline of 101 is still open at time 100, while a deadline equal to 100 has already
        // expired.
        assertFalse(blocks(deadline = 101L))
        assertTrue(blocks(deadline = 100L))
        // A grant from another boot (2 instead of 1) no longer counts.
        assertTrue(blocks(deadline = 101L, boot = 2))
        // Good night blocks even under an unlimited grant.
        assertTrue(blocks(deadline = Long.MAX_VALUE, night = true))
    }
}
