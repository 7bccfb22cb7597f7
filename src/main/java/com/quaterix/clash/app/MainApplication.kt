/*
 * Application subclass that prepares process-wide state when the app starts. onCreate publishes
 * the instance through the static app reference, copies bundled geo database files into the clash
 * directory, initializes MMKV storage, registers notification channels and starts crash handling
 * and other libraries. The companion keeps the current user data in memory only, null until
 * setUserInfo runs.
 */
package com.quaterix.clash.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.core.content.ContextCompat
import com.fm.openinstall.OpenInstall
import com.quaterix.clash.R
import com.quaterix.clash.entity.UserData
import com.quaterix.clash.util.CrashCatchHandler
import com.quaterix.clash.util.getClashDir
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.yingmao.clash.common.Global
import com.yingmao.clash.common.compat.getCurrentProcessName
import com.yingmao.clash.common.log.Log
import java.io.File

class MainApplication : Application() {

    companion object {
        private const val STATUS_CHANNEL = "profile_status_channel"
        private const val SERVICE_CHANNEL = "profile_service_channel"
        private const val RESULT_CHANNEL = "profile_result_channel"

        lateinit var app: MainApplication
            private set

        /**
         * Held only for this process's lifetime, so it is null again after each restart until
         * setUserInfo is called.
         */
        private var userBean: UserData? = null

        fun setUserInfo(bean: UserData) {
            Log.d("setUserInfo")
            userBean = bean
        }

        fun getUserInfo(): UserData? {
            return userBean
        }
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        // Must come before updateNotificationChannels, which reads app rather than this; reading
        // the lateinit property earlier throws.
        app = this
        Global.init(this)

        val processName = getCurrentProcessName()

        extractGeoFiles()
        Log.d("Process $processName started")

        // MMKV.initialize returns the root directory holding its storage files, logged here.
        val rootDir = MMKV.initialize(this)
        Logger.i("MMKV_ROOT_DIR:$rootDir")

        updateNotificationChannels()
        CrashCatchHandler.getInstance().init(applicationContext)
        OpenInstall.init(applicationContext)
    }

    /**
     * Each asset is copied only when its target file is absent, so an existing file on disk is
     * never overwritten, even if the bundled asset is newer.
     */
    private fun extractGeoFiles() {
        // 确保目录存在
        getClashDir().mkdirs()

        val geoIpFile = File(getClashDir(), "geoip.metadb")
        if (!geoIpFile.exists()) {
            geoIpFile.outputStream().use { output ->
                assets.open("geoip.metadb").use { it.copyTo(output) }
            }
        }

        val geoSiteFile = File(getClashDir(), "geosite.dat")
        if (!geoSiteFile.exists()) {
            geoSiteFile.outputStream().use { output ->
                assets.open("geosite.dat").use { it.copyTo(output) }
            }
        }
    }

    fun finalize() {
        Global.destroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }


    private fun updateNotificationChannels() {
        // Notification channels exist only from API 26 (O), so older devices skip this entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val notificationService = ContextCompat.getSystemService(app, NotificationManager::class.java)!!

        // Creating channels that already exist with the same ids updates their names instead of
        // duplicating them, so this runs on every launch.
        notificationService.createNotificationChannels(
            listOf(
                NotificationChannel(
                    STATUS_CHANNEL,
                    app.getText(R.string.service_proxy),
                    NotificationManager.IMPORTANCE_LOW,
                ),
                NotificationChannel(
                    RESULT_CHANNEL,
                    app.getText(R.string.service_transproxy),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        )

        notificationService.deleteNotificationChannel("service-nat")
    }
}
