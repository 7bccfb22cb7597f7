/*
 * Resolve paths without creating them: logs under cacheDir, clash under filesDir.
 */
package com.quaterix.clash.util

import android.content.Context
import java.io.File

val Context.logsDir: File
    get() = cacheDir.resolve("logs")

val Context.clashDir: File
    get() = filesDir.resolve("clash")
