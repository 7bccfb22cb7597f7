package com.quaterix.clash.entity

import com.google.gson.annotations.SerializedName

/**
 * A node as listed in a Clash profile's proxies (field names are the Clash keys). Gson fills it
 * without running the constructor, so a key the proxy lacks stays null/0/false. delay is ms; 0
 * hides the ping text, 65535 marks a failed check.
 */
data class ClashNodebBean(
    @SerializedName("name")
    val name: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("server")
    val server: String,
    @SerializedName("port")
    val port: Int,
    @SerializedName("cipher")
    val cipher: String,
    @SerializedName("password")
    val password: String,
    @SerializedName("delay")
    var delay: Int,
    @SerializedName("udp")
    val udp: Boolean
) {
    /** Logged by the screens, so the proxy's password is left out. */
    override fun toString(): String =
        "ClashNodebBean(name=$name, type=$type, server=$server, port=$port, cipher=$cipher, delay=$delay, udp=$udp)"
}
