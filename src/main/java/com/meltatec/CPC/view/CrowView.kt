/*
 * Draws a chevron centred in the view with a round-capped stroke and forwards clicks to the
 * listener. Its colour comes from a companion field shared by every instance and read on each
 * draw, so a change of style shows only when an arrow next redraws.
 */
package com.meltatec.CPC.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * The title bar's back arrow ("<"), drawn in black, or in white when [style] is "change"
 * (a dark title bar). A tap reports onItemSelect.
 */
class CrowView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    fun interface OnItemSelectListener {
        fun onItemSelect()
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private var listener: OnItemSelectListener? = null

    init {
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        // Stroke width is 2dp converted to pixels.
        paint.strokeWidth = 2 * resources.displayMetrics.density
        isClickable = true
        setOnClickListener { listener?.onItemSelect() }
    }

    fun setOnItemSelectListener(listener: OnItemSelectListener?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for a 44dp square, though resolveSize lets an exact or smaller parent limit win.
        val size = (44 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = if (style == "change") Color.WHITE else Color.BLACK
        val cx = width / 2f
        val cy = height / 2f
        // The arm is a fifth of the shorter side: in a 110×110 px view arm is 22, so the arrow
        // runs from (66,33) to (44,55) to (66,77).
        val arm = Math.min(width, height) / 5f
        path.reset()
        path.moveTo(cx + arm / 2, cy - arm)
        path.lineTo(cx - arm / 2, cy)
        path.lineTo(cx + arm / 2, cy + arm)
        canvas.drawPath(path, paint)
    }

    companion object {
        /** "change" draws the arrow white; set by the page through setStatusBarColor. */
        @JvmField
        var style: String = ""
    }
}
