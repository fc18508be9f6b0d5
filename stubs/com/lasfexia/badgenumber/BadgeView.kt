// Stand-in for the badge-number view (com.lasfexia.badgenumber, not served): a text, such as a channel number, on a
// rounded badge with a fill and a stroke.
package com.lasfexia.badgenumber

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class BadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * density }
    private val rect = RectF()

    var fillColor = Color.DKGRAY
        set(value) {
            field = value
            redraw()
        }
    var strokeColor = Color.DKGRAY
        set(value) {
            field = value
            redraw()
        }
    var strokeWidth = 0f
        set(value) {
            field = value
            redraw()
        }
    var textColor = Color.WHITE
        set(value) {
            field = value
            redraw()
        }
    var text = ""
        set(value) {
            field = value
            redraw()
        }

    private fun redraw() {
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (paint.fontSpacing + 4 * density + 2 * strokeWidth).toInt()
        val width = maxOf(height, (paint.measureText(text) + 12 * density + 2 * strokeWidth).toInt())
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val inset = strokeWidth / 2
        rect.set(inset, inset, width - inset, height - inset)
        val radius = rect.height() / 2
        paint.style = Paint.Style.FILL
        paint.color = fillColor
        canvas.drawRoundRect(rect, radius, radius, paint)
        if (strokeWidth > 0) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = strokeColor
            canvas.drawRoundRect(rect, radius, radius, paint)
        }
        paint.style = Paint.Style.FILL
        paint.color = textColor
        val baseline = height / 2f - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(text, (width - paint.measureText(text)) / 2, baseline, paint)
    }
}
