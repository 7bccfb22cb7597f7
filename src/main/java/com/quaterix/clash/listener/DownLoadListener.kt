/*
 * Download callbacks: progress value, finished file path possibly null, or error message.
 */
package com.quaterix.clash.listener

//监听下载状态
interface DownLoadListener {
    fun loading(progress: Int)
    fun finish(path: String?)
    fun error(msg: String)
}
