/*
 * Every status carries its reqType so that one observer can route it; Success keeps the reply
 * untyped, so receivers cast it.
 */
package com.quaterix.clash.net.http

/**
 * What BaseViewMode publishes on statusData for each request.
 */
sealed class HttpStatus(val reqType: HttpReqType) {
    class Loading(reqType: HttpReqType) : HttpStatus(reqType)
    class Success(reqType: HttpReqType, val rsp: Any?) : HttpStatus(reqType)
    class Failure(reqType: HttpReqType, val msg: String?) : HttpStatus(reqType)
}
