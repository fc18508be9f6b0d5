/*
 * Relabels the row's show-more button as the expandable text collapses or expands. The button is
 * looked up again in the row view on every callback.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.view.View
import android.widget.Button
import at.blogc.android.views.ExpandableTextView
import com.evrodex.tvguideengine.R

class ShowDetailsExpandListener(private val itemView: View): ExpandableTextView.OnExpandListener {
    override fun onCollapse(view: ExpandableTextView) {
        itemView.findViewById<Button>(R.id.showMoreButton).text = "SHOW MORE"
    }

    override fun onExpand(view: ExpandableTextView) {
        itemView.findViewById<Button>(R.id.showMoreButton).text = "SHOW LESS"
    }
}
