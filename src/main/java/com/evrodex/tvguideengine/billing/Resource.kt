package com.evrodex.tvguideengine.billing

/**
 * State of the subscription data: the cached rows while billing is being reconciled, then the stored rows.
 */
sealed class Resource<out T> {
    data class Loading<out T>(val data: T?) : Resource<T>()
    data class Success<out T>(val data: T) : Resource<T>()
    class Error<out T> : Resource<T>()
}
