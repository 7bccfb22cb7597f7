package com.quaterix.clash.http

import okhttp3.OkHttpClient

/**
 * Base of the OkHttp helpers; all subclasses share one client (connection pool and threads).
 */
abstract class OkHttpBase {

    protected val client: OkHttpClient
        get() = sharedClient

    private companion object {
        val sharedClient: OkHttpClient by lazy { OkHttpClient() }
    }
}
