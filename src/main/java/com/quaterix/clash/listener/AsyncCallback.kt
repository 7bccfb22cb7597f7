/*
 * Callback whose suspend success handler must be called from a coroutine.
 */
package com.quaterix.clash.listener

interface AsyncCallback {

    suspend fun  suc()

    fun err()
}
