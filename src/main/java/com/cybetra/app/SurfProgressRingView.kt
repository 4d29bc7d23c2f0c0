/*
 * Draws a circular progress ring: a translucent green full-circle track, with an opaque green arc
 * on top. The arc starts at twelve o'clock and sweeps clockwise by the fraction last given to
 * setProgress.
 */
package com.cybetra.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class SurfProgressRingView(
    context: Context,
) : View(context) {
    private val density = resources.displayMetrics.density
    /**
     * Four density-independent pixels converted to physical pixels, shared by both paints.
     */
    private val strokeWidth = 4f * density
    private var progress = 0f
    private val bounds = RectF()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.strokeWidth = this@SurfProgressRingView.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.argb(78, 47, 204, 109)
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.strokeWidth = this@SurfProgressRingView.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.rgb(47, 204, 109)
    }

    fun setProgress(value: Float) {
        // Clamps out-of-range input, so 1.3 draws a full circle and -0.2 draws no arc. invalidate
        // schedules onDraw with the new value.
        progress = value.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Half the stroke keeps the line inside the view edges, plus one dp of margin. At density
        // 2 the stroke is 8px and the inset is 4 + 2 = 6px.
        val inset = strokeWidth / 2 + density
        bounds.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(bounds, 0f, 360f, false, trackPaint)
        // The arc starts at -90°, the top of the ring. At progress 0.25 it sweeps 90°, ending at
        // three o'clock.
        if (progress > 0f) canvas.drawArc(bounds, -90f, progress * 360f, false, progressPaint)
    }
}
