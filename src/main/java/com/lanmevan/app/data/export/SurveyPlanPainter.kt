/*
 * Renders a plan layout onto an Android Canvas by walking its shapes in list order, one draw call
 * per shape, so later shapes paint over earlier ones. Three Paint objects are built once per call
 * and reused. Each shape first sets the colour and then every attribute its branch depends on
 * (stroke width, dash effect, text size, typeface, scale, alignment), so no setting carries over
 * from the previous shape. All coordinates are plan millimetres converted through one scale
 * factor.
 */
package com.lanmevan.app.data.export

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import com.lanmevan.app.domain.plan.PlanPdfWriter
import com.lanmevan.app.domain.plan.PlanShape
import com.lanmevan.app.domain.plan.SurveyPlanLayout

/**
 * Draws a [com.lanmevan.app.domain.plan.SurveyPlanLayout] onto an Android
 * [Canvas]. The paint colours come from each shape's [PlanShape.color].
 */
object SurveyPlanPainter {

    /**
     * Paint the layout with the paper's top-left corner at the canvas origin.
     * [pxPerMm] is the rendering scale (canvas px per plan mm).
     */
    fun draw(canvas: Canvas, layout: SurveyPlanLayout, pxPerMm: Float) {
        // Converts plan millimetres to canvas pixels; with pxPerMm = 4, 2.5 mm becomes 10 px.
        fun px(mm: Double): Float = (mm * pxPerMm).toFloat()

        // BUTT caps end each stroke exactly at its endpoints, so drawn line lengths match the
        // layout.
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.BLACK
            strokeCap = Paint.Cap.BUTT
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.BLACK
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }

        canvas.drawColor(Color.WHITE) // white paper background

        for (shape in layout.shapes) {
            // The shape's colour goes onto all three paints, so whichever paint the branch picks
            // carries it.
            strokePaint.color = shape.color
            fillPaint.color = shape.color
            textPaint.color = shape.color

            when (shape) {
                is PlanShape.Line -> {
                    strokePaint.strokeWidth = px(shape.widthMm)
                    // The dash is 1.5 mm on and 1.0 mm off, scaled with pxPerMm; at 4 px/mm that
                    // is 6 px on and 4 px off. Solid lines reset it to null so an earlier dash
                    // does not persist.
                    strokePaint.pathEffect = if (shape.dashed) {
                        DashPathEffect(floatArrayOf(px(1.5), px(1.0)), 0f)
                    } else null
                    canvas.drawLine(px(shape.x1), px(shape.y1), px(shape.x2), px(shape.y2), strokePaint)
                }
                is PlanShape.Rect -> {
                    strokePaint.strokeWidth = px(shape.widthMm)
                    strokePaint.pathEffect = null
                    canvas.drawRect(px(shape.x), px(shape.y), px(shape.x + shape.w), px(shape.y + shape.h), strokePaint)
                }
                is PlanShape.Circle -> {
                    strokePaint.strokeWidth = px(shape.widthMm)
                    strokePaint.pathEffect = null
                    // Filled circles use the fill paint, so their widthMm has no visible effect.
                    canvas.drawCircle(px(shape.cx), px(shape.cy), px(shape.r), if (shape.filled) fillPaint else strokePaint)
                }
                is PlanShape.Polygon -> {
                    val path = Path()
                    // The first vertex starts the path and each later vertex extends it; an empty
                    // list leaves an empty path.
                    shape.xy.forEachIndexed { i, (x, y) ->
                        if (i == 0) path.moveTo(px(x.toDouble()), px(y.toDouble()))
                        else path.lineTo(px(x.toDouble()), px(y.toDouble()))
                    }
                    path.close()
                    // Polygon outlines always use a fixed 0.25 mm stroke.
                    strokePaint.strokeWidth = px(0.25)
                    strokePaint.pathEffect = null
                    canvas.drawPath(path, if (shape.filled) fillPaint else strokePaint)
                }
                is PlanShape.Text -> {
                    textPaint.textSize = px(shape.sizeMm)
                    textPaint.typeface = if (shape.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                    // The scale is reset first so that measureText returns the unscaled width the
                    // ratio below needs.
                    textPaint.textScaleX = 1f
                    // Compress/stretch the text to the layout's intrinsic width estimate
                    // so the preview agrees with the PDF.
                    val estPx = PlanPdfWriter.textWidth(shape.text, shape.bold) * px(shape.sizeMm)
                    val measured = textPaint.measureText(shape.text)
                    // An estimate of 80 px against a measured 100 px gives textScaleX 0.8. A zero
                    // measurement or estimate keeps the scale at 1, which avoids dividing by zero
                    // and collapsing the glyphs.
                    textPaint.textScaleX = if (measured > 0f && estPx > 0.0) (estPx / measured).toFloat() else 1f
                    textPaint.textAlign = when (shape.anchor) {
                        PlanShape.Anchor.START -> Paint.Align.LEFT
                        PlanShape.Anchor.CENTER -> Paint.Align.CENTER
                        PlanShape.Anchor.END -> Paint.Align.RIGHT
                    }
                    val fm = textPaint.fontMetrics
                    val baselineOffset = -(fm.ascent + fm.descent) / 2f // visual vertical centre
                    // Translating to the anchor and rotating there makes the text pivot on its
                    // anchor point; restore undoes the transform for the shapes that follow.
                    canvas.save()
                    canvas.translate(px(shape.x), px(shape.y))
                    if (shape.rotationDeg != 0.0) canvas.rotate(shape.rotationDeg.toFloat())
                    canvas.drawText(shape.text, 0f, baselineOffset, textPaint)
                    canvas.restore()
                }
            }
        }
    }
}
