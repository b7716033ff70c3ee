/*
 * Fills a rectangle from the left edge in proportion to the progress, green until setColor changes
 * it; each setter triggers a redraw.
 */
package com.meltatec.CPC.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A thin bar along the top of a web view showing the page's load progress (0..100).
 */
class ProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var progress = 0

    init {
        paint.color = Color.GREEN
        paint.style = Paint.Style.FILL
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Width is scaled by progress/100: at 40 on a 500 px wide view the bar ends at 200 px;
        // values outside 0..100 are not clamped.
        canvas.drawRect(0f, 0f, width * progress / 100f, height.toFloat(), paint)
    }
}
