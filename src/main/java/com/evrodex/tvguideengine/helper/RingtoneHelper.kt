package com.evrodex.tvguideengine.helper

import android.content.Context
import android.media.RingtoneManager
import android.provider.Settings

object RingtoneHelper {
    /**
     * The device's notification sounds for a list preference: "entries" (titles) and "values"
     * (sound URIs), the system default first.
     */
    fun getNotificationSounds(context: Context?): HashMap<String, Array<CharSequence>> {
        val entries = arrayListOf<CharSequence>("Default")
        val values = arrayListOf<CharSequence>(Settings.System.DEFAULT_NOTIFICATION_URI.toString())
        context?.let {
            val manager = RingtoneManager(it).apply { setType(RingtoneManager.TYPE_NOTIFICATION) }
            manager.cursor?.use { cursor ->
                while (cursor.moveToNext()) {
                    entries += cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
                    values += manager.getRingtoneUri(cursor.position).toString()
                }
            }
        }
        return hashMapOf("entries" to entries.toTypedArray(), "values" to values.toTypedArray())
    }
}
