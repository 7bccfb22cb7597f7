// Stand-in for the engine's logger: single-message forms over android.util.Log with a fixed tag.
package com.yingmao.clash.common.log

object Log {
    const val TAG = "ClashEngine"

    fun d(msg: String) {
        android.util.Log.d(TAG, msg)
    }

    fun i(msg: String) {
        android.util.Log.i(TAG, msg)
    }

    fun e(msg: String) {
        android.util.Log.e(TAG, msg)
    }
}
