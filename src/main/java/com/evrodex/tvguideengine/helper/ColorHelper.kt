package com.evrodex.tvguideengine.helper

import android.graphics.Color

object ColorHelper {
    /**
     * The colour with each RGB channel scaled by factor (0.8 by default), alpha kept.
     */
    fun darker(color: Int, factor: Float = 0.8f): Int = Color.argb(
        Color.alpha(color),
        (Color.red(color) * factor).toInt(),
        (Color.green(color) * factor).toInt(),
        (Color.blue(color) * factor).toInt()
    )
}
