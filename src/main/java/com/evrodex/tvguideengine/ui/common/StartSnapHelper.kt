package com.evrodex.tvguideengine.ui.common

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Snaps a linear list so that an item lines up with the list's start edge (LinearSnapHelper centres it): the first
 * visible item when at least half of it shows, else the next one. At the end of the list nothing snaps, so the last
 * item stays in full view.
 */
class StartSnapHelper : LinearSnapHelper() {

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray =
        intArrayOf(
            if (layoutManager.canScrollHorizontally()) distanceToStart(targetView, helper(layoutManager)) else 0,
            if (layoutManager.canScrollVertically()) distanceToStart(targetView, helper(layoutManager)) else 0
        )

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager !is LinearLayoutManager) return super.findSnapView(layoutManager)
        val first = layoutManager.findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION ||
            layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) return null
        val firstView = layoutManager.findViewByPosition(first) ?: return null
        val helper = helper(layoutManager)
        val shown = helper.getDecoratedEnd(firstView) - helper.startAfterPadding
        return if (shown * 2 >= helper.getDecoratedMeasurement(firstView)) firstView
        else layoutManager.findViewByPosition(first + 1)
    }

    private fun distanceToStart(view: View, helper: OrientationHelper): Int =
        helper.getDecoratedStart(view) - helper.startAfterPadding

    private fun helper(layoutManager: RecyclerView.LayoutManager): OrientationHelper =
        if (layoutManager.canScrollHorizontally()) OrientationHelper.createHorizontalHelper(layoutManager)
        else OrientationHelper.createVerticalHelper(layoutManager)
}
