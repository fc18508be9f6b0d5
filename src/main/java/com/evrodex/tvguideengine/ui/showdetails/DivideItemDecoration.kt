/*
 * Spaces and paints a divider between rows. hasDividerBelow decides for each row, getItemOffsets
 * reserves the divider's intrinsic height, and onDraw paints into that gap, so all three must
 * agree.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the given divider across the list under every row but the last one.
 */
class DivideItemDecoration(private val divider: Drawable) : RecyclerView.ItemDecoration() {

    private fun hasDividerBelow(view: View, parent: RecyclerView, state: RecyclerView.State): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // Rows without an adapter position are skipped, as is the last item by the current item
        // count. In a 3-item list, positions 0 and 1 get dividers.
        return position != RecyclerView.NO_POSITION && position < state.itemCount - 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, if (hasDividerBelow(view, parent, state)) divider.intrinsicHeight else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDividerBelow(child, parent, state)) continue
            // The bottom margin and translationY put the divider right under the row as it is laid
            // out and moved.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin + child.translationY.toInt()
            divider.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + divider.intrinsicHeight)
            divider.draw(c)
        }
    }
}
