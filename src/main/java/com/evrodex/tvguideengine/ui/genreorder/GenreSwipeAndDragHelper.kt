package com.evrodex.tvguideengine.ui.genreorder

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.helper.SwipeAndDragHelper

/**
 * Lets rows be dragged up and down only; they cannot be swiped away (genres, and the channel rows of Live now and
 * Prime time).
 */
class GenreSwipeAndDragHelper(contract: SwipeAndDragHelper.ActionCompletionContract) : SwipeAndDragHelper(contract) {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
}
