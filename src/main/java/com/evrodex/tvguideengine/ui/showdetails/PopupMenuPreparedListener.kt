/*
 * Decides which show actions a popup menu offers. It first checks the favorites table on the IO
 * dispatcher, then on the main thread reads the reminder state and the clock to set item
 * visibility and enablement. The work runs in the activity's lifecycle scope, so the items change
 * after invoke returns.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.view.Menu
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.notification.NotificationHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PopupMenuPreparedListener(private val view: View, private val show: Show) :
    (Menu) -> Unit {

    override fun invoke(popupMenu: Menu) {

        (view.context as AppCompatActivity).lifecycleScope.launch {
            val isFavorite = withContext(Dispatchers.IO) {
                // A show without a programmeId cannot be a favorite, so it counts as not favorite,
                // and its add-to-favorites item is also hidden below.
                val programmeId = show.programmeId
                    ?: return@withContext false
                val record =
                    AppDatabase.getDatabase(view.context).favoriteShow().getShowById(programmeId)

                record.isNotEmpty()
            }

            withContext(Dispatchers.Main) {

                val isReminderSet = NotificationHelper.isReminderScheduled(show.paId, view.context)

                popupMenu.findItem(R.id.action_expand_show).isVisible = false
                popupMenu.findItem(R.id.action_set_reminder).isVisible = !isReminderSet
                // The current time in milliseconds is divided by 1000 to match startTimeStamp in
                // seconds, so the reminder and add-event items are enabled only before the show
                // starts.
                popupMenu.findItem(R.id.action_set_reminder).isEnabled =
                    System.currentTimeMillis() / 1000 < show.startTimeStamp
                popupMenu.findItem(R.id.action_add_event).isEnabled =
                    System.currentTimeMillis() / 1000 < show.startTimeStamp
                popupMenu.findItem(R.id.action_remove_reminder).isVisible = isReminderSet
                popupMenu.findItem(R.id.action_add_to_favorites).isVisible =
                    !isFavorite && show.programmeId != null
                popupMenu.findItem(R.id.action_remove_from_favorites).isVisible = isFavorite

            }
        }
    }
}
