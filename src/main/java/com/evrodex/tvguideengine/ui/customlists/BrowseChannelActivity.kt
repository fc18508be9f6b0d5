/*
 * Lets the user tick channels into a DBList and hands the edited list back to the caller as an
 * activity result. The companion's startActivity launches it with the list under KEY_LIST, and
 * onCreate restores that list and then observes the view model's live data for the list's channel
 * names to fill the adapter. The adapter holds either ListableChannel rows or a single marker
 * string for loading or no content. Each row's check box adds its channel to, or removes it from,
 * the activity's shared list. The add-channels menu action returns that list with RESULT_OK, and
 * onSaveInstanceState keeps it across recreation.
 */
package com.evrodex.tvguideengine.ui.customlists

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.dbmodel.DBList
import com.evrodex.tvguideengine.data.dbmodel.ListableChannel
import com.evrodex.tvguideengine.ui.common.BaseViewHolder

class BrowseChannelActivity : AppCompatActivity() {

    /**
     * Shared mutable state: check box listeners add and remove entries in channelNames, and bind
     * reads it to decide each box's ticked state.
     */
    private lateinit var list: DBList
    /**
     * Looks up the RecyclerView and casts its adapter on every access, so it works only after
     * onCreate has installed the BrowseChannelAdapter.
     */
    private val adapter: BrowseChannelAdapter
        get() = findViewById<RecyclerView>(R.id.addChannelRecyclerView).adapter as BrowseChannelAdapter
    private val dataModel: BrowseChannelsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_channel)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = "Select channels to add"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // This throws if the activity is started without a DBList under KEY_LIST, as startActivity
        // in the companion provides. A recreated activity takes the list as ticked so far.
        list = (savedInstanceState?.getSerializable(KEY_LIST) ?: intent.extras!!.getSerializable(KEY_LIST)) as DBList

        findViewById<RecyclerView>(R.id.addChannelRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@BrowseChannelActivity, RecyclerView.VERTICAL, false)
            adapter = BrowseChannelAdapter()

            // A null emission shows the single loading row. A non-null list is copied into an
            // ArrayList for updateData, where an empty one turns into the no-content row.
            dataModel.liveData(list.channelNames).observe(this@BrowseChannelActivity) {
                it?.also {
                    this@BrowseChannelActivity.adapter.updateData(ArrayList(it))
                } ?: this@BrowseChannelActivity.adapter.markAsLoading()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the list with the current ticks, so a recreated activity keeps the selection
        // instead of reverting to the intent's copy.
        outState.putSerializable(KEY_LIST, list)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_browse_channels_activity, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Leaves without calling setResult, so the caller receives RESULT_CANCELED and no
                // list.
                onBackPressed()
            }

            R.id.action_add_channels -> {
                // Returns the same DBList object the rows edited, under the same KEY_LIST used for
                // the intent and the saved state.
                setResult(RESULT_OK, Intent().putExtra(KEY_LIST, list))
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * items holds either ListableChannel objects or exactly one marker string. Each update method
     * clears the list first, so the two kinds never mix.
     */
    inner class BrowseChannelAdapter(private val items: ArrayList<Any> = ArrayList()) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * An empty result shows the no-content row rather than a blank list.
         */
        fun updateData(newList: ArrayList<ListableChannel>) {
            if (newList.isEmpty())
                markAsEmpty()
            else {
                items.clear()
                items.addAll(newList)
                notifyDataSetChanged()
            }
        }

        fun markAsEmpty() {
            items.clear()
            items.add(KEY_NO_CONTENT)
            notifyDataSetChanged()
        }

        fun markAsLoading() {
            items.clear()
            items.add(KEY_LOADING)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_CONTENT -> ContentViewHolder(parent)
                TYPE_NO_CONTENT -> NoContentViewHolder(parent)
                TYPE_LOADING -> LoadingViewHolder(parent)
                else -> NoContentViewHolder(parent)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Marker rows are matched by string equality with the companion keys. Anything else yields
         * TYPE_UNKNOWN, which onCreateViewHolder's else branch renders as a no-content row.
         */
        override fun getItemViewType(position: Int): Int {
            val item = items[position]

            return when {
                item is ListableChannel -> TYPE_CONTENT
                item == KEY_LOADING -> TYPE_LOADING
                item == KEY_NO_CONTENT -> TYPE_NO_CONTENT
                else -> TYPE_UNKNOWN
            }
        }

        /**
         * Only channel rows carry data; marker holders show fixed layouts and need no binding.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ContentViewHolder -> {
                    val item = items[position] as ListableChannel
                    holder.bind(item)
                }
            }
        }

        inner class ContentViewHolder(parent: ViewGroup) :
            BaseViewHolder<ListableChannel>(parent, R.layout.adapter_selectable_channel) {

            init {
                // Tapping anywhere on the row toggles the check box, so row taps and box taps both
                // go through the listener below.
                itemView.findViewById<ConstraintLayout>(R.id.container).setOnClickListener {
                    itemView.findViewById<CheckBox>(R.id.selectChannelBox).toggle()
                }

                // This listener also fires when bind sets isChecked programmatically. The contains
                // guard keeps such a re-check from adding a channel a second time.
                itemView.findViewById<CheckBox>(R.id.selectChannelBox).setOnCheckedChangeListener { _, checked ->
                    val container = itemView.findViewById<ConstraintLayout>(R.id.container)
                    container.isActivated = checked
                    if (checked) {
                        container.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.colorContentContainer))

                        // layoutPosition picks the row's current item. The cast holds because only
                        // TYPE_CONTENT rows create this holder.
                        val item = items[layoutPosition] as ListableChannel
                        if (!list.channelNames.contains(item)) {
                            list.channelNames.add(item)
                        }
                    } else {
                        // Colour 0 is fully transparent, which clears the highlight set when the
                        // box was ticked.
                        container.setBackgroundColor(0)
                        val item = items[layoutPosition] as ListableChannel
                        list.channelNames.remove(item)
                    }
                }
            }

            override fun bind(item: ListableChannel) {
                itemView.findViewById<ImageView>(R.id.channelLogo).apply {
                    Glide.with(itemView)
                        .load(item.logo)
                        .into(this)
                }
                itemView.findViewById<TextView>(R.id.channelTitle).text = item.name
                itemView.findViewById<CheckBox>(R.id.selectChannelBox).apply {
                    // The box is ticked exactly when the channel is already in the list, for
                    // example when it was picked earlier or came with the incoming DBList.
                    isChecked = list.channelNames.contains(item)
                }
            }
        }

        inner class NoContentViewHolder(parent: ViewGroup) :
            BaseViewHolder<String>(parent, R.layout.adapter_search_no_data) {
            init {
                // The message is set once at creation because bind does nothing for this holder.
                itemView.findViewById<TextView>(R.id.noDataView).text = "No data, try again later"
            }

            override fun bind(item: String) {}
        }

        inner class LoadingViewHolder(parent: ViewGroup) :
            BaseViewHolder<String>(parent, R.layout.adapter_search_loading) {
            override fun bind(item: String) {
            }
        }
    }

    companion object {
        /**
         * Key for the DBList in the launch intent, the saved state and the result intent alike.
         */
        const val KEY_LIST = "list"
        const val KEY_NO_CONTENT = "no_content"
        const val KEY_LOADING = "loading"

        const val TYPE_CONTENT = 0
        const val TYPE_NO_CONTENT = 1
        const val TYPE_LOADING = 2
        const val TYPE_UNKNOWN = -1

        /**
         * The caller's result for this screen arrives tagged with this request code.
         */
        const val REQUEST_CODE = 641

        /**
         * Launches for a result, so the edited list can come back through the caller's activity
         * result.
         */
        fun startActivity(activity: Activity, list: DBList) {
            activity.startActivityForResult(
                Intent(activity, BrowseChannelActivity::class.java).apply {
                    putExtra(KEY_LIST, list)
                },
                REQUEST_CODE
            )
        }
    }
}
