/*
 * Carries the two required string navigation arguments of the category details screen, genreKey
 * and genreName, and converts them to and from a Bundle under those same key names. fromBundle
 * checks both keys and throws IllegalArgumentException when a key is absent or holds null, so a
 * built instance always has two non-null strings.
 */
package com.evrodex.tvguideengine.ui.categorydetails

import android.os.Bundle

import androidx.navigation.NavArgs

data class CategoryDetailsFragmentArgs(
    val genreKey: String,
    val genreName: String
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("genreKey", this.genreKey)
        result.putString("genreName", this.genreName)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CategoryDetailsFragmentArgs {
            // The class loader is set on the bundle before any value is read from it.
            bundle.classLoader = CategoryDetailsFragmentArgs::class.java.classLoader
            val __genreKey : String?
            if (bundle.containsKey("genreKey")) {
                __genreKey = bundle.getString("genreKey")
                if (__genreKey == null) {
                    throw IllegalArgumentException("Argument \"genreKey\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"genreKey\" is missing and does not have an android:defaultValue")
            }
            val __genreName : String?
            if (bundle.containsKey("genreName")) {
                __genreName = bundle.getString("genreName")
                if (__genreName == null) {
                    throw IllegalArgumentException("Argument \"genreName\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"genreName\" is missing and does not have an android:defaultValue")
            }
            // This is reached only after both keys passed the checks above.
            return CategoryDetailsFragmentArgs(__genreKey, __genreName)
        }
    }
}
