/*
 * Returns the text after the last slash in a URI's scheme-specific part.
 */
package com.quaterix.clash.util

import android.net.Uri

val Uri.fileName: String?
    get() {
        val uri: Uri = this
        val schemeSpecificPart = uri.schemeSpecificPart
        return schemeSpecificPart.split("/").lastOrNull()
    }
