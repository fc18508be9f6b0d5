/*
 * Edits one custom channel list. The list arrives as a serializable extra. It is renamed through a
 * text field, reordered or trimmed through a drag-and-swipe RecyclerView, and handed back to the
 * caller as an activity result. A copy taken at start is compared with the edited list on back
 * navigation to decide whether to offer saving. Adding channels passes the current order to
 * BrowseChannelActivity, and its result replaces the adapter contents. The adapter holds either
 * channels or one marker string for the empty or loading state, and getData strips the markers
 * out.
 */
package com.evrodex.tvguideengine.ui.customlists

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.customlists.ListDBRepository
import com.evrodex.tvguideengine.data.dbmodel.DBList
import com.evrodex.tvguideengine.data.dbmodel.ListableChannel
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.SwipeAndDragHelper
import com.evrodex.tvguideengine.ui.common.BaseViewHolder
import java.util.ArrayList
import java.util.Collections

class ListActivity : AppCompatActivity() {
    companion object {
        /**
         * Extra key for both the incoming list and the edited list returned with
         * RESULT_CODE_UPDATE_LIST.
         */
        const val KEY_EXTRA_LIST = "list_extra"
        const val REQUEST_CODE = 563
        const val RESULT_CODE_UPDATE_LIST = 11
        /**
         * Set only when the deleted list was the applied one, so the caller can refresh.
         */
        const val RESULT_CODE_REQUEST_REFRESH = 10

        /**
         * Started for result under REQUEST_CODE, so the caller receives the save or delete outcome
         * in its onActivityResult.
         */
        fun startActivity(activity: Activity, list: DBList) {
            val intent = Intent(activity, ListActivity::class.java).apply {
                putExtra(KEY_EXTRA_LIST, list)
            }

            activity.startActivityForResult(intent, REQUEST_CODE)
        }

        /**
         * View types from getItemViewType; TYPE_UNKNOWN covers an item that is neither a channel
         * nor a known marker.
         */
        const val TYPE_UNKNOWN = -1
        const val TYPE_CONTENT = 0
        const val TYPE_NO_CONTENT = 1
        const val TYPE_LOADING = 2

        /**
         * Marker strings placed as the adapter's only item to stand for the empty or loading
         * state.
         */
        const val KEY_NO_CONTENT = "no_content"
        const val KEY_LOADING = "loading"
    }

    private lateinit var list: DBList
    /**
     * Taken in onCreate before any edit and compared with list in onBackPressed. Edits assign new
     * lists to list.channelNames rather than changing the old one in place.
     */
    private lateinit var listSnapshot: DBList
    private lateinit var touchHelper: ItemTouchHelper
    /**
     * Looked up from the RecyclerView on every access, so it is usable only after onCreate has set
     * the adapter.
     */
    private val adapter: ListAdapter
        get() {
            return findViewById<RecyclerView>(R.id.channelListRecyclerView).adapter as ListAdapter
        }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        // The activity requires the list extra; the !! throws if it was started without one.
        list = intent.extras!!.getSerializable(KEY_EXTRA_LIST) as DBList
        listSnapshot = list.copy()

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = list.name

