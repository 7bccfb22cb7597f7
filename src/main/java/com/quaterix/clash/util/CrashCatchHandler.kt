/*
 * Installs one process-wide uncaught exception handler. It saves each crash as a timestamped text
 * file, trims old reports, and then passes the crash on. uncaughtException relies on the context
 * and the previous handler that init stores, so init must run before reports can be written.
 */
package com.quaterix.clash.util

import android.content.Context
import android.util.Log
import java.io.File
import kotlin.system.exitProcess

/**
 * Logs an uncaught exception and writes it to files/crash/, then hands it on to the handler that
 * was the default before init (which normally ends the process).
 */
class CrashCatchHandler private constructor() : Thread.UncaughtExceptionHandler {

    /**
     * The application context, so the singleton keeps no activity alive; a non-null value also
     * marks init as done.
     */
    private var context: Context? = null
    /**
     * Null when no default handler existed before init.
     */
    private var previous: Thread.UncaughtExceptionHandler? = null

    /**
     * Only the first call installs the handler, so it never ends up chained to itself.
     */
    fun init(context: Context) {
        if (this.context != null) return
        this.context = context.applicationContext
        previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            Log.e(TAG, "Uncaught exception in thread ${thread.name}", throwable)
            val dir = File(context!!.filesDir, "crash").apply { mkdirs() }
            // Millisecond timestamps of equal length sort by name in time order, which the pruning
            // below relies on.
            File(dir, "crash-${System.currentTimeMillis()}.txt")
                .writeText("thread: ${thread.name}\n${throwable.stackTraceToString()}")
            // Only the newest MAX_FILES reports are kept.
            dir.listFiles()?.sortedBy { it.name }?.dropLast(MAX_FILES)?.forEach { it.delete() }
        } catch (ignored: Throwable) {
            // Recording must never hide the original crash.
        }
        // Runs after the try block, so a failure while writing the report still reaches the
        // previous handler.
        val next = previous
        if (next != null) {
            next.uncaughtException(thread, throwable)
        } else {
            // With no handler to pass to, the process ends here with status 10.
            exitProcess(10)
        }
    }

    companion object {
        private const val TAG = "CrashCatchHandler"
        private const val MAX_FILES = 10
        /**
         * lazy creates one instance per process, on the first getInstance call.
         */
        private val handler by lazy { CrashCatchHandler() }

        @JvmStatic
        fun getInstance(): CrashCatchHandler = handler
    }
}
