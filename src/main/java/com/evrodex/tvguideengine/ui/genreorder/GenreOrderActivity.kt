/*
 * Shows the genre list in a vertical RecyclerView, lets the user drag rows into a new order, and
 * saves that order when the save action is chosen. The view model's list is submitted to a
 * ListAdapter. Drags from the ItemTouchHelper arrive at onViewMoved, which swaps entries and
 * resubmits the list. On save, each genre's key is stored with its current index, and the activity
 * finishes with RESULT_OK.
 */
package com.evrodex.tvguideengine.ui.genreorder

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.GenreOrder
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.SwipeAndDragHelper
import java.util.Collections

class GenreOrderActivity : AppCompatActivity() {

    private lateinit var touchHelper: ItemTouchHelper
    private val dataModel: GenreOrderViewModel by viewModels()
    /**
     * Looks up the RecyclerView on every access and casts its adapter, so it is usable only after
     * setContentView and after the adapter has been assigned in onCreate.
     */
    private val mAdapter
        get() = findViewById<RecyclerView>(R.id.orderGenreRecycler).adapter as GenreOrderAdapter

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_genre)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = "Genre"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val orderGenreRecycler: RecyclerView = findViewById(R.id.orderGenreRecycler)
        orderGenreRecycler.layoutManager = LinearLayoutManager(baseContext, RecyclerView.VERTICAL, false)
        orderGenreRecycler.adapter = GenreOrderAdapter()
        orderGenreRecycler.addItemDecoration(GenreItemDecoration())
        // Must come after the adapter is set above, because mAdapter is read here to build the
        // drag callback.
        touchHelper = ItemTouchHelper(GenreSwipeAndDragHelper(mAdapter))
        touchHelper.attachToRecyclerView(findViewById(R.id.orderGenreRecycler))
        // Each non-null emission replaces the adapter's list and hides the progress bar. A null
        // emission leaves the spinner showing.
        dataModel.genreListLiveData.observe(this) {
            if (it != null) {
                mAdapter.submitList(it)
                findViewById<View>(R.id.loadingProgressBar).visibility = View.GONE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.genre_order, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_save_genre_order -> {
                // The stored value is the row position. For example, with [A, B, C] reordered to
                // [B, A, C], B is saved with 0, A with 1 and C with 2.
                mAdapter.currentList.forEachIndexed { index, genreOrder ->
                    MyPreferenceManager.persistGenreOrder(baseContext, genreOrder.key, index)
                }
                // RESULT_OK is returned only on save, so the caller can tell a saved order from a
                // plain back navigation.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        return true
    }

    inner class GenreOrderAdapter :
        ListAdapter<GenreOrder, GenreViewHolder>(GenreOrderDiffCallback()),
        SwipeAndDragHelper.ActionCompletionContract {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
            return GenreViewHolder(parent)
        }

        override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.genreTitle).text = currentList[position].name
        }

        /**
         * Swaps just the two given positions in a copy of the list and resubmits it, letting the
         * diff callback animate the change. For example, moving 0 to 1 in [A, B, C] gives [B, A,
         * C].
         */
        override fun onViewMoved(oldPosition: Int, newPosition: Int) {
            val newList = currentList.toMutableList()
            Collections.swap(newList, oldPosition, newPosition)
            submitList(newList)
        }

        /**
         * Swipes and rejected drags change nothing, so rows can only be reordered, never removed.
         */
        override fun onViewSwiped(position: Int) {}
        override fun onDragRejected() {}
    }

    inner class GenreViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_genre_order, parent, false)) {

        init {
            // A touch down on the handle starts the drag immediately. Returning false leaves the
            // event unconsumed for other handlers.
            itemView.findViewById<ImageButton>(R.id.genreDragHandle).setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(this)
                }
                return@setOnTouchListener false
            }
        }
    }

    companion object {
        fun startActivity(activity: Activity) {
            activity.startActivityForResult(
                Intent(activity, GenreOrderActivity::class.java),
                REQUEST_CODE
            )
        }

        /**
         * Tags the startActivityForResult call so the starting activity can recognise this
         * screen's result.
         */
        const val REQUEST_CODE = 2192
    }
}
