/*
 * Pairs two required strings, arn and assumedRoleId, without serialization annotations.
 */
package com.quaterix.clash.net.http.entity

data class AssumedRoleUser(
    val arn: String,
    val assumedRoleId: String
)
