package com.evrodex.tvguideengine.domain

/**
 * Why a Resource failed: an HTTP status code, or an exception thrown on the way.
 */
sealed class ErrorType {
    data class ResponseCodeError(val code: Int) : ErrorType()
    data class ExceptionError(val e: Throwable) : ErrorType()
}
