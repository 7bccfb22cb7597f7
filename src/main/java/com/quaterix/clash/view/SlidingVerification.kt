/*
 * A seek bar that refuses touches starting away from its thumb and leaves every other touch to the
 * stock seek bar.
 */
package com.quaterix.clash.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * Slide-to-verify bar: the screen treats progress == max on release as verified. A touch must
 * start on the thumb, so tapping the end of the track cannot jump straight to max.
 */
class SlidingVerification(context: Context, attrs: AttributeSet?) : AppCompatSeekBar(context, attrs) {

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // With no thumb drawable, or before the thumb has bounds, every touch is passed
            // through.
            val bounds = thumb?.bounds
            // Example: with paddingLeft 40 and thumbOffset 20, a touch at x 100 becomes 80 in the
            // thumb's own coordinates.
            if (bounds != null && !bounds.isEmpty) {
                // The thumb is drawn shifted by paddingLeft - thumbOffset.
                val x = event.x - paddingLeft + thumbOffset
                // Example: a 60 px thumb spanning 0 to 60 accepts touches from x -30 to 90.
                val slop = bounds.width() / 2
                // Returning false on ACTION_DOWN refuses the whole gesture, so its later moves are
                // not delivered either.
                if (x < bounds.left - slop || x > bounds.right + slop) return false
            }
        }
        return super.onTouchEvent(event)
    }
}
