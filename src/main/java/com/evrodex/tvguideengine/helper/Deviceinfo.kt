/*
 * Builds a readable device name from the build manufacturer and model. For example, manufacturer
 * "acme" with model "X1" gives "Acme X1", while a model that already starts with the manufacturer
 * name is used alone.
 */
package com.evrodex.tvguideengine.helper

import android.os.Build
import java.util.Locale

fun getDeviceName(): String {
    return try {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        if (model.lowercase(Locale.ROOT).startsWith(manufacturer.lowercase(Locale.ROOT)))
            model.capitalize()
        else
            "${manufacturer.capitalize()} $model"
    } catch (e: Exception) {
        "n/a"
    }
}

/**
 * Null or empty gives an empty string; only the first character is uppercased.
 */
private fun String?.capitalize(): String {
    if (this == null || isEmpty())
        return ""

    val first = this[0]
    return if (Character.isUpperCase(first))
        this
    else
        Character.toUpperCase(first) + substring(1)
}
