/*
 * Draws a resource icon with a short text label over it, colouring the text black when it is "0"
 * and red otherwise. The init block loads the icon, sizes it to its own dimensions and builds the
 * text paint; draw then shifts the canvas, paints the icon and centres the text on it. Alpha and
 * colour filter changes reach only the text paint.
 */
package com.veltevex.activity.menuDrawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.TypedValue

import androidx.appcompat.content.res.AppCompatResources

import com.veltevex.R

class MenuIcon constructor(context: Context, private val text: String) : Drawable() {
    private val mDrawable: Drawable?
    private val mPaint: TextPaint

    override fun draw(canvas: Canvas) {
        // Moves everything down by the raw constant, 12 canvas units, with no dp conversion.
        canvas.translate(0.0f, DEFAULT_TEXT_SIZE_IN_DP.toFloat())
        mDrawable?.draw(canvas)
        // With centre alignment x marks the middle of the text and y its baseline, in shifted
        // coordinates; on a 96 by 96 canvas that is x 23, y 24.
        canvas.drawText(
            text,
            (canvas.width / 4 - 1).toFloat(),
            (canvas.height / 4).toFloat(),
            mPaint
        )
    }

    override fun setAlpha(alpha: Int) {
        mPaint.alpha = alpha
        invalidateSelf()
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun getIntrinsicWidth(): Int {
        // -1 reports no intrinsic size when the icon failed to load.
        return mDrawable?.intrinsicWidth ?: -1
    }

    override fun getIntrinsicHeight(): Int {
        return mDrawable?.intrinsicHeight ?: -1
    }

    override fun setColorFilter(filter: ColorFilter?) {
        mPaint.colorFilter = filter
        invalidateSelf()
    }

    companion object {
        private const val DEFAULT_COLOR = Color.RED
        private const val NO_MESSAGES_COLOR = Color.BLACK
        private const val DEFAULT_TEXT_SIZE_IN_DP = 12
    }

    init {
        mDrawable = AppCompatResources.getDrawable(context, R.drawable.menu_icon)
        mDrawable?.setBounds(0, 0, mDrawable.intrinsicWidth, mDrawable.intrinsicHeight)
        mPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (text == "0") NO_MESSAGES_COLOR else DEFAULT_COLOR
            textAlign = Paint.Align.CENTER
            // 10 dp converted to pixels, so 10 px at density 1 and 30 px at density 3.
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_TEXT_SIZE_IN_DP - 2f,
                context.resources.displayMetrics
            )
        }
    }
}
