/*
 * Binds a Channel into a live-now row: the current show's image, the channel logo, the show title,
 * a line with the time interval, channel number and name, and a progress bar for a show that is on
 * air. bind(Channel) fills the whole row, while bind(HashMap) redraws only the keys it recognises.
 * A click first makes sure remote config has been fetched and activated, starting a fetch or
 * joining one that is still running. It then may ask MainActivity's interAdManager for an
 * interstitial before clickAction runs. clickAction opens the detail screen and records when the
 * channel was opened.
 */
package com.evrodex.tvguideengine.ui.livenow

import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.TextAppearanceSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evrodex.common.INTER_AD_ACTION_COST_HIGH
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.getShowProgress
import com.evrodex.tvguideengine.domain.domainmodel.getTimeIntervalString
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.PictureUrlBuilder

/**
 * The row layout is inflated here, and mList is used only by the click listener, which reads it at
 * the row's adapter position when the click is handled.
 */
class ContentViewHolder(
    inflater: LayoutInflater, parent: ViewGroup, mList: ArrayList<Any?>,
    private val mRecyclerView: RecyclerView
)
    : RecyclerView.ViewHolder(inflater.inflate(R.layout.adapter_channel, parent, false)) {

    private val mShowImageView: ImageView = itemView.findViewById(R.id.show_image_view)
    private val mChannelLogoView: ImageView = itemView.findViewById(R.id.channel_logo_view)
    private val mShowName: TextView = itemView.findViewById(R.id.show_name_view)
    private val mStartingTime: TextView = itemView.findViewById(R.id.show_interval)

    private var mChannelName: String? = "Details"


    init {
        itemView.setOnClickListener {
            Log.d("ChannelAdapter", "live now show item click")
            val remoteConfig = RemoteConfigRepository

            when {
                // This is the fast path once an earlier completed fetch has loaded the configs, so
                // the click is handled at once and no fetch listener is added.
                remoteConfig.isSynchronized -> {
                    Log.d("RemoteConfigRepository", "ensureSynchronized: already synchronized, returning existing value")
                    if (remoteConfig.adConfig.interstitial.postponedAction) {
                        (it.context as MainActivity?)?.interAdManager?.requestAd(INTER_AD_ACTION_COST_HIGH) {
                            clickAction(mList)
                        } ?: clickAction(mList)
                    } else {
                        clickAction(mList)
                    }
                    return@setOnClickListener
                }

                // This branch covers a fetch that succeeded before isSynchronized was set. The
                // click proceeds with the current adConfig, and no config loader runs here.
                remoteConfig.fetchAndActivateTask?.isSuccessful == true -> {
                    Log.d("RemoteConfigRepository", "synchronize: already synchronized, returning existing value")
                    if (remoteConfig.adConfig.interstitial.postponedAction) {
                        (it.context as MainActivity?)?.interAdManager?.requestAd(INTER_AD_ACTION_COST_HIGH) {
                            clickAction(mList)
                        } ?: clickAction(mList)
                    } else {
                        clickAction(mList)
                    }
                    return@setOnClickListener
                }


                // A task that is complete but not successful lands here, because success was
                // caught above, so a failed fetch is retried on the next click.
                remoteConfig.fetchAndActivateTask == null || remoteConfig.fetchAndActivateTask?.isComplete == true -> {
                    Log.d("RemoteConfigRepository", "synchronize: initiating a fetching task")
                    remoteConfig.fetchAndActivateTask = FirebaseRemoteConfig.getInstance().fetchAndActivate()
                }

                else -> {
                    // A fetch is still running. It is reused rather than started twice, and the
                    // listener below is attached to it.
                    Log.d("RemoteConfigRepository", "synchronize: a task already exists, adding onComplete callback")
                }
            }



            // This listener is reached only from the two branches above, on a new or a
            // still-running fetch. The click action is deferred until that fetch completes.
            remoteConfig.fetchAndActivateTask?.addOnCompleteListener { task ->
                when {
                    task.isSuccessful -> {
                        Log.d("RemoteConfigRepository", "synchronize: operation succeeded")
                        // The configs are loaded before the flag is set, so later clicks on the
                        // fast path see the fetched values.
                        remoteConfig.loadAdConfig()
                        remoteConfig.loadInAppUpdatesConfig()
                        remoteConfig.loadGeneralConfig()
                        remoteConfig.loadAppRatingConfig()
                        RemoteConfigRepository.isSynchronized = true

                        if (remoteConfig.adConfig.interstitial.postponedAction) {
                            (it.context as MainActivity?)?.interAdManager?.requestAd(INTER_AD_ACTION_COST_HIGH) {
                                clickAction(mList)
                            } ?: clickAction(mList)
                        } else {
                            clickAction(mList)
                        }
                    }

                    else -> {
                        // A failed fetch does not block the click. It proceeds with whatever
                        // adConfig was already loaded, and clearing the flag keeps later clicks
                        // off the fast path.
                        Log.d("RemoteConfigRepository", "synchronize: operation failed !")
                        RemoteConfigRepository.isSynchronized = false

                        if (remoteConfig.adConfig.interstitial.postponedAction) {
                            (it.context as MainActivity?)?.interAdManager?.requestAd(INTER_AD_ACTION_COST_HIGH) {
                                clickAction(mList)
                            } ?: clickAction(mList)
                        } else {
                            clickAction(mList)
                        }

                    }
                }

            }


        }

    }

    /**
     * The item at the row's position must be a Channel with at least one show, because the cast
     * and shows[0] throw otherwise.
     */
    internal fun clickAction(mList: ArrayList<Any?>) {
        // Guards against a position past the end of the list, for example after the list has
        // shrunk, and against no position once the item was removed.
        if (absoluteAdapterPosition !in mList.indices) return
        val channel = mList[absoluteAdapterPosition] as Channel
        val bundle = Bundle().apply {
            putString("channel_name", channel.name)
            putString("show_id", channel.shows[0].showId)
            putBoolean("user_action", true)
        }

        (itemView.context as AppCompatActivity).findNavController(R.id.nav_host_fragment).
                navigate(R.id.nav_detail, bundle)

        // Each channel id is mapped to the time it was last opened, in milliseconds, and a repeat
        // open overwrites the earlier value.
        val pref = itemView.context.
                getSharedPreferences("channel_recent", Context.MODE_PRIVATE)
        pref.edit().run {
            // The position is read again after navigate returns.
            val showItem = mList[absoluteAdapterPosition] as Channel
            putLong(showItem.id, System.currentTimeMillis())
            apply()
        }
    }

    fun bind(channel: Channel?) {
        // The width is converted from 120 dp to pixels. For example, a density of 2.0 gives 240
        // px, which is passed to the URL builder.
        val showImageSideSize = 120 * itemView.resources.displayMetrics.density   // show image width in dp, converted to pixels

        // A null channel or show gives the builder an empty image address. The logo and name are
        // still bound from the null channel, but the show fields are left unchanged.
        bindImage(PictureUrlBuilder(channel?.currentShow?.image ?: "").setWidth(showImageSideSize.toInt()).build(),
            mShowImageView)
        bindImage(channel?.logo, mChannelLogoView)
        mChannelName = channel?.name

        // CURRENT SHOW
        if (channel != null) {
            bindCurrentShow(channel)
        }

    }

    /**
     * Only the "logo" and "currentShow" keys are acted on, and any other key is ignored. The
     * "currentShow" value must be a whole Channel, not a show.
     */
    fun bind(diff: HashMap<*, *>) {
        for ((k, v) in diff) {
            when (k) {
                "logo" -> {
                    bindImage(v as String, mChannelLogoView)
                }
                "currentShow" -> {
                    bindCurrentShow(v as Channel)
                }
            }
        }
    }

    /**
     * The same placeholder drawable is shown while loading and when loading fails.
     */
    private fun bindImage(url: String?, imageView: ImageView) {
        Glide.with(itemView.context).
            load(url).
            placeholder(ContextCompat.getDrawable(itemView.context, R.drawable.placeholder)).
            error(ContextCompat.getDrawable(itemView.context, R.drawable.placeholder)).
            diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
            into(imageView)
    }

    private fun applyStringSpan(text: String, end: Int): SpannableStringBuilder {
        val ssb = SpannableStringBuilder(text)
        ssb.setSpan(
                TextAppearanceSpan(itemView.context, R.style.TextAppearance_AppCompat_Show),
                0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return ssb
    }


    private fun bindCurrentShow(c:Channel) {
        val providerName = MyPreferenceManager.getProvider(itemView.context)
        var channelPosition = ""
        // Every package is scanned, and the last one whose provider matches the saved provider
        // wins. When none matches, the number stays empty.
        c.packages?.forEach{
            channelPosition = if (providerName == it.provider) it.channelPosition
            else channelPosition
        }

        val showProgressBar: ProgressBar = itemView.findViewById(R.id.backgroundProgress)
        val startTime = c.currentShow.startTimeStamp
        val endTime = c.currentShow.endTimeStamp
        // The current time is in seconds, so the show's timestamps are compared as seconds. For
        // example, with a start of 1000, an end of 4600 and a current time of 2000, the bar is
        // shown. With a current time of 5000, it is hidden.
        val onAirTime = System.currentTimeMillis() / 1000
        if (startTime > onAirTime || onAirTime > endTime) {
            showProgressBar.visibility = View.GONE
        } else {
            showProgressBar.visibility = View.VISIBLE
            showProgressBar.progress =
                getShowProgress(c.currentShow.startTimeStamp, c.currentShow.endTimeStamp)
        }

        val mChannelPositionBackground: TextView = itemView.findViewById(R.id.channelNumberView)
        mChannelPositionBackground.text = channelPosition

        mShowName.text = c.currentShow.title
        // A quantity of 2 selects the plural form. The format arguments, in order, are the
        // interval in the user's time system, the channel number and the channel name.
        mStartingTime.text =
                itemView.resources.getQuantityString(R.plurals.cat_show_day_channel,
                        2, getTimeIntervalString(c.currentShow,
                        MyPreferenceManager.retrieveTimeSystem(itemView.context)),
                        channelPosition, c.name)
    }
}
