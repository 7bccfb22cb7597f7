/*
 * Maps the bar's 0..MAX progress linearly onto the picture's free width, so the bar, the target
 * and the dragged block share one scale. Each release is judged by check. A pass locks the bar. A
 * failure resets the bar and draws a new target, until the last allowed failure locks it. The
 * layout listener re-places both markers whenever the picture's width changes.
 */
package com.quaterix.clash.captcha

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import kotlin.math.abs
import kotlin.random.Random

/**
 * Slide captcha: a picture with a target marker at a random offset and a block that follows the
 * SeekBar below it. Releasing the bar within TOLERANCE of the target passes; otherwise the attempt
 * fails, and the MAX_FAILED-th failure ends the captcha. The listener's returned text is shown
 * under the bar.
 */
class Captcha @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface CaptchaListener {
        /** Passed; time is the ms from touching the bar to releasing it. */
        fun onAccess(time: Long): String

        /** Failed, count failures so far (below the maximum). */
        fun onFailed(count: Int): String

        /** The maximum number of failures was reached; the bar is disabled. */
        fun onMaxFailed(): String
    }

    /**
     * 40 dp in pixels, the width of both markers.
     */
    private val markerWidth = (40 * resources.displayMetrics.density).toInt()
    private val picture = FrameLayout(context)
    private val image = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        adjustViewBounds = true
    }
    private val target = View(context).apply { setBackgroundColor(Color.argb(150, 255, 255, 255)) }
    private val block = View(context).apply { setBackgroundColor(Color.argb(200, 33, 150, 243)) }
    private val seekBar = SeekBar(context).apply { max = MAX }
    private val statusTv = TextView(context).apply { gravity = Gravity.CENTER }

    private var listener: CaptchaListener? = null
    private var targetProgress = 0
    private var failedCount = 0
    /**
     * Set at every touch start, so the reported time covers only the last attempt.
     */
    private var touchTime = 0L

    init {
        orientation = VERTICAL
        picture.addView(image, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        picture.addView(target, FrameLayout.LayoutParams(markerWidth, LayoutParams.MATCH_PARENT))
        picture.addView(block, FrameLayout.LayoutParams(markerWidth, LayoutParams.MATCH_PARENT))
        addView(picture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(statusTv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Runs for every change, including the reset to 0 after a failure, so the block
                // always sits at the bar's position.
                place(block, progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {
                touchTime = SystemClock.uptimeMillis()
            }

            override fun onStopTrackingTouch(bar: SeekBar?) {
                check()
            }
        })
        // The markers can only be placed once the picture has a width.
        picture.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            place(target, targetProgress)
            place(block, seekBar.progress)
        }
        // At construction the picture has no width yet, so this places the target at 0 until the
        // layout listener repeats it.
        newTarget()
    }

    fun setBitmap(@DrawableRes resId: Int) {
        image.setImageResource(resId)
    }

    fun setCaptchaListener(listener: CaptchaListener) {
        this.listener = listener
    }

    private fun check() {
        // Example: with target 57, a release at 60 gives |60 - 57| = 3, within TOLERANCE, so it
        // passes; a release at 61 gives 4 and fails.
        if (abs(seekBar.progress - targetProgress) <= TOLERANCE) {
            // Nothing here re-enables the bar, so a passed captcha stays passed.
            seekBar.isEnabled = false
            statusTv.text = listener?.onAccess(SystemClock.uptimeMillis() - touchTime)
            return
        }
        // With MAX_FAILED 3, the first two failures call onFailed(1) and onFailed(2) and allow a
        // retry; the third calls onMaxFailed.
        failedCount++
        if (failedCount >= MAX_FAILED) {
            seekBar.isEnabled = false
            statusTv.text = listener?.onMaxFailed()
        } else {
            statusTv.text = listener?.onFailed(failedCount)
            // Resetting the progress sends the block back to the start through onProgressChanged.
            seekBar.progress = 0
            newTarget()
        }
    }

    /**
     * Never near the start, so the bar must actually be slid.
     */
    private fun newTarget() {
        // nextInt excludes its upper bound, so with MAX 100 the target lies from 30 to 100
        // inclusive.
        targetProgress = Random.nextInt(MAX * 3 / 10, MAX + 1)
        place(target, targetProgress)
    }

    private fun place(view: View, progress: Int) {
        // Example: a 500 px picture with a 120 px marker leaves 380 px, so progress 50 gives 190
        // px; a zero or too small width is clamped to 0 travel.
        view.translationX = (picture.width - markerWidth).coerceAtLeast(0) * progress / MAX.toFloat()
    }

    private companion object {
        const val MAX = 100
        const val TOLERANCE = 3
        const val MAX_FAILED = 3
    }
}
