/*
 * Turns a one-unit period such as "P3W" into English text, or returns "n/a" when the input does
 * not fit that form.
 */
package com.evrodex.tvguideengine.helper

import java.util.regex.Pattern

object Duration {
    private const val REGEX_RESOLVE_DURATION = "^P(\\d+)([DMYW])"
    
    fun format(duration: String, asUnit: Boolean): String {
        val matcher = Pattern.compile(REGEX_RESOLVE_DURATION).matcher(duration)
        
        if (!matcher.matches()) {
            return "n/a"
        }
        
        val amount = matcher.group(1).toInt()
        var units: String
        units = when (matcher.group(2)) {
            "D" -> "day"
            "M" -> "month"
            "W" -> "week"
            else -> "year"
        }
    
        // Only an amount of 1 stays singular, and asUnit then drops the number: "P1M" gives
        // "month" or "1 month", while "P3W" gives "3 weeks".
        if (amount == 1) {
            if (!asUnit) {
                units = "$amount $units"
            }
        } else {
            units += "s"
            units = "$amount $units"
        }
    
        return units
    }
}
