package com.quaterix.clash.http

/**
 * Base of the OkHttp helpers (OkhttpUtil); it holds nothing they use.
 */
abstract class OkHttpBase
