/*
 * A reply row built on ConstraintLayout that inflates a title, a body text and a reply button,
 * fills them through bind, and paints its own bottom divider and a rounded vertical indicator bar
 * in onDraw. Both Paint objects are set up once in init, and the color setters keep them in step,
 * then call invalidate so the next draw uses the new colors.
 */
package com.quavito.flexinput.viewgroups

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.util2.dpToPx
import com.alsarex.kontakt.R

/**
 * Custom composite view to show replies.
 */
class ReplyMessageLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs) {

    // Title text on top, body is the smaller text beneath
    private var titleText: AppCompatTextView? = null
    private var bodyText: AppCompatTextView? = null

    private var replyButton: AppCompatImageView? = null

    private var dividerColor: Int = Color.GRAY
    private var selectedColor: Int = ContextCompat.getColor(getContext(), R.color.reply_selected)

    private var startMargin = 0
    private var topMargin = 0
    private val dividerHeight = context.dpToPx(1)
    private var indicatorWidth = context.dpToPx(4)
    private var cornerRadius = context.dpToPx(2)

    // Draw stuff
    private var dividerPaint = Paint()
    private var selectedPaint = Paint()

    init {
        startMargin = context.dpToPx(16)
        topMargin = context.dpToPx(8)

        // Load the divider color from the theme
        val typedArray = getContext().theme.obtainStyledAttributes(intArrayOf(R.attr.dividerLineColor))

        // Index 0 is the single attribute requested above; if the theme does not define it, the
        // gray default is kept.
        this.dividerColor = typedArray.getColor(0, this.dividerColor)

        // Clean up resources from TypedArray
        typedArray.recycle()

        dividerPaint.apply {
            isAntiAlias = false
            color = dividerColor
            style = Paint.Style.FILL
        }

        selectedPaint.apply {
            isAntiAlias = false
            color = selectedColor
            style = Paint.Style.FILL
        }

        initViews(context, attrs, 0)
    }

    private fun initViews(context: Context, attrs: AttributeSet, defStyleAttr: Int) {
        // Inflating with this as root attaches the layout's children directly here, so
        // findViewById on this finds them; any missing id leaves its field null and later calls on
        // it are skipped.
        inflate(context, R.layout.reply_message_layout, this)

        titleText = this.findViewById(R.id.reply_title_text)
        bodyText = this.findViewById(R.id.reply_body_text)
        replyButton = this.findViewById(R.id.reply_button)
    }

    private fun dispatchClick(listener: View.OnClickListener?, view: View) {
        listener?.onClick(view)
    }

    fun bind(title: String?, body: String?, listener: View.OnClickListener?) {
        titleText?.text = title
        bodyText?.text = body

        // Each bind replaces the earlier click handler; with a null listener the button still gets
        // a handler, which does nothing.
        replyButton?.setOnClickListener { dispatchClick(listener, it) }
    }


    /**
     * Returning false lets the framework draw children straight with alpha instead of through an
     * offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw the divider at the bottom of the view....
        canvas.drawRect(startMargin.toFloat(), (height - dividerHeight).toFloat(), (width - startMargin).toFloat(), height.toFloat(), dividerPaint)

        // Now the little rounded indicator
        canvas.drawRoundRect(startMargin.toFloat(), topMargin.toFloat(),
                (startMargin + indicatorWidth).toFloat(), (height - topMargin).toFloat(),
                cornerRadius.toFloat(), cornerRadius.toFloat(), selectedPaint)
    }

    fun setDividerColor(color: Int) {
        dividerColor = color
        dividerPaint.color = color

        invalidate()
    }

    fun setSelectedColor(color: Int) {
        selectedColor = color
        selectedPaint.color = color
        // The title text also takes the selected color.
        titleText?.setTextColor(color)

        invalidate()
    }

    fun setTextColor(color: Int) {
        // Only the body text changes color.
        bodyText?.setTextColor(color)
    }
}
