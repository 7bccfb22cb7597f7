/*
 * Makes password fields draw a larger dot in place of the standard bullet, by wrapping the
 * platform's masked text and swapping that bullet character on each read.
 */
package com.quaterix.clash.view

import android.text.method.PasswordTransformationMethod
import android.view.View

class PasswordTransformationMethodBigDot : PasswordTransformationMethod() {
    override fun getTransformation(source: CharSequence, view: View): CharSequence {
        // The parent does the masking; the wrapper only changes which dot is drawn.
        return PasswordCharSequence(super.getTransformation(source, view))
    }

    // Shows the masking bullet as a larger dot.
    private class PasswordCharSequence(private val sequence: CharSequence) : CharSequence {
        val dot = '\u2022'
        val bigDot = '\u25CF'

        override val length: Int
            get() = sequence.length

        override fun get(index: Int): Char {
            // Characters other than the bullet pass through unchanged.
            return if (sequence[index] == dot) bigDot else sequence[index]
        }

        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
            return sequence.subSequence(startIndex, endIndex)
        }
    }
}
