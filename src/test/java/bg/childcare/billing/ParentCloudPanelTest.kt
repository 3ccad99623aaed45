/*
 * Shows ParentCloudPanel in a plain activity and checks its status line at three points: before
 * sign-in, after a restore with no subscription, and after a refused request for a sign-in code.
 */
package bg.childcare.billing

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import bg.childcare.billing.cloud.TestEntitlement
import bg.childcare.core.ParentSettings
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentCloudPanelTest {
    /**
     * Clears any manager that TestEntitlement placed in CloudBillingRuntime, so later tests start
     * without one.
     */
    @After fun reset() = TestEntitlement.reset()

    @Test fun panelShowsCloudStatusAndResults() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val panel = ParentCloudPanel(activity, ParentSettings(2, listOf("math"), "learning", "unlock", 3, emptyList()))
        activity.setContentView(panel.view)
        val views = (panel.view as ViewGroup).let { group -> (0 until group.childCount).map(group::getChildAt) }
        // The status line is the panel's second child.
        val status = views[1] as TextView
        assertTrue(status.text.startsWith("Състояние: PARENT_SIGN_IN_REQUIRED"))
        panel.restore()
        assertTrue("Грешка: NO_SUBSCRIPTION" in status.text)
        // The code request runs on the panel's worker; its refusal comes back to the UI thread.
        (views.first { it is EditText } as EditText).setText("без адрес")
        views.first { it is Button && it.text == "Изпрати код за вход" }.performClick()
        // Polls up to 300 times, running the main looper and sleeping 10 ms each round, about 3 s
        // in all; on timeout the failure shows the last status.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if ("Грешка: INVALID_EMAIL" in status.text) return
            Thread.sleep(10)
        }
        fail(status.text.toString())
    }
}
