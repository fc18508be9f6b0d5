/*
 * Builds, without showing, a dialog listing every airing interval of a show in the user's time
 * format. Tapping entry i sends RequestShowDetails with show.ids[i] and the channel name, so each
 * position in timeIntervals is matched to the id at the same position in ids. Cancel only
 * dismisses the dialog.
 */
package com.evrodex.tvguideengine.ui.categorydetails

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evrodex.tvguideengine.domain.domainmodel.CategoryDetailsShow
import com.evrodex.tvguideengine.domain.domainmodel.getTimeIntervalString
import com.evrodex.tvguideengine.helper.MyPreferenceManager

fun CategoryDetailsFragment.multipleAiringTimeDialog(show: CategoryDetailsShow): AlertDialog =
    MaterialAlertDialogBuilder(requireContext())
        .setTitle(show.title)
        .setItems(show.timeIntervals.map {
            getTimeIntervalString(
                it,
                MyPreferenceManager.retrieveTimeSystem(requireContext())
            )
        }.toTypedArray()) { _, i ->
            eventPipelineCallback(
                CategoryDetailsEvent.RequestShowDetails(
                    show.ids[i],
                    show.channelName
                )
            )
        }
        .setNegativeButton("Cancel") { d, _ -> d.dismiss() }
        .create()
