// Stand-in for the service module's VPN service: announces start and stop; it establishes no tunnel and routes no traffic.
package com.yingmao.clash.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import androidx.core.content.ContextCompat
import com.yingmao.clash.common.constants.Intents
import com.yingmao.clash.common.log.Log

/**
 * Started by the app's startClashService once the VPN consent is given. onStartCommand sends
 * ACTION_CLASH_STARTED; ACTION_CLASH_REQUEST_STOP (stopClashService)
 * stops it; onDestroy sends ACTION_CLASH_STOPPED (with EXTRA_STOP_REASON
 * when the system revoked the VPN). All broadcasts go to the app's own package. No
 * VpnService.Builder is used: no interface is established and no packet is read or forwarded.
 */
class TunService : VpnService() {

    private var stopReceiver: BroadcastReceiver? = null
    private var stopReason: String? = null

    override fun onCreate() {
        super.onCreate()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == Intents.ACTION_CLASH_REQUEST_STOP) {
                    Log.i("TunService: stop requested")
                    stopSelf()
                }
            }
        }
        ContextCompat.registerReceiver(
            this,
            receiver,
            IntentFilter(Intents.ACTION_CLASH_REQUEST_STOP),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        stopReceiver = receiver
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("TunService: started")
        sendBroadcast(Intent(Intents.ACTION_CLASH_STARTED).setPackage(packageName))
        return START_NOT_STICKY
    }

    /** The user gave the VPN to another app or withdrew the consent; the base class then stops the service. */
    override fun onRevoke() {
        stopReason = "VPN permission revoked"
        super.onRevoke()
    }

    override fun onDestroy() {
        stopReceiver?.let { unregisterReceiver(it) }
        stopReceiver = null
        Log.i("TunService: stopped")
        val stopped = Intent(Intents.ACTION_CLASH_STOPPED).setPackage(packageName)
        stopReason?.let { stopped.putExtra(Intents.EXTRA_STOP_REASON, it) }
        sendBroadcast(stopped)
        super.onDestroy()
    }
}
