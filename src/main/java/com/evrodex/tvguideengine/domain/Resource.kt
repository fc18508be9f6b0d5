package com.evrodex.tvguideengine.domain

/**
 * A value on its way from the cache and the network: Loading and Error may carry the cached data,
 * Success always carries data.
 */
sealed class Resource<out T> {
    abstract val data: T?

    data class Loading<out T>(override val data: T?) : Resource<T>()
    data class Success<out T>(override val data: T) : Resource<T>()
    data class Error<out T>(override val data: T?, val error: ErrorType) : Resource<T>()
}
