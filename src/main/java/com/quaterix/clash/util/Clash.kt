/*
 * Starts and stops the tunnel service from the UI side, and exposes the engine directory as a
 * Context extension.
 */
package com.quaterix.clash.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.yingmao.clash.common.constants.Intents
import com.yingmao.clash.service.TunService
import java.io.File

/**
 * Returns the system's VPN consent intent while the user has not agreed yet; the caller launches
 * it and calls again on RESULT_OK. Otherwise starts TunService, whose ACTION_CLASH_STARTED
 * broadcast follows, and returns null.
 */
suspend fun startClashService(context: Context): Intent? {
    // prepare returns null once this app holds VPN consent, and the system consent intent
    // otherwise.
    val prepare = VpnService.prepare(context)
    if (prepare != null) {
        // The service is not started in this case; nothing runs until the caller returns after
        // consent.
        return prepare
    }
    context.startService(Intent(context, TunService::class.java))
    return null
}

/**
 * Asks the running TunService to stop. The request is a broadcast to this app only; the
 * ACTION_CLASH_STOPPED broadcast follows once the service is destroyed.
 */
fun stopClashService(context: Context) {
    // setPackage makes the broadcast explicit to this package, so no other app's receiver gets the
    // stop request.
    context.sendBroadcast(Intent(Intents.ACTION_CLASH_REQUEST_STOP).setPackage(context.packageName))
}

/**
 * Same directory as [clashDir]. It lives in this file because a function named getClashDir in
 * Files.kt would clash with the JVM getter of that property.
 */
fun Context.getClashDir(): File = clashDir
