// Stand-in for the engine's intent constants: the actions and extras of the broadcasts the engine/service stand-ins send to this app.
package com.yingmao.clash.common.constants

/**
 * Every broadcast carrying these actions is sent with the app's own package set
 * (intent.setPackage(context.packageName)), so RECEIVER_NOT_EXPORTED receivers get them.
 */
object Intents {
    private const val ACTION = "com.quaterix.clash.intent.action."
    private const val EXTRA = "com.quaterix.clash.intent.extra."

    /** Active profile loaded; String extra "node_list" = JSON array of JSON strings, one proxy map each. */
    const val ACTION_NODE_LIST = ACTION + "NODE_LIST"

    /** The VPN service stand-in started. */
    const val ACTION_CLASH_STARTED = ACTION + "CLASH_STARTED"

    /** The VPN service stand-in stopped; optional [EXTRA_STOP_REASON]. */
    const val ACTION_CLASH_STOPPED = ACTION + "CLASH_STOPPED"

    /** Asks the running VPN service stand-in to stop (sent by stopClashService). */
    const val ACTION_CLASH_REQUEST_STOP = ACTION + "CLASH_REQUEST_STOP"

    /** Proxy mode chosen on the app's mode screen; Boolean extra "mode" (true = global). */
    const val ACTION_Glo_Mode = ACTION + "GLO_MODE"

    /** A configuration override slot was patched. */
    const val ACTION_OVERRIDE_CHANGED = ACTION + "OVERRIDE_CHANGED"

    /** A profile was created, patched, deleted, committed or made active. */
    const val ACTION_PROFILE_CHANGED = ACTION + "PROFILE_CHANGED"

    /** The active profile's configuration was (re)loaded; extra [EXTRA_UUID]. */
    const val ACTION_PROFILE_LOADED = ACTION + "PROFILE_LOADED"

    /** A commit or update fetched the profile; extra [EXTRA_UUID]. */
    const val ACTION_PROFILE_UPDATE_COMPLETED = ACTION + "PROFILE_UPDATE_COMPLETED"

    /** A commit or update failed; extras [EXTRA_UUID] and [EXTRA_FAIL_REASON]. */
    const val ACTION_PROFILE_UPDATE_FAILED = ACTION + "PROFILE_UPDATE_FAILED"

    /** The profile's UUID as a String. */
    const val EXTRA_UUID = "uuid"

    const val EXTRA_FAIL_REASON = EXTRA + "FAIL_REASON"

    const val EXTRA_STOP_REASON = EXTRA + "STOP_REASON"
}
