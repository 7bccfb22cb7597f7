/*
 * Hands out Retrofit proxies for API interfaces, all sharing one OkHttpClient. Every create call
 * builds a new Retrofit from the host stored in MMKV at that moment. A proxy made after the stored
 * host changes talks to the new host, while proxies made earlier keep the host they were built
 * with. Two body converters are offered: plain Gson JSON, or a Base64-wrapped JSON text that is
 * decoded before parsing.
 */
package com.quaterix.clash.net.http

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Builds the HttpApi proxies against the host kept in MMKV "current_host", so a
 * Utils.switchServer() takes effect on the next request.
 */
class NetService private constructor() {

    /**
     * Shared by every proxy, so all requests reuse one connection pool; connecting gives up after
     * 10 s and a stalled read after 15 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Bodies are plain JSON parsed by Gson.
     */
    fun <T> createHttps(service: Class<T>): T = retrofit(GsonConverterFactory.create()).create(service)

    /** Responses of this proxy are Base64 text of the JSON body. */
    fun <T> createHttpsEncodeStr(service: Class<T>): T = retrofit(EncodeStrConverterFactory).create(service)

    /**
     * Trailing slashes are trimmed and exactly one is added back, because Retrofit requires a base
     * URL ending in "/"; for example "h/api//" becomes "h/api/".
     */
    private fun retrofit(factory: Converter.Factory): Retrofit = Retrofit.Builder()
        .baseUrl(currentUrl!!.trimEnd('/') + "/")
        .client(client)
        .addConverterFactory(factory)
        .build()

    private object EncodeStrConverterFactory : Converter.Factory() {
        private val gson = Gson()

        // Never returns null, so this converter handles every response type of the proxy.
        override fun responseBodyConverter(
            type: Type, annotations: Array<out Annotation>, retrofit: Retrofit
        ): Converter<ResponseBody, *> = Converter<ResponseBody, Any?> { body ->
            val json = String(Base64.getMimeDecoder().decode(body.string().trim()), Charsets.UTF_8)
            // The MIME decoder skips line breaks in the Base64 text, and the bytes are read as
            // UTF-8. A String return type gets that JSON text itself; any other type is parsed
            // from it by Gson.
            if (type == String::class.java) json else gson.fromJson<Any?>(json, type)
        }
    }

    companion object {
        /**
         * Used whenever MMKV has no current_host key.
         */
        const val DEFAULT_HOST = "https://api.service.example"

        /**
         * Renames the Kotlin getter, which would otherwise clash on the JVM with getInstances()
         * below.
         */
        @get:JvmName("instancesProperty")
        val instances: NetService by lazy { NetService() }

        fun getInstances(): NetService = instances

        /**
         * Read from MMKV on every access; the default applies only when the key is absent.
         */
        val currentUrl: String?
            get() = MMKV.defaultMMKV().decodeString("current_host", DEFAULT_HOST)
    }
}
