package com.evrodex.tvguideengine.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * reified keeps Output in the TypeToken. Without it, Gson would not see the element type and
 * elements would not become Output.
 */
inline fun <reified Output> toList(
    input: String
): List<Output> {
    return try {
        val type = object : TypeToken<List<Output>>() {}.type
        Gson().fromJson<List<Output>>(input, type)
    } catch (e: Exception) {
        emptyList()
    }
}