        /* Setup list naming */
        val editText = findViewById<EditText>(R.id.listNameEditText)
        editText.setText(list.name)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Only the toolbar title follows typing; list.name changes only in
                // applyDataChanges.
                supportActionBar?.title = s.toString().trim()
            }
        })

        /* Setup content */
        findViewById<RecyclerView>(R.id.channelListRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@ListActivity, RecyclerView.VERTICAL, false)
            adapter = ListAdapter()

            // The helper reports drags and swipes to the adapter through ActionCompletionContract.
            // touchHelper is kept so ContentViewHolder can start drags from its handle.
            touchHelper = ItemTouchHelper(SwipeAndDragHelper(this@ListActivity.adapter))
            touchHelper.attachToRecyclerView(this)
        }

        // A new ArrayList keeps the adapter from sharing list.channelNames. An empty list makes
        // the adapter show the no-content marker.
        adapter.updateData(ArrayList(list.channelNames))

        /* Add new channel to list */
        findViewById<ImageButton>(R.id.addChannelButton).setOnClickListener {
            // Syncs the current order into list so the browse screen starts from it; the edited
            // name is not applied here.
            list.channelNames = adapter.getData()
            BrowseChannelActivity.startActivity(this@ListActivity, list)
            // Handled in onActivityResult
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_list_activity, menu)

        if (menu is MenuBuilder) {
            // Shows icons on overflow menu items, which the appcompat MenuBuilder hides by
            // default.
            menu.setOptionalIconsVisible(true)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.action_save_list -> {
                saveChanges()
            }
            R.id.action_remove_list -> {
                MaterialAlertDialogBuilder(this)
                    .setTitle("Delete list")
                    .setMessage("Are you sure you want to delete this list?")
                    .setPositiveButton("Delete") { _, _ ->
                        ListDBRepository.getInstance().removeList(list)

                        // The applied-list preference is cleared only when it points at this list.
                        // Otherwise finish runs with no result set.
                        if (MyPreferenceManager.getAppliedList(this)?.id == list.id) {
                            MyPreferenceManager.clearAppliedList(this)
                            setResult(RESULT_CODE_REQUEST_REFRESH)
                        }

                        finish()
                    }
                    .setNeutralButton("Cancel") { _, _ -> }
                    .create()
                    .show()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Applies the edits and returns the list through the result intent; nothing here writes to
     * ListDBRepository.
     */
    private fun saveChanges() {
        applyDataChanges()

        val intent = Intent().apply {
            putExtra(KEY_EXTRA_LIST, list)
        }
        setResult(RESULT_CODE_UPDATE_LIST, intent)
        finish()
    }

    private fun applyDataChanges() {
        /* Apply list name */
        if (!findViewById<EditText>(R.id.listNameEditText).text.toString().trim().equals("")) {
            list.name = findViewById<EditText>(R.id.listNameEditText).text.toString().trim()
        }

        /* Apply changes to channels list */
        list.channelNames = ArrayList<ListableChannel>().apply { addAll(adapter.getData()) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        /* When coming back from browse activity check if there was updates of the list */
        if (requestCode == BrowseChannelActivity.REQUEST_CODE &&
            resultCode == Activity.RESULT_OK &&
            data != null) {

            @Suppress("DEPRECATION")
            val resultList: DBList? = data.extras?.getSerializable(BrowseChannelActivity.KEY_LIST) as DBList?

            if (resultList != null) {
                // Browse began from the synced order in list, so its result already includes
                // earlier reorders and removals.
                list.channelNames = resultList.channelNames
                adapter.updateData(ArrayList(resultList.channelNames))
            }
        }
    }

    private fun showTutorialSnackBar() {
        // Shown on each non-empty updateData until the user taps the action, which records it as
        // seen.
        if (!MyPreferenceManager.tutorialSnackShown(this@ListActivity)) {
            val snackBar = Snackbar.make(findViewById<LinearLayout>(R.id.container), getString(R.string.snack_bar_list_tutorial), Snackbar.LENGTH_INDEFINITE)
            snackBar.setBackgroundTint(ContextCompat.getColor(this, R.color.colorContentContainer))
                .setAction("Got It") {
                    snackBar.dismiss()
                    MyPreferenceManager.markTutorialSnackBarAsShown(this@ListActivity)
                }.show()
        }
    }

    override fun onBackPressed() {
        // Runs before the comparison so pending name and order edits count as changes. After
        // Discard, list stays changed but is not returned.
        applyDataChanges()

        // For example, swapping two channels and pressing back gives a differing list and shows
        // the prompt.
        if (listSnapshot != list) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Changes Not Saved")
                .setPositiveButton("Save") { _, _ ->
                    saveChanges()
                }
                .setNegativeButton("Discard") { _, _ ->
                    super.onBackPressed()
                }
                .create()
                .show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * A touch outside a focused text field clears its focus and hides the keyboard. The event is
     * still dispatched normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            currentFocus?.let {
                if (it is EditText ||
                    it is TextInputLayout) {

                    val outRect = Rect()
                    it.getGlobalVisibleRect(outRect)

                    if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                        it.clearFocus()
                        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
                    }
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Items are typed Any so one list can hold channels or a single marker string.
     */
    inner class ListAdapter(private val items: ArrayList<Any> = ArrayList()) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), SwipeAndDragHelper.ActionCompletionContract {

        fun getData(): ArrayList<ListableChannel> {
            return ArrayList<ListableChannel>().apply {
                items.forEach {
                    if (it is ListableChannel) {
                        add(it)
                    }
                }
            }
        }

        fun updateData(newList: ArrayList<ListableChannel>) {
            // An empty input shows the no-content marker instead of an empty list. The tutorial
            // snack bar is offered only when there is content.
            if (newList.isNotEmpty()) {
                items.clear()
                items.addAll(newList)

                notifyDataSetChanged()
                showTutorialSnackBar()
            } else {
                markAsEmpty()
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
            // Every view type other than TYPE_CONTENT, including loading and unknown, gets the
            // no-content holder and its text.
            return if (viewType == TYPE_CONTENT) ContentViewHolder(parent) else NoContentViewHolder(
                parent
            )
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return when (items[position]) {
                is ListableChannel -> {
                    TYPE_CONTENT
                }
                KEY_NO_CONTENT -> {
                    TYPE_NO_CONTENT
                }
                KEY_LOADING -> {
                    TYPE_LOADING
                }
                else -> {
                    TYPE_UNKNOWN
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only channel rows need binding; the no-content holder sets its text once in init.
            when (holder) {
                is ContentViewHolder -> {
                    holder.bind(items[position] as ListableChannel)
                }
            }
        }

        override fun onViewMoved(oldPosition: Int, newPosition: Int) {
            // The swap changes items itself, and getData reads this order back when saving.
            Collections.swap(items, oldPosition, newPosition)
            notifyItemMoved(oldPosition, newPosition)
        }

        override fun onViewSwiped(position: Int) {
            // Removing the last channel leaves items empty, so the no-content marker is added in
            // its place.
            items.removeAt(position)
            notifyItemRemoved(position)

            if (items.isEmpty()) {
                markAsEmpty()
            }
        }

        override fun onDragRejected() {
            /* no op */
        }

        inner class NoContentViewHolder(parent: ViewGroup) : BaseViewHolder<String>(parent, R.layout.adapter_list_no_data) {
            init {
                itemView.findViewById<TextView>(R.id.noDataView).text = getString(R.string.no_channels_on_list)
            }

            override fun bind(item: String) {
                /* no op */
            }
        }

        inner class ContentViewHolder(parent: ViewGroup)
            : BaseViewHolder<ListableChannel>(parent, R.layout.adapter_list_edit_channel_list) {

            init {
                itemView.findViewById<ImageView>(R.id.dragAndDropHandle).setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        // A drag starts as soon as the handle is pressed, with no long press.
                        // Returning false lets the touch go on to other handlers.
                        touchHelper.startDrag(this)
                    }

                    return@setOnTouchListener false
                }
            }

            override fun bind(item: ListableChannel) {
                // Glide is scoped to itemView, so the image load is tied to that view when rows
                // are recycled.
                Glide
                    .with(itemView)
                    .load(item.logo)
                    .into(itemView.findViewById<ImageView>(R.id.channelLogo))

                itemView.findViewById<TextView>(R.id.channelTitle).text = item.name
            }
        }
    }
}
