/*
 * Shows a pencil character that cycles through four pose images while it tilts and bobs. A linear
 * 6.4 s animator, started on attach, picks the pose and sets rotation and vertical offset from
 * progress. It is cancelled on detach.
 */
package bg.childcare

import android.animation.ValueAnimator
import android.content.Context
import android.provider.Settings
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import kotlin.math.sin

class PencilLessonView(context: Context) : ImageView(context) {
    private val density = resources.displayMetrics.density
    private var animator: ValueAnimator? = null
    private var currentPose = 0
    private val poses = intArrayOf(
        R.drawable.pencil_lesson_wooden_v3,
        R.drawable.pencil_lesson_pointing,
        R.drawable.pencil_lesson_wink,
        R.drawable.pencil_lesson_thumbs_up
    )

    init {
        // Full width, with a fixed height of 290 dp.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (290 * density).toInt())
        scaleType = ScaleType.FIT_CENTER
        setImageResource(poses[0])
        contentDescription = "Моливчето показва задачата, намига и вдига палец"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val scale = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        // A duration scale of 0 means animations are off, so the view stays still on the first
        // pose.
        if (scale == 0f) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 6_400L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                val progress = it.animatedValue as Float
                // Over 6.4 s: pose 0 until 960 ms, pose 1 until 3520 ms, pose 2 until 4480 ms,
                // pose 3 until 5760 ms, then pose 0 again.
                val pose = when {
                    progress < 0.15f -> 0
                    progress < 0.55f -> 1
                    progress < 0.70f -> 2
                    progress < 0.90f -> 3
                    else -> 0
                }
                // The drawable is changed only when the pose differs, not on every frame.
                if (pose != currentPose) {
                    currentPose = pose
                    setImageResource(poses[pose])
                }
                val radians = progress * Math.PI
                // Tilt makes one sine period per cycle (±2.5°) and the bob makes two (±5 dp). Both
                // are zero at progress 0 and 1, so the loop has no jump.
                rotation = sin(radians * 2).toFloat() * 2.5f
                translationY = density * 5f * sin(radians * 4).toFloat()
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }
}
