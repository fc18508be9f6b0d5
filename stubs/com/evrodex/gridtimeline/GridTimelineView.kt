// Stand-in for the maker's grid-timeline library (com.evrodex.gridtimeline, not served): a view that lays channels out
// as rows and their shows as cells placed by start and end time along the display date, with a time ruler on top, the
// channel names on the left, a line at the current time, and scrolling in both directions. A tap reports the channel
// and the cell under it (no cell on the channel column or on empty time).
package com.evrodex.gridtimeline

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import androidx.core.graphics.ColorUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class GridTimelineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val rowHeight = 64 * density
    private val columnWidth = 96 * density
    private val rulerHeight = 32 * density
    private val pxPerSecond = 4 * density / 60
    private var margin = 2 * density

    private var channels: List<Channel> = emptyList()
    private var dayStart = startOfDay(Date())
    private var windowStart = dayStart
    private var windowEnd = dayStart + DAY
    private var offsetX = 0f
    private var offsetY = 0f
    private var autoScrollToNow = true
    private var positioned = false
    private var restored: SavedState? = null
    private var gridClickListener: ((Channel, ShowCell?) -> Unit)? = null

    private var nowLineColor = Color.RED
    private var showCellColor = Color.LTGRAY
    private var liveShowCellColor = Color.rgb(255, 224, 130)
    private var timelineColor = Color.rgb(245, 245, 245)
    private var globalColor = Color.WHITE

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 14 * density }
    private val smallText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * density }
    private val rect = RectF()
    private val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val scroller = OverScroller(context)
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            scroller.forceFinished(true)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            parent?.requestDisallowInterceptTouchEvent(true)
            scrollGridTo(offsetX + dx, offsetY + dy)
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            scroller.fling(offsetX.toInt(), offsetY.toInt(), -vx.toInt(), -vy.toInt(), 0, maxOffsetX().toInt(), 0, maxOffsetY().toInt())
            postInvalidateOnAnimation()
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            performClick()
            if (e.y < rulerHeight) return false
            val channel = channels.getOrNull(((e.y - rulerHeight + offsetY) / rowHeight).toInt()) ?: return false
            val time = windowStart + ((e.x - columnWidth + offsetX) / pxPerSecond).toLong()
            val cell = if (e.x < columnWidth) null else channel.shows.firstOrNull { time >= (it.startTime ?: 0) && time < (it.endTime ?: 0) }
            gridClickListener?.invoke(channel, cell)
            return true
        }
    })

    fun setNowLineColor(color: Int) = update { nowLineColor = color }

    fun setShowCellBackgroundColor(color: Int) = update { showCellColor = color }

    fun setLiveShowCellBackgroundColor(color: Int) = update { liveShowCellColor = color }

    fun setTimelineBackgroundColor(color: Int) = update { timelineColor = color }

    fun setGlobalBackgroundColor(color: Int) = update { globalColor = color }

    fun setInterCellularMarginDP(marginDp: Float) = update { margin = marginDp * density }

    /** Whether the grid scrolls to the current time when it first has data, if that time is on the display date. */
    fun setAutoScrollToNow(autoScroll: Boolean) {
        autoScrollToNow = autoScroll
    }

    fun setGridClickListener(listener: (Channel, ShowCell?) -> Unit) {
        gridClickListener = listener
    }

    /** The day the grid spans, from its midnight; shows running past either end widen it. */
    fun setDisplayDate(date: Date) = update {
        dayStart = startOfDay(date)
        measureWindow()
    }

    /** Shows these channels, in this order, in place of the ones shown before. */
    fun addData(data: ArrayList<Channel>) = update {
        channels = ArrayList(data)
        measureWindow()
        position()
    }

    /** Scrolls so that the current time stands a quarter of the way into the visible time span. */
    fun scrollToNow(animate: Boolean) {
        val target = (System.currentTimeMillis() / 1000 - windowStart) * pxPerSecond - (width - columnWidth) / 4
        val x = target.coerceIn(0f, maxOffsetX())
        if (animate) {
            scroller.forceFinished(true)
            scroller.startScroll(offsetX.toInt(), offsetY.toInt(), (x - offsetX).toInt(), 0, 600)
            postInvalidateOnAnimation()
        } else {
            scrollGridTo(x, offsetY)
        }
    }

    public override fun onSaveInstanceState(): Parcelable = SavedState(super.onSaveInstanceState()).apply {
        leftTime = windowStart + (offsetX / pxPerSecond).toLong()
        top = offsetY
    }

    public override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is SavedState) return super.onRestoreInstanceState(state)
        super.onRestoreInstanceState(state.superState)
        restored = state
        positioned = false
        position()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        position()
        scrollGridTo(offsetX, offsetY)
    }

    override fun onTouchEvent(event: MotionEvent) = gestures.onTouchEvent(event) || super.onTouchEvent(event)

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollGridTo(scroller.currX.toFloat(), scroller.currY.toFloat())
            postInvalidateOnAnimation()
        }
    }

    override fun computeHorizontalScrollRange() = contentWidth().toInt()

    override fun computeHorizontalScrollOffset() = offsetX.toInt()

    override fun computeHorizontalScrollExtent() = (width - columnWidth).toInt()

    override fun computeVerticalScrollRange() = (channels.size * rowHeight).toInt()

    override fun computeVerticalScrollOffset() = offsetY.toInt()

    override fun computeVerticalScrollExtent() = (height - rulerHeight).toInt()

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(globalColor)
        val now = System.currentTimeMillis() / 1000
        val first = (offsetY / rowHeight).toInt()
        val last = minOf(channels.size - 1, ((offsetY + height - rulerHeight) / rowHeight).toInt())

        canvas.save()
        canvas.clipRect(columnWidth, rulerHeight, width.toFloat(), height.toFloat())
        for (row in first..last) {
            val top = rowTop(row)
            for (cell in channels[row].shows) {
                val start = cell.startTime ?: continue
                val end = cell.endTime ?: continue
                rect.set(timeX(start) + margin, top + margin, timeX(end) - margin, top + rowHeight - margin)
                if (rect.right < columnWidth || rect.left > width || rect.width() <= 0) continue
                val color = if (now in start until end) liveShowCellColor else showCellColor
                fill.color = color
                canvas.drawRect(rect, fill)
                val left = maxOf(rect.left, columnWidth) + 4 * density
                drawText(canvas, cell.name, text, color, left, rect.right - 4 * density, top + rowHeight / 2 - 2 * density)
                drawText(canvas, "${cell.startTimeString ?: ""} - ${cell.endTimeString ?: ""}", smallText, color,
                    left, rect.right - 4 * density, top + rowHeight / 2 + smallText.textSize)
            }
        }
        fill.color = nowLineColor
        if (now in windowStart until windowEnd) canvas.drawRect(timeX(now) - density, rulerHeight, timeX(now) + density, height.toFloat(), fill)
        canvas.restore()

        fill.color = timelineColor
        canvas.drawRect(0f, rulerHeight, columnWidth, height.toFloat(), fill)
        canvas.drawRect(0f, 0f, width.toFloat(), rulerHeight, fill)
        for (row in first..last) {
            val top = rowTop(row)
            val channel = channels[row]
            if (top + rowHeight < rulerHeight) continue
            drawText(canvas, channel.number, smallText, timelineColor, 8 * density, columnWidth - 4 * density, top + rowHeight / 2 - 2 * density)
            drawText(canvas, channel.name, text, timelineColor, 8 * density, columnWidth - 4 * density, top + rowHeight / 2 + text.textSize)
        }
        canvas.save()
        canvas.clipRect(columnWidth, 0f, width.toFloat(), rulerHeight)
        var hour = windowStart - Math.floorMod(windowStart - dayStart, HALF_HOUR)
        while (hour <= windowEnd) {
            val x = timeX(hour)
            if (x > columnWidth - 60 * density && x < width) {
                fill.color = ColorUtils.setAlphaComponent(textColorOn(timelineColor), 96)
                canvas.drawRect(x, rulerHeight * 0.7f, x + density, rulerHeight, fill)
                drawText(canvas, hourFormat.format(Date(hour * 1000)), smallText, timelineColor, x + 4 * density, x + 60 * density,
                    rulerHeight / 2 + smallText.textSize / 3)
            }
            hour += HALF_HOUR
        }
        fill.color = nowLineColor
        if (now in windowStart until windowEnd) canvas.drawRect(timeX(now) - 2 * density, rulerHeight * 0.6f, timeX(now) + 2 * density, rulerHeight, fill)
        canvas.restore()
    }

    private fun drawText(canvas: Canvas, value: String?, paint: TextPaint, background: Int, left: Float, right: Float, baseline: Float) {
        if (value.isNullOrEmpty() || right - left < 8 * density) return
        paint.color = textColorOn(background)
        canvas.drawText(TextUtils.ellipsize(value, paint, right - left, TextUtils.TruncateAt.END).toString(), left, baseline, paint)
    }

    private fun textColorOn(background: Int) = if (ColorUtils.calculateLuminance(background) > 0.5) Color.BLACK else Color.WHITE

    private fun update(change: () -> Unit) {
        change()
        invalidate()
    }

    /** Applies a restored position, or the scroll to now, once there are both a size and data. */
    private fun position() {
        if (positioned || width == 0 || channels.isEmpty()) return
        positioned = true
        val state = restored
        restored = null
        if (state != null) {
            scrollGridTo((state.leftTime - windowStart) * pxPerSecond, state.top)
        } else if (autoScrollToNow && System.currentTimeMillis() / 1000 in windowStart until windowEnd) {
            scrollToNow(false)
        }
    }

    private fun measureWindow() {
        val shows = channels.flatMap { it.shows }
        windowStart = minOf(dayStart, shows.mapNotNull { it.startTime }.minOrNull() ?: dayStart)
        windowEnd = maxOf(dayStart + DAY, shows.mapNotNull { it.endTime }.maxOrNull() ?: 0)
        scrollGridTo(offsetX, offsetY)
    }

    private fun scrollGridTo(x: Float, y: Float) {
        offsetX = x.coerceIn(0f, maxOffsetX())
        offsetY = y.coerceIn(0f, maxOffsetY())
        invalidate()
    }

    private fun contentWidth() = (windowEnd - windowStart) * pxPerSecond

    private fun maxOffsetX() = maxOf(0f, contentWidth() - (width - columnWidth))

    private fun maxOffsetY() = maxOf(0f, channels.size * rowHeight - (height - rulerHeight))

    private fun timeX(time: Long) = columnWidth + (time - windowStart) * pxPerSecond - offsetX

    private fun rowTop(row: Int) = rulerHeight + row * rowHeight - offsetY

    private fun startOfDay(date: Date) = Calendar.getInstance().run {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        timeInMillis / 1000
    }

    /** The scroll position: the time at the left edge of the cells, and the vertical offset of the rows. */
    class SavedState : BaseSavedState {
        var leftTime = 0L
        var top = 0f

        constructor(superState: Parcelable?) : super(superState)

        private constructor(parcel: Parcel) : super(parcel) {
            leftTime = parcel.readLong()
            top = parcel.readFloat()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeLong(leftTime)
            out.writeFloat(top)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel) = SavedState(parcel)

                override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
            }
        }
    }

    private companion object {
        const val DAY = 24 * 60 * 60L
        const val HALF_HOUR = 30 * 60L
    }
}
