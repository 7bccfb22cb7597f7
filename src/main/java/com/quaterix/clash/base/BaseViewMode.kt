/*
 * Every request reports on one shared LiveData, so observers tell the answers apart by reqType.
 * doAsyncEncodeStrBg instead hands its parsed body straight back to a suspending caller.
 */
package com.quaterix.clash.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.HttpStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs one request off the main thread and publishes Loading, then Success or Failure, on
 * statusData from the main thread.
 */
open class BaseViewMode : ViewModel() {

    val statusData = MutableLiveData<Any>()

    fun doAsync(reqType: HttpReqType, block: suspend () -> Any?) = doAsyncDelay(reqType, 0L, block)

    fun doAsyncDelay(reqType: HttpReqType, delayMillis: Long, block: suspend () -> Any?) {
        // Setting value throws off the main thread, so doAsync must be called on it; Loading is
        // posted before the request begins.
        statusData.value = HttpStatus.Loading(reqType)
        // Dispatchers.Main, not the scope's Main.immediate: a request started inside an observer
        // must not publish its answer within that dispatch, where LiveData drops it for the next value.
        viewModelScope.launch(Dispatchers.Main) {
            delay(delayMillis)
            statusData.value = try {
                HttpStatus.Success(reqType, withContext(Dispatchers.IO) { block() })
            } catch (e: Exception) {
                // Any Exception from the block becomes Failure, with its toString when it has no
                // message.
                Logger.e("$reqType failed: $e")
                HttpStatus.Failure(reqType, e.message ?: e.toString())
            }
        }
    }

    /** Returns the decoded body of an encoded-string request parsed as [clazz], or null on failure. */
    suspend fun <T> doAsyncEncodeStrBg(clazz: Class<T>, block: suspend () -> Any?): T? = try {
        // The block's result is turned into text with toString before Gson parses it as clazz; an
        // error in either step yields null.
        Gson().fromJson(block().toString(), clazz)
    } catch (e: Exception) {
        Logger.e("request failed: $e")
        null
    }
}
