/*
 * Draws a count badge: a filled circle that fits the bounds, with the number centered in it. Both
 * paints are built once at construction, and count is fixed, so the badge never changes after
 * creation.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class CountDrawable(val context: Context,
                    backgroundColor: Int,
                    textColor: Int,
                    val count: Int) : Drawable() {
    private val backgroundPaint: Paint
    private val textPaint: Paint
    init {
        backgroundPaint = Paint().apply {
            color = backgroundColor
            strokeWidth = 0F
            isAntiAlias = true
            style = Paint.Style.FILL
        }
        textPaint = Paint().apply {
            color = textColor
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            textSize = CommonFunctions.DPtoPX(context, 14f).toFloat()
        }
    }
    override fun draw(canvas: Canvas) {
        // The smaller side sets the diameter so the circle fits non-square bounds; size / 2 is
        // integer division, so 25 gives radius 12.
        val size = Math.min(bounds.height(), bounds.width())
        canvas.drawCircle(bounds.centerX().toFloat(), bounds.centerY().toFloat(), (size / 2).toFloat(), backgroundPaint)
        // Ascent is negative and descent positive, so ascent -13 and descent 3 put the baseline 5
        // px below centerY, which centers the glyphs vertically.
        val yPos = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(count.toString(), bounds.centerX().toFloat(), yPos, textPaint)
    }
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
