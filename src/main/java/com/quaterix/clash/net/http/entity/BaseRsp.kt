/*
 * Declares no members, so the response classes share it only as a marker type.
 */
package com.quaterix.clash.net.http.entity

interface BaseRsp
