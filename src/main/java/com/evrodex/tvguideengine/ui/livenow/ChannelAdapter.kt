/*
 * Shows a mutable list of channels in a RecyclerView, saves drag reorders, and applies list
 * refreshes through DiffUtil. On a drag, two entries are swapped, each channel's new index is
 * saved under its id in a private preferences file, and the move is announced to the view.
 * updateData computes a diff, replaces the shared list in place, then dispatches the changes. The
 * holders get this same list and the recycler captured on attach.
 */
package com.evrodex.tvguideengine.ui.livenow

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.helper.ChannelDiffCallback
import com.evrodex.tvguideengine.helper.SwipeAndDragHelper
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChannelAdapter(
    private val mContext: Context,
    private val mList: ArrayList<Any>,
    private val lifecycleCoroutineScope: LifecycleCoroutineScope,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), SwipeAndDragHelper.ActionCompletionContract {
    private var busy = false
    /**
     * Holds the latest refresh job so a newer updateData call can cancel it.
     */
    private var diffCallbackJob: Job? = null
    private lateinit var mRecycler: RecyclerView

    override fun onViewMoved(oldPosition: Int, newPosition: Int) {
        // Get shared preference
        val sharedPref =
            mContext.getSharedPreferences("channel_positions", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        // Store the new position for the channel at the old position
        val movedChannel = mList[oldPosition] as Channel
        // Both channels are read before the swap, so the moved one stores newPosition and the
        // displaced one oldPosition; dragging index 2 to 3 saves 3 and 2.
        editor.putInt(movedChannel.id, newPosition)
        // Store the old position for the channel it is swapped with
        val displacedChannel = mList[newPosition] as Channel
        editor.putInt(displacedChannel.id, oldPosition)

        // Commit our edits asynchronously
        editor.apply()

        // Now, swap the list items around
        Collections.swap(mList, oldPosition, newPosition)
        notifyItemMoved(oldPosition, newPosition)
    }

    override fun onDragRejected() {
        //Do nothing
    }

    override fun onViewSwiped(position: Int) {
        //Do nothing
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecycler = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // mRecycler is lateinit, so creating a holder before the adapter is attached throws.
        return ContentViewHolder(layoutInflater, parent, mList as ArrayList<Any?>, mRecycler)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val channel: Channel = mList[position] as Channel
        (holder as ContentViewHolder).bind(channel)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any?>,
    ) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Only the first payload is used, and it must be a HashMap.
            val item = payloads[0] as HashMap<*, *>
            (holder as ContentViewHolder).bind(item)
        }
    }

    /**
     * Compares old list and new list and updates old list to be same as new list
     *
     * @param newData List containing new data
     */
    fun updateData(newData: ArrayList<Any>) {

        // A pending refresh is cancelled so an older list cannot be applied after a newer one.
        diffCallbackJob?.cancel()

        diffCallbackJob = lifecycleCoroutineScope.launch(Dispatchers.Main) {
            // The diff is computed on the main dispatcher, before mList is replaced, so its result
            // matches the items currently shown.
            val diffResult =
                DiffUtil.calculateDiff(ChannelDiffCallback(mList, newData))
            mList.clear()
            mList.addAll(newData)
            diffResult.dispatchUpdatesTo(this@ChannelAdapter)
        }
    }
}
