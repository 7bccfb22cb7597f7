// Stand-in for the engine's compat helper that names the current process.
package com.yingmao.clash.common.compat

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * Name of the process this code runs in: Application.getProcessName() from API 28, else the
 * running-process entry with this pid, else the package name (the main process's name).
 */
fun Context.getCurrentProcessName(): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val name = Application.getProcessName()
        if (!name.isNullOrEmpty()) return name
    }
    val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val pid = Process.myPid()
    val own = try {
        am?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    } catch (e: Exception) {
        null
    }
    return if (own.isNullOrEmpty()) packageName else own
}
