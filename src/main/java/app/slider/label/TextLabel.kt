package app.slider.label

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.yandex.div.internal.widget.slider.b_2

internal class TextLabel(private val textStyle: b_2) {

    private val paint: Paint
    private var text: String? = null
    private var textHalfWidth = 0f
    private var textHalfHeight = 0f
    private val bounds = Rect()

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = textStyle.a()
            color = textStyle.e()
            typeface = textStyle.b()
            style = Paint.Style.FILL
        }
    }

    /**
     * Draws nothing until setText has stored non-null text. The text is centred on (cx, cy), then
     * shifted by textStyle.c() and textStyle.d().
     */
    fun draw(canvas: Canvas, cx: Float, cy: Float) {
        text?.also {
            canvas.drawText(
                it,
                cx - textHalfWidth + textStyle.c(),
                cy + textHalfHeight + textStyle.d(),
                paint
            )
        }
    }

    fun setText(text: String?) {
        this.text = text
        // The bounds height gives the vertical centre and measureText gives the width. For
        // example, width 40 and height 12 draw at cx - 20, baseline cy + 6.
        paint.getTextBounds(text, 0, text?.length ?: 0, bounds)
        val textWidth = paint.measureText(text)
        textHalfWidth = textWidth / 2
        textHalfHeight = bounds.height() / 2f
    }
}
