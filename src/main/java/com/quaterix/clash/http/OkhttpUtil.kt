/*
 * Exposes one shared OkhttpUtil, built eagerly in the companion, via instace.
 */
package com.quaterix.clash.http

class OkhttpUtil private constructor(): OkHttpBase() {

    companion object {
        val instace: OkhttpUtil = OkhttpUtil()
    }
}
