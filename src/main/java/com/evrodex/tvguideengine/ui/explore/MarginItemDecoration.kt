package com.evrodex.tvguideengine.ui.explore

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even spacing of spacePx between the cells of a grid (a list counts as one column). Columns come
 * from each cell's span, so full-width rows such as headers are spaced like a whole row. With
 * includeEdge the outer edges of the grid get the same space; without it only the gaps between
 * cells do.
 */
class MarginItemDecoration(private val spacePx: Int, private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val grid = parent.layoutManager as? GridLayoutManager
        val spanCount = grid?.spanCount ?: 1
        val params = view.layoutParams as? GridLayoutManager.LayoutParams
        val column = params?.spanIndex ?: 0
        val columnEnd = column + (params?.spanSize ?: spanCount)
        val row = grid?.spanSizeLookup?.getSpanGroupIndex(position, spanCount) ?: position

        if (includeEdge) {
            outRect.left = spacePx - column * spacePx / spanCount
            outRect.right = columnEnd * spacePx / spanCount
            outRect.top = if (row == 0) spacePx else 0
            outRect.bottom = spacePx
        } else {
            outRect.left = column * spacePx / spanCount
            outRect.right = spacePx - columnEnd * spacePx / spanCount
            outRect.top = if (row == 0) 0 else spacePx
        }
    }
}
