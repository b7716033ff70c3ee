package com.meltatec.CPC.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The title bar's "more" button (three dots) that opens the page menu, drawn in black, or in
 * white when [style] is "changeRightCorner" (a dark title bar). A tap reports onItemSelect.
 */
class RightCornerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    fun interface OnItemSelectListener {
        fun onItemSelect()
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var listener: OnItemSelectListener? = null

    init {
        paint.style = Paint.Style.FILL
        isClickable = true
        // A tap with no listener set does nothing.
        setOnClickListener { listener?.onItemSelect() }
    }

    fun setOnItemSelectListener(listener: OnItemSelectListener?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for a 44 dp square, e.g. 132 px at density 3; resolveSize lets an exact or smaller
        // parent limit win over it.
        val size = (44 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The colour is read from the shared style at every draw, so a change shows only once the
        // view is next invalidated.
        paint.color = if (style == "changeRightCorner") Color.WHITE else Color.BLACK
        // Dots have a 2 dp radius and centres 8 dp apart: at density 2, a 4 px radius and a 16 px
        // gap.
        val dot = 2 * resources.displayMetrics.density
        val gap = 4 * dot
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawCircle(cx - gap, cy, dot, paint)
        canvas.drawCircle(cx, cy, dot, paint)
        canvas.drawCircle(cx + gap, cy, dot, paint)
    }

    companion object {
        /** "changeRightCorner" draws the dots white; set by the page through setStatusBarColor. */
        @JvmField
        var style: String = ""
    }
}
