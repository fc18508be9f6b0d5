/*
 * Shows a channel's schedule in a RecyclerView, mixing show rows, date header rows and a single
 * no-data row, and connects each show row's popup menu to reminders, calendar events, favorites
 * and navigation. All rows come from the shared list mList: getItemViewType sorts each entry by
 * its runtime type, onCreateViewHolder builds the matching holder, onBindViewHolder fills it in,
 * and updateData swaps the contents using DiffUtil. Show holders keep a reference to that same
 * list and look up their show only when clicked, through bindingAdapterPosition. Before the popup
 * menu's items are adjusted, a coroutine reads favorites from the database on the IO dispatcher
 * and then checks reminders and start times on the main thread.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.evrodex.common.addToFavoritesWithLimit
import com.evrodex.common.removeFromFavorites
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.dbmodel.FavoriteShowDB
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.domain.domainmodel.getTimeIntervalString
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.PictureUrlBuilder
import com.evrodex.tvguideengine.helper.ShowDiffCallback
import com.evrodex.tvguideengine.helper.insertEvent
import com.evrodex.tvguideengine.notification.NotificationHelper
import com.evrodex.tvguideengine.ui.common.SubscriptionStatusViewModel
import com.evrodex.tvguideengine.ui.dialog.ShowDetailsDialog
import com.evrodex.tvguideengine.ui.dialog.showPopupMenu
import com.evrodex.tvguideengine.ui.subscribtion.SubscriptionActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShowAdapter(
    private val channel: Channel,
    private val mList: ArrayList<Any>,
    private val dataModel: ViewModel,
    val subViewModel: SubscriptionStatusViewModel
) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * View type codes. getItemViewType only ever returns 0, 2 or -1, and onCreateViewHolder treats
     * any code other than 0 and 2 as a date header. KEY_NO_DATA is the list entry that marks an
     * empty schedule.
     */
    companion object {
        const val TYPE_HOLDER_DATE_HEADER = 1
        const val TYPE_HOLDER_CONTENT = 0
        const val TYPE_HOLDER_NO_DATA = 2
        const val TYPE_HOLDER_UNKNOWN = -1
        const val KEY_NO_DATA = "no_data"
    }

    /**
     * Guards updateData against re-entry. While it is true, any further updateData call returns at
     * once and its data is dropped, not queued.
     */
    private var busy = false

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // The else branch covers TYPE_HOLDER_UNKNOWN. Every entry that is neither a Show nor the
        // no-data key gets a date header, and onBindViewHolder then requires that entry to be a
        // String.
        return when (viewType) {
            TYPE_HOLDER_CONTENT -> ShowViewHolder(channel, layoutInflater, parent, mList)
            TYPE_HOLDER_NO_DATA -> NoDataViewHolder(parent)
            else -> DateHeaderViewHolder(
                layoutInflater,
                parent
            )
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Show entries are tested first. A String equal to "no_data" maps to the no-data row, and
        // every other value (for example a date label such as "Monday") maps to -1, which becomes
        // a header.
        return if (mList[position] is Show) TYPE_HOLDER_CONTENT else if (mList[position] == KEY_NO_DATA) TYPE_HOLDER_NO_DATA else TYPE_HOLDER_UNKNOWN
    }

    override fun onBindViewHolder(@NonNull genericHolder: ViewHolder, position: Int) {
        // NoDataViewHolder matches neither branch, so its static layout is shown without binding.
        if (genericHolder is ShowViewHolder) {
            genericHolder.bind(mList[position] as Show)
        } else if (genericHolder is DateHeaderViewHolder) {
            genericHolder.bind(mList[position] as String)
        }
    }

    override fun onBindViewHolder(
        @NonNull holder: ViewHolder,
        position: Int,
        @NonNull payloads: MutableList<Any>
    ) {
        // An empty payload list means a full rebind, so control falls back to the two-argument
        // onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Only the first payload is read. It must be a HashMap and the holder must be a
            // ShowViewHolder, otherwise the casts throw.
            val diff = payloads[0] as HashMap<*, *>
            (holder as ShowViewHolder).bind(diff)
        }
    }

    /**
     * The channel and mList parameters are used only inside init. The click handlers capture the
     * list itself, so later in-place changes made by updateData are visible to them.
     */
    inner class ShowViewHolder(
        channel: Channel, inflater: LayoutInflater,
        parent: ViewGroup, mList: ArrayList<Any>
    ) : RecyclerView.ViewHolder(
        inflater.inflate(
            R.layout.adapter_show,
            parent,
            false
        )
    ) {
        /**
         * Looked up once in init and reused on every bind, so recycled rows avoid repeated
         * findViewById calls for the image.
         */
        private val mShowImage: ImageView
        private var isLive = false
        fun bind(show: Show) {
            // The requested width is 120 density-independent pixels converted to physical pixels.
            // For example, a density of 2.75 gives (2.75 * 120).toInt() = 330.
            val showImageUrl = PictureUrlBuilder(show.image).setWidth(
                (itemView.resources.displayMetrics.density * 120).toInt()
            ).build()
            // The same placeholder drawable is used while loading and when loading fails, so a
            // broken image looks the same as one that is still loading.
            Glide.with(itemView)
                .load(
                    showImageUrl
                )
                .placeholder(
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.placeholder
                    )
                )
                .error(ContextCompat.getDrawable(itemView.context, R.drawable.placeholder))
                .into(mShowImage)
            val context = itemView.context
            // The interval text follows the time-system setting stored in preferences, read again
            // on every bind so a changed setting shows up on the next rebind.
            val timeIntervalTxt: String = getTimeIntervalString(
                show,
                MyPreferenceManager.retrieveTimeSystem(context)
            )
            itemView.findViewById<TextView>(R.id.timeIntervalView).text = timeIntervalTxt
            itemView.findViewById<TextView>(R.id.showNameView).text = show.title
            val menuButton = itemView.findViewById<ImageButton>(R.id.popupMenu)

            // The activated state marks rows that already have a reminder. Enabled state and
            // visibility are also reset here because recycled holders may arrive with other
            // values.
            menuButton.isActivated =
                NotificationHelper.isReminderScheduled(show, itemView.context)
            menuButton.isEnabled = true
            menuButton.visibility = View.VISIBLE
        }

        /**
         * Partial update: only the "name" key is applied, to the title view. Other keys in the map
         * are ignored.
         */
        fun bind(diff: HashMap<*, *>) {
            for ((key, value) in diff) {
                if (key == "name") {
                    itemView.findViewById<TextView>(R.id.showNameView).text =
                        value as String
                }
            }
        }

        init {
            mShowImage = itemView.findViewById(R.id.showImage)
            val menuButton = itemView.findViewById<ImageButton>(R.id.popupMenu)
            // Registered once per holder. The show is resolved from the current adapter position
            // at click time, not captured at bind time, so a recycled holder always acts on the
            // show it currently displays.
            menuButton.setOnClickListener { v: View ->
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val show = mList[bindingAdapterPosition] as Show
                showPopupMenu(
                    v.context,
                    v,
                    R.menu.menus_compact_show_popup,
                    { item: MenuItem? ->
                        when (item!!.itemId) {
                            R.id.action_set_reminder -> {
                                // Scheduling is handed to ShowReminders together with the anchor
                                // view and the channel.
                                ShowReminders.reminderLogic(v.context, v, show, channel)
                                return@showPopupMenu true
                            }

                            R.id.action_remove_reminder -> {

                                // Cancels by paId, the same key that the menu setup uses to test
                                // whether a reminder exists.
                                NotificationHelper.cancelIntent(
                                    show.paId,
                                    itemView.context
                                )
                                Toast.makeText(
                                    itemView.context,
                                    "Reminder cancelled",
                                    Toast.LENGTH_LONG
                                ).show()
                                return@showPopupMenu true
                            }

                            // Show timestamps are in seconds and the event insert takes
                            // milliseconds. For example, startTimeStamp 3600 becomes 3600000. This
                            // requires the view's context to be an Activity.
                            R.id.action_add_event -> {
                                (v.context as Activity).insertEvent(
                                    show.paId,
                                    show.startTimeStamp * 1000,
                                    show.endTimeStamp * 1000,
                                    show.title,
                                    show.description,
                                    channel.name
                                )
                                return@showPopupMenu true
                            }

                            //favorite
                            R.id.action_add_to_favorites -> {

                                // The favorite limit is read only after the remote config has been
                                // synchronized, so the limit comes from the synchronized config.
                                RemoteConfigRepository
                                    .ensureSynchronized {
                                        // The menu shows this item only when programmeId is
                                        // non-null, which keeps the !! from failing. The saved
                                        // entry is stamped with the current time in milliseconds.
                                        addToFavoritesWithLimit(
                                            RemoteConfigRepository.generalConfig.favoriteLimitCount,
                                            subViewModel.isSubscribedToPremium,
                                            FavoriteShowDB(
                                                show.programmeId!!,
                                                show.title,
                                                show.image,
                                                System.currentTimeMillis()
                                            ),
                                            (itemView.context as AppCompatActivity).lifecycleScope,
                                            AppDatabase.getDatabase(itemView.context)
                                                .favoriteShow()
                                        ) { added, needPaywall ->
                                            if (needPaywall) {
                                                // When the limit blocks the addition, the
                                                // subscription screen opens with the current
                                                // subscription data serialized as JSON and a reason
                                                // code for the favorites limit.
                                                SubscriptionActivity.startActivity(
                                                    itemView.context as AppCompatActivity, Gson().toJson(subViewModel.subscriptionData.value),
                                                        SubscriptionActivity.REJECTED_TYPE_FAVORITES_LIMIT
                                                )
                                            } else {
                                                Toast.makeText(
                                                    itemView.context,
                                                    if(added) "Added to favorites" else "Operation couldn't complete",
                                                    Toast.LENGTH_LONG
                                                ).show()
                                            }
                                        }
                                    }
                                return@showPopupMenu true
                            }


                            R.id.action_remove_from_favorites -> {
                                // This item is visible only when the database lookup found the
                                // programmeId, which requires a non-null id. The callback's flag
                                // picks the toast text.
                                removeFromFavorites(
                                    show.programmeId!!,
                                    (itemView.context as AppCompatActivity).lifecycleScope,
                                    AppDatabase
                                        .getDatabase(itemView.context)
                                        .favoriteShow()
                                ) { removed ->
                                    Toast.makeText(
                                        itemView.context,
                                        if (removed) "Deleted from favorites" else "Operation couldn't complete",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                return@showPopupMenu true
                            }

                            R.id.action_expand_show -> {

                                // The details destination receives the channel name and show id
                                // under these string keys.
                                val bundle =
                                    Bundle()
                                bundle.putString(
                                    "channel_name",
                                    channel.name
                                )
                                bundle.putString(
                                    "show_id",
                                    show.showId
                                )
                                // Navigation looks up the nav host inside the activity that owns
                                // this view, so the row must be inside an activity containing
                                // nav_host_fragment.
                                Navigation.findNavController(
                                    itemView.context as Activity,
                                    R.id.nav_host_fragment
                                ).navigate(R.id.action_go_to_details, bundle)

                                return@showPopupMenu true
                            }

                            R.id.action_show_overview -> {

                                // The generated direction carries programmeId, image and title to
                                // the occurrences destination.
                                val direction =
                                    ShowDetailsFragmentDirections
                                        .showDetailstoShowOcc(
                                            show.programmeId,
                                            show.image,
                                            show.title
                                        )
                                Navigation.findNavController(
                                    itemView.context as Activity,
                                    R.id.nav_host_fragment
                                ).navigate(direction)
                                return@showPopupMenu true

                            }

                            else -> return@showPopupMenu false
                        }
                    },
                    R.style.PopupMenuLight,
                    { menu: Menu ->
                        // Look up in the background whether the show is in favorites
                        (itemView.context as AppCompatActivity).lifecycleScope.launch {
                            // A show without a programmeId counts as not in favorites without
                            // querying the database. Otherwise any matching row counts as in
                            // favorites.
                            val isInFavorites = withContext(Dispatchers.IO) {
                                if (show.programmeId == null) {
                                    false
                                } else {
                                    val dao = AppDatabase.getDatabase(itemView.context)
                                        .favoriteShow()
                                    dao.getShowById(show.programmeId!!).isNotEmpty()
                                }
                            }

                            // Menu items are changed back on the main thread, after the database
                            // lookup has finished.
                            withContext(Dispatchers.Main) {
                                // if a reminder has been set we show a cancel option, otherwise we remove this option from menu
                                val isSet = NotificationHelper.isReminderScheduled(
                                    show.paId,
                                    itemView.context
                                )
                                // Exactly one of the set and cancel reminder items is visible,
                                // depending on whether a reminder is scheduled for paId.
                                menu.findItem(R.id.action_set_reminder).isVisible = !isSet
                                // Both timestamps are compared in seconds. Once the show has
                                // started, neither a reminder nor a calendar event can be added.
                                menu.findItem(R.id.action_set_reminder).isEnabled =
                                    System.currentTimeMillis() / 1000 < show.startTimeStamp
                                menu.findItem(R.id.action_add_event).isEnabled =
                                    System.currentTimeMillis() / 1000 < show.startTimeStamp
                                menu.findItem(R.id.action_remove_reminder).isVisible = isSet
                                // Adding is offered only for shows that have an id and are not yet
                                // saved. Removing is offered exactly when a saved row exists.
                                menu.findItem(R.id.action_add_to_favorites).isVisible =
                                    !isInFavorites && show.programmeId != null
                                menu.findItem(R.id.action_remove_from_favorites).isVisible =
                                    isInFavorites

                            }
                        }
                    }
                )
            }
            // Tapping the row outside the menu button opens the details dialog for the show at the
            // current position, with the same NO_POSITION guard as the menu button.
            itemView.setOnClickListener { v: View ->
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val show = mList[bindingAdapterPosition] as Show
                ShowDetailsDialog().withShow(v.context, show).show()
            }
        }
    }

    /**
     * Shows a fixed layout. Nothing is bound to it.
     */
    inner class NoDataViewHolder(parent: ViewGroup) :
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_show_no_data, parent, false)
        )

    /**
     * Nested rather than inner, so it holds no reference to the adapter. It only sets the header
     * text.
     */
    class DateHeaderViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        ViewHolder(
            inflater
                .inflate(R.layout.adapter_date_header, parent, false)
        ) {
        fun bind(timeString: String) {
            itemView.findViewById<TextView>(R.id.headerDateTextView).text = timeString
        }
    }

    fun updateData(newData: ArrayList<Any>) {
        if (busy) return
        busy = true
        // The diff runs synchronously on the calling thread, comparing the current contents with
        // newData through ShowDiffCallback.
        val diffResult =
            DiffUtil.calculateDiff(ShowDiffCallback(mList, newData))
        diffResult.dispatchUpdatesTo(this)
        // The list is refilled in place rather than replaced, because every ShowViewHolder shares
        // this same ArrayList instance.
        mList.clear()
        mList.addAll(newData)
        busy = false
    }
}
