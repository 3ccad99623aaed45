/*
 * Shows a fixed bedtime picture that rocks like a hanging cradle while it can be seen. Each attach
 * and visibility callback calls updateMotion. It keeps one endless ±3° rotation running while the
 * view is attached and shown, its window is visible and animations are enabled. In every other
 * case, and on detach, it cancels the animation and sets the view upright.
 */
package bg.childcare

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

class GoodNightCradleView(context: Context) : ImageView(context) {
    private var cradleMotion: ObjectAnimator? = null

    init {
        tag = "good-night-cradle"
        contentDescription = "Спяща сова под звездна завивка в лунна люлка"
        setImageResource(R.drawable.good_night_cradle)
        scaleType = ScaleType.FIT_CENTER
        isClickable = false
        isFocusable = false
        // Decorative: accessibility services skip this view.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // The pivot is at top center, 4% down, so the bottom swings the most.
        pivotX = width * 0.5f
        pivotY = height * 0.04f
    }

    private fun updateMotion() {
        if (isAttachedToWindow && windowVisibility == VISIBLE && isShown && ValueAnimator.areAnimatorsEnabled()) {
            // The null check keeps a single animator, so repeated callbacks while visible do not
            // restart the swing.
            if (cradleMotion == null) {
                cradleMotion = ObjectAnimator.ofFloat(this, "rotation", -3f, 3f).apply {
                    duration = 4_000L
                    // Reversing over 4 s gives a full swing out and back every 8 s.
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = AccelerateDecelerateInterpolator()
                    start()
                }
            }
        } else {
            cradleMotion?.cancel()
            cradleMotion = null
            rotation = 0f
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateMotion()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateMotion()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        updateMotion()
    }

    override fun onDetachedFromWindow() {
        cradleMotion?.cancel()
        cradleMotion = null
        rotation = 0f
        super.onDetachedFromWindow()
    }
}
