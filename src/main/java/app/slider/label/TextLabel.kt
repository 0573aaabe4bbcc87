/*
 * Paints a single line of text with a Paint configured once from the slider text style. setText
 * stores the text and caches half its measured width and half its tight bounds height. draw uses
 * these cached halves to centre the text on a given point. setText must therefore run before draw
 * for the centring to match the text.
 */
package app.slider.label

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.yandex.div.internal.widget.slider.SliderTextStyle

internal class TextLabel(private val textStyle: SliderTextStyle) {

    private val paint: Paint
    private var text: String? = null
    /**
     * Cached by setText so draw does no measuring.
     */
    private var textHalfWidth = 0f
    private var textHalfHeight = 0f
    private val bounds = Rect()

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = textStyle.fontSize
            color = textStyle.textColor
            typeface = textStyle.fontWeight
            style = Paint.Style.FILL
        }
    }

    /**
     * Draws nothing until setText has stored non-null text. The text is centred on (cx, cy), then
     * shifted by textStyle.offsetX and textStyle.offsetY.
     */
    fun draw(canvas: Canvas, cx: Float, cy: Float) {
        text?.also {
            canvas.drawText(
                it,
                cx - textHalfWidth + textStyle.offsetX,
                cy + textHalfHeight + textStyle.offsetY,
                paint
            )
        }
    }

    fun setText(text: String?) {
        this.text = text
        paint.getTextBounds(text, 0, text?.length ?: 0, bounds)
        // Horizontal centring uses the advance width from measureText.
        val textWidth = paint.measureText(text)
        textHalfWidth = textWidth / 2
        // Vertical centring uses the tight glyph bounds. Example: a bounds height of 10 gives 5,
        // so with cy = 20 and offsetY 0 the baseline sits at 25.
        textHalfHeight = bounds.height() / 2f
    }
}
