/*
 * Converts the three navigation arguments of the show occurrences screen between a Bundle and a
 * typed value. toBundle writes each field under a fixed key, and fromBundle reads the same keys
 * back, so the key strings in both methods must stay identical. fromBundle requires all three
 * keys. Only programmeId may hold null.
 */
package com.evrodex.tvguideengine.ui.showoccurrences

import android.os.Bundle
import androidx.navigation.NavArgs

data class ShowOccurrencesFragmentArgs(
    val programmeId: String?,
    val showPicture: String,
    val programmeTitle: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // putString stores the key even when programmeId is null, so a round trip through
        // fromBundle yields a null id rather than a missing-argument exception.
        result.putString("programmeId", this.programmeId)
        result.putString("showPicture", this.showPicture)
        result.putString("programmeTitle", this.programmeTitle)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ShowOccurrencesFragmentArgs {
            bundle.classLoader = ShowOccurrencesFragmentArgs::class.java.classLoader
            // The key must exist, but its value may be null, because programmeId is nullable.
            val __programmeId : String?
            if (bundle.containsKey("programmeId")) {
                __programmeId = bundle.getString("programmeId")
            } else {
                throw IllegalArgumentException("Required argument \"programmeId\" is missing and does not have an android:defaultValue")
            }
            val __showPicture : String
            if (bundle.containsKey("showPicture")) {
                // A missing key and a key mapped to null both throw, each with its own message.
                __showPicture = bundle.getString("showPicture") ?:
                        throw IllegalArgumentException("Argument \"showPicture\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"showPicture\" is missing and does not have an android:defaultValue")
            }
            val __programmeTitle : String
            if (bundle.containsKey("programmeTitle")) {
                __programmeTitle = bundle.getString("programmeTitle") ?:
                        throw IllegalArgumentException("Argument \"programmeTitle\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"programmeTitle\" is missing and does not have an android:defaultValue")
            }
            return ShowOccurrencesFragmentArgs(__programmeId,__showPicture,__programmeTitle)
        }
    }
}
