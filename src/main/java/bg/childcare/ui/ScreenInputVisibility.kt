/*
 * Keeps the focused text field of a scroll view visible while the system bars and the on-screen
 * keyboard take up space. install pads the shell view by the window insets and posts reveal when
 * the keyboard is showing. A global layout listener, added on attach and removed on detach, also
 * posts reveal when the focused field lies partly outside the scroll view's visible area.
 */
package bg.childcare.ui

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ScrollView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object ScreenInputVisibility {
    // Scrolls the focused text field into view, leaving a small margin below it.
    private fun reveal(root: ScrollView) {
        val focused = root.takeIf(View::isAttachedToWindow)
            ?.findFocus() as? EditText ?: return
        if (!focused.isShown || !focused.hasWindowFocus()) return
        // This is 24 dp in pixels, so at density 2.0 it is 48 px.
        val padding = (24 * focused.resources.displayMetrics.density).toInt()
        focused.requestRectangleOnScreen(
            Rect(0, 0, focused.width, focused.height + padding),
            true,
        )
    }

    fun install(shell: View, scroll: ScrollView) {
        ViewCompat.setOnApplyWindowInsetsListener(shell) { view, insets ->
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars(),
            )
            val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Keyboard height only counts from API 30 on. The bottom padding takes the larger
            // value, so a 48 px nav bar and an 800 px keyboard give 800.
            val imeBottom =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) keyboard.bottom else 0
            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                maxOf(systemBars.bottom, imeBottom),
            )
            if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
                // Posted so that reveal runs after the new padding has been laid out.
                scroll.post { reveal(scroll) }
            }
            // Returned unconsumed so that child views still receive the insets.
            insets
        }
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val focused = scroll.findFocus() as? EditText ?: return@OnGlobalLayoutListener
            if (!focused.isShown) return@OnGlobalLayoutListener
            val visible = Rect()
            val focusedLocation = IntArray(2)
            scroll.getGlobalVisibleRect(visible)
            focused.getLocationOnScreen(focusedLocation)
            val scrollVisibleHeight = visible.height()
            // With a visible area of 100..900, a field at y 880 that is 60 tall ends at 940 and
            // counts as hidden. A scroll view with no visible height is skipped.
            val partiallyHidden = scrollVisibleHeight > 0 &&
                (focusedLocation[1] < visible.top ||
                    focusedLocation[1] + focused.height > visible.bottom)
            if (partiallyHidden) scroll.post { reveal(scroll) }
        }
        var removeListener: (() -> Unit)? = null
        // The layout listener is only added on an attach event received after install.
        shell.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(attachedView: View) {
                    attachedView.viewTreeObserver.addOnGlobalLayoutListener(
                        layoutListener,
                    )
                    removeListener = {
                        val observer = attachedView.viewTreeObserver
                        if (observer.isAlive) {
                            observer.removeOnGlobalLayoutListener(layoutListener)
                        }
                    }
                }

                override fun onViewDetachedFromWindow(detachedView: View) {
                    removeListener?.invoke()
                    removeListener = null
                }
            },
        )
    }
}
