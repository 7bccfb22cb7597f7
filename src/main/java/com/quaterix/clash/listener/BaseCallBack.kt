/*
 * Minimal callback signalling success or failure with no data.
 */
package com.quaterix.clash.listener

interface BaseCallBack {

    fun ok()

    fun faild()

}
