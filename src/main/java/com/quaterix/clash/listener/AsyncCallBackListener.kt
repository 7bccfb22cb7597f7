/*
 * Async request callback: success value, failed Response, or message plus exception.
 */
package com.quaterix.clash.listener

import okhttp3.Response

interface AsyncCallBackListener {

    fun suc(obj: Any?)

    fun faild(response: Response)

    fun err(msg: String, exception: Exception)

}
