/*
 * Tries a port-stripping host regex on a sample proxy log line.
 */
package com.quaterix.clash.util

class test {
    fun getDomainNameFromString(log: String): String? {
        val regex = Regex("([a-zA-Z0-9.-]+)\\.([a-zA-Z]{2,6})(:[0-9]{1,5})?")
        return regex.find(log)?.value
            ?.substringBefore(":") // 去掉端口号
    }
    fun main() {
        val domain = getDomainNameFromString("[TCP] 127.0.0.1:43132 --> uxip.meizu.com:80 match GeoIP(cn) using DIRECT")
        println("域名: $domain")
    }
}
