package com.evrodex.tvguideengine.ui.genreorder

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.helper.SwipeAndDragHelper

/**
 * Lets genre rows be dragged up and down only; genres cannot be swiped away.
 */
class GenreSwipeAndDragHelper(private val contract: SwipeAndDragHelper.ActionCompletionContract) :
    ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        contract.onViewMoved(viewHolder.absoluteAdapterPosition, target.absoluteAdapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) =
        contract.onViewSwiped(viewHolder.absoluteAdapterPosition)
}
