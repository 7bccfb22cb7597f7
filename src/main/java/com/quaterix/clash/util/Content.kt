/*
 * Copies the bytes of one content URI to another on the IO dispatcher, throwing
 * FileNotFoundException when either stream cannot be opened.
 */
package com.quaterix.clash.util

import android.content.ContentResolver
import android.net.Uri
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun fileNotFound(file: Uri) = FileNotFoundException("$file not found")

suspend fun ContentResolver.copyContentTo(source: Uri, target: Uri) {
    // Blocking stream work is kept off the caller's thread.
    withContext(Dispatchers.IO) {
        (openInputStream(source) ?: throw fileNotFound(source)).use { input ->
            (openOutputStream(target, "rwt") ?: throw fileNotFound(target)).use { output ->
                input.copyTo(output)
            }
        }
    }
}
