/*
 * Builds an image URL from a base address by dropping its query string and appending quality, mode
 * and size parameters. The companion derives a 16:10 thumbnail size from screen density.
 */
package com.evrodex.tvguideengine.helper

import android.content.res.Resources

class ImageUrlBuilder(private val baseUrl: String) {
    
    companion object {
        private const val STRIPPER_REGEXP = "\\?.*"
        private const val FINAL_CLEAN     = "\\?&?"
        
        fun compactDimensionsUrl(resources: Resources, baseUrl: String): String {
            // At density 2.0 the width is 240 px and the height is 240/16*10 = 150, and toInt
            // truncates both values.
            val width = resources.displayMetrics.density * 120
            val height = width / 16 * 10
            
            return ImageUrlBuilder(baseUrl)
                .setQuality(60)
                .setMode(Mode.CROP)
                .setHeight(height.toInt())
                .setWidth(width.toInt())
                .build()
        }
    }
    
    private val urlBuilder = StringBuilder()
    
    init {
        // Starts from the base with everything from the first "?" removed, so old parameters never
        // carry over. Each setter then appends "&name=value".
        urlBuilder.append(stripBaseUrl()).append("?")
    }
    
    private fun stripBaseUrl(): String {
        return baseUrl.replace(STRIPPER_REGEXP.toRegex(), "")
    }
    
    fun setQuality(quality: Int): ImageUrlBuilder {
        urlBuilder.append("&quality=$quality")
        return this
    }
    
    fun setMode(mode: Mode): ImageUrlBuilder {
        urlBuilder.append("&mode=${mode.string}")
        return this
    }
    
    fun setWidth(width: Int): ImageUrlBuilder {
        urlBuilder.append("&width=").append(width)
        return this
    }
    
    fun setHeight(height: Int): ImageUrlBuilder {
        urlBuilder.append("&height=").append(height)
        return this
    }
    
    fun build(): String {
        // Collapses the leading "?&" into "?", so "x?&quality=60" becomes "x?quality=60".
        return urlBuilder.toString().replace(FINAL_CLEAN.toRegex(), "?")
    }
    
    enum class Mode(val string: String) {
        CROP("crop")
    }
}

typealias PictureUrlBuilder = ImageUrlBuilder
