/*
 * Not a test: starts the app's launcher activity under Robolectric and prints its screen as an
 * indented view tree. Run it with `mvn -B test -Dtest=LaunchApp`.
 */
package bg.childcare

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import bg.childcare.blocking.AppBlockingActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(AppBlockingActivity::class.java).setup().visible().get()
        print(activity.findViewById<View>(android.R.id.content) ?: return, 0)
    }

    private fun print(view: View, depth: Int) {
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val description = view.contentDescription?.let { " [$it]" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + text + description)
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), depth + 1) }
    }
}
