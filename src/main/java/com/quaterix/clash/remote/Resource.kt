package com.quaterix.clash.remote

/**
 * Placeholder for a remote binder of type T; nothing is stored in it yet.
 */
class Resource<T>
