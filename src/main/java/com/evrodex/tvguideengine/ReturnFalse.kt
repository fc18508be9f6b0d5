package com.evrodex.tvguideengine

/**
 * A singleton no-argument function that always returns false.
 */
object ReturnFalse : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
