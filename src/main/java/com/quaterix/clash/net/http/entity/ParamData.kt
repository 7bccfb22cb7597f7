package com.quaterix.clash.net.http.entity

/**
 * Payload of UploadParamData; no field of it is read.
 */
class ParamData
