/*
 * Lists the user's scheduled reminders in a RecyclerView, with one row per DBShow and a
 * placeholder row for any other element. The fragment passes a whole list to updateData.
 * getItemViewType then picks each row's kind from the element's type, and onCreateViewHolder
 * builds the matching holder. Content rows format the start time using the user's 12- or 24-hour
 * setting and load an image sized to the view. Tapping a row opens the detail screen, and its menu
 * button asks for confirmation before cancelling that reminder's notification. Every listener
 * looks up mReminderList by position when the event fires, so the list must match the rows on
 * screen.
 */
package com.evrodex.tvguideengine.ui.reminders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evrodex.tvguideengine.BuildConfig
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.dbmodel.DBShow
import com.evrodex.tvguideengine.helper.DateHelper
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.PictureUrlBuilder
import com.evrodex.tvguideengine.notification.NotificationHelper
import com.evrodex.tvguideengine.ui.dialog.reminderDebugStatusDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The adapter starts empty and shows nothing until updateData is called; navController is used
 * only for the tap-to-detail navigation.
 */
class ReminderAdapter(private val dataModel: RemindersViewModel,
                      private val navController: NavController): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These view-type codes are returned by getItemViewType and checked in onCreateViewHolder.
     */
    companion object{
        const val TYPE_VIEW_HOLDER_CONTENT = 0
        const val TYPE_VIEW_HOLDER_NO_DATA = 1
    }

    /**
     * Holds DBShow items and placeholder values in one list, which is why the element type is Any.
     */
    private val mReminderList = ArrayList<Any>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if(viewType == TYPE_VIEW_HOLDER_CONTENT){
            val inflater = LayoutInflater.from(parent.context)
            // The click listener is attached once per holder rather than per bind, so a recycled
            // holder reuses it.
            ReminderViewHolder(inflater,parent).also { holder ->
                holder.itemView.setOnClickListener {
                    // The position is read when the click happens, so the listener opens whichever
                    // show is bound to the holder at that moment.
                    val item = mReminderList[holder.absoluteAdapterPosition] as DBShow
                    // The channel name, show id and user_action flag are passed as arguments to
                    // the nav_detail destination.
                    val bundle = Bundle()
                    bundle.putString("channel_name", item.channelName)
                    bundle.putString("show_id", item.showId)
                    bundle.putBoolean("user_action", true)
                    navController.navigate(R.id.nav_detail, bundle)
                }
            }
        }else{
            val inflater = LayoutInflater.from(parent.context)
            NoContentViewHolder(inflater,parent)
        }
    }

    override fun getItemCount(): Int = mReminderList.size

    override fun getItemViewType(position: Int): Int {
        // A DBShow gives a content row; anything else, such as the "no_content" string the
        // fragment sends for an empty list, gives the no-data row.
        return if(mReminderList[position] is DBShow){
            TYPE_VIEW_HOLDER_CONTENT
        }else{
            TYPE_VIEW_HOLDER_NO_DATA
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only content rows are bound, because the no-data row has no fields to fill.
        when(holder){
            is ReminderViewHolder -> holder.bind(mReminderList[position] as DBShow)
        }
    }

    /**
     * Replaces the whole list; non-[DBShow] items are shown as the "no data" row.
     */
    fun updateData(newData: ArrayList<Any>){
        // Clearing before adding makes this a replacement, not an append, so newData must be a
        // separate list object from mReminderList.
        mReminderList.clear()
        mReminderList.addAll(newData)
        // The whole data set is reported as changed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    inner class ReminderViewHolder(inflater: LayoutInflater, parent: ViewGroup):
            RecyclerView.ViewHolder(inflater.inflate(R.layout.adapter_reminder, parent, false)){

        init {
            // Confirming the dialog cancels the scheduled notification for the show at this
            // holder's layoutPosition; Cancel only closes the dialog.
            itemView.findViewById<ImageButton>(R.id.popupMenu).setOnClickListener { view ->
                MaterialAlertDialogBuilder(view.context)
                    .setTitle("Delete reminder")
                    .setMessage("Are you sure you want to delete this reminder?")
                    .setCancelable(true)
                    .setPositiveButton("Delete"){ di, _ ->
                        di.dismiss()
                        // Only the notification is cancelled here; the row's contents change only
                        // on a later updateData call.
                        NotificationHelper.cancelIntent((mReminderList[layoutPosition] as DBShow).id, view.context)
                    }
                    .setNegativeButton("Cancel"){ di, _ ->
                        di.dismiss()
                    }
                    .create()
                    .show()
            }

            // The long-press status dialog is attached only in debug builds.
            if (BuildConfig.DEBUG){
                itemView.setOnLongClickListener {
                    val item = mReminderList[absoluteAdapterPosition] as DBShow
                    NotificationHelper.isReminderScheduled(item.id, itemView.context)

                    reminderDebugStatusDialog(itemView.context, item)
                    return@setOnLongClickListener true
                }
            }
        }

        fun bind(show: DBShow) {
            // A stored setting of 12 gives a clock like "2:05" plus an AM/PM marker; any other
            // value gives "14:05".
            val timeFormat = if(MyPreferenceManager.retrieveTimeSystem(itemView.context) == 12) SimpleDateFormat("h:mm a", Locale.UK)
                            else SimpleDateFormat("H:mm", Locale.UK)
            // startTimeStamp is in seconds and Date expects milliseconds, so 90 becomes 90000.
            val time =  Date(show.startTimeStamp * 1000)

            val showNameView = itemView.findViewById<TextView>(R.id.showNameView)
            showNameView.text = show.title

            val priorBadgeLabel = itemView.findViewById<TextView>(R.id.priorBadge)
            // A prior of 0 hides the badge.
            priorBadgeLabel.isGone = show.prior == 0
            // The values 5, 10, 15, 30 and 60 get a minute label; any other nonzero value reads
            // "On start".
            priorBadgeLabel.text = when(show.prior){
                5 -> "5m before"
                10 -> "10m before"
                15 -> "15m before"
                30 -> "30m before"
                60 -> "60m before"
                else -> "On start"
            }

            val timeIntervalView = itemView.findViewById<TextView>(R.id.timeIntervalView)
            // Builds two lines: the relative day name, then "at" and the formatted time, with the
            // channel name on the second line.
            timeIntervalView.text = "${DateHelper.run { time.relativeDayName() }} at ${timeFormat.format(time)}\n${show.channelName}"

            val imageView = itemView.findViewById<ImageView>(R.id.showImage)
            // Posting delays the work until after layout, so the view's measured width can be sent
            // to PictureUrlBuilder.
            imageView.post {
                val imageUrl = PictureUrlBuilder(show.imageUrl).setWidth(itemView.findViewById<View?>(R.id.showImage).width).build()

                // Glide is tied to itemView, so the load follows that view's lifecycle.
                Glide.with(itemView)
                    .load(imageUrl)
                    .into(itemView.findViewById(R.id.showImage))
            }
        }
    }

    /**
     * Placeholder row used for every element that is not a DBShow; it has no bind step.
     */
    inner class NoContentViewHolder(inflater: LayoutInflater, parent: ViewGroup):
            RecyclerView.ViewHolder(inflater.inflate(R.layout.adapter_no_data, parent, false))
}
