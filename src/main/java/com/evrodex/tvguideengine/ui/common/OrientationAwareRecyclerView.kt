package com.evrodex.tvguideengine.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * A RecyclerView that takes a drag from its children only along the axis it scrolls: a vertical list holding
 * horizontal rows leaves a mostly sideways drag to the row under the finger, and the reverse.
 */
class OrientationAwareRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var startX = 0f
    private var startY = 0f

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        val manager = layoutManager ?: return super.onInterceptTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = e.x
                startY = e.y
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = abs(e.x - startX)
                val dy = abs(e.y - startY)
                // A drag across this list's axis is not taken from the child.
                if (manager.canScrollVertically() && !manager.canScrollHorizontally() && dx > dy && dx > touchSlop) return false
                if (manager.canScrollHorizontally() && !manager.canScrollVertically() && dy > dx && dy > touchSlop) return false
            }
        }
        return super.onInterceptTouchEvent(e)
    }
}
