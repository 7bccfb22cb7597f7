/*
 * Subclasses only supply onClick, and every link built from them shares the drawing rule here.
 */
package com.quaterix.clash.act

import android.text.TextPaint
import android.text.style.ClickableSpan

/**
 * A clickable span drawn in the TextView's link colour, without underline.
 */
abstract class MyClickableSpan : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        ds.color = ds.linkColor
        ds.isUnderlineText = false
    }
}
