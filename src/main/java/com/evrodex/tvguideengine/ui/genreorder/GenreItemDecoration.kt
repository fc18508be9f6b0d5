/*
 * Reserves space below each genre row and paints the divider drawable into that space.
 */
package com.evrodex.tvguideengine.ui.genreorder

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.R

/**
 * Draws the divider drawable under every genre row.
 */
class GenreItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Uses the divider's intrinsic height, or 0 if the drawable cannot be loaded, so the gap
        // matches what onDraw paints.
        outRect.bottom = ContextCompat.getDrawable(parent.context, R.drawable.divider)?.intrinsicHeight ?: 0
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = ContextCompat.getDrawable(parent.context, R.drawable.divider) ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // Adding translationY keeps the divider under a row while it moves or animates.
            val top = child.bottom + child.translationY.toInt()
            divider.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + divider.intrinsicHeight)
            divider.draw(c)
        }
    }
}
