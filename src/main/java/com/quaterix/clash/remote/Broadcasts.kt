/*
 * Maps each engine action in the filter to one Observer method and calls it on every registered
 * observer. addObserver registers the single receiver when the first observer arrives, and
 * removeObserver unregisters it when the last one leaves. The registered flag keeps those two
 * calls balanced. Profile update broadcasts reach observers only when they carry a UUID extra that
 * can be parsed.
 */
package com.quaterix.clash.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.yingmao.clash.common.constants.Intents
import java.util.UUID

/**
 * Turns the engine's broadcasts into Observer calls. One receiver is registered on the application
 * context while at least one observer is added; add, remove and the callbacks all run on the main
 * thread.
 */
class Broadcasts(context: Context) {

    interface Observer {
        fun onServiceRecreated()
        fun onStarted()
        fun onStopped(cause: String?)
        fun onProfileChanged()
        fun onProfileUpdateCompleted(uuid: UUID)
        fun onProfileUpdateFailed(uuid: UUID, reason: String?)
        fun onProfileLoaded()
    }

    /**
     * Registering on the application context keeps no activity alive, and unregisterReceiver is
     * called on the same context the receiver was registered with.
     */
    private val context: Context = context.applicationContext
    /**
     * A plain list with no locking; it relies on every access happening on the main thread.
     */
    private val observers = mutableListOf<Observer>()
    /**
     * Makes sure the receiver is registered at most once and never unregistered twice.
     */
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent, or an action with no branch here, is ignored.
            when (intent?.action) {
                Intents.ACTION_CLASH_STARTED -> dispatch { it.onStarted() }
                Intents.ACTION_CLASH_STOPPED ->
                    dispatch { it.onStopped(intent.getStringExtra(Intents.EXTRA_STOP_REASON)) }
                Intents.ACTION_PROFILE_CHANGED -> dispatch { it.onProfileChanged() }
                Intents.ACTION_PROFILE_LOADED -> dispatch { it.onProfileLoaded() }
                Intents.ACTION_PROFILE_UPDATE_COMPLETED -> {
                    // return leaves onReceive, so no observer hears of an update whose UUID cannot
                    // be read.
                    val uuid = uuidOf(intent) ?: return
                    dispatch { it.onProfileUpdateCompleted(uuid) }
                }
                Intents.ACTION_PROFILE_UPDATE_FAILED -> {
                    val uuid = uuidOf(intent) ?: return
                    val reason = intent.getStringExtra(Intents.EXTRA_FAIL_REASON)
                    dispatch { it.onProfileUpdateFailed(uuid, reason) }
                }
            }
        }
    }

    fun addObserver(observer: Observer) {
        // Adding the same observer twice does nothing, so each observer is called once per
        // broadcast.
        if (observer in observers) return
        observers.add(observer)
        if (!registered) {
            val filter = IntentFilter().apply {
                addAction(Intents.ACTION_CLASH_STARTED)
                addAction(Intents.ACTION_CLASH_STOPPED)
                addAction(Intents.ACTION_PROFILE_CHANGED)
                addAction(Intents.ACTION_PROFILE_LOADED)
                addAction(Intents.ACTION_PROFILE_UPDATE_COMPLETED)
                addAction(Intents.ACTION_PROFILE_UPDATE_FAILED)
            }
            // RECEIVER_NOT_EXPORTED stops other apps from delivering these actions to the
            // receiver.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            registered = true
        }
    }

    fun removeObserver(observer: Observer) {
        // Removing an observer that is not in the list changes nothing.
        observers.remove(observer)
        // The registered check matters because unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered.
        if (observers.isEmpty() && registered) {
            context.unregisterReceiver(receiver)
            registered = false
        }
    }

    /**
     * Iterates over a copy, so an observer may remove itself from inside its callback.
     */
    private fun dispatch(call: (Observer) -> Unit) {
        observers.toList().forEach(call)
    }

    /**
     * A missing or malformed EXTRA_UUID drops the broadcast.
     */
    private fun uuidOf(intent: Intent): UUID? =
        intent.getStringExtra(Intents.EXTRA_UUID)?.let { runCatching { UUID.fromString(it) }.getOrNull() }
}
