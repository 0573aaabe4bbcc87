/*
 * Holds one comment view in a vertical layout and draws a thin divider line across its top. bind
 * first runs initDefaultSizes so the cached sizes come from the display on first use. It then
 * clears the old children and hands the comment, listeners and those sizes to addCommentView. The
 * divider color comes from the theme attribute dividerLineColor, falling back to gray, and the
 * line is painted after the children in dispatchDraw so it lies over them.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.LinearLayoutCompat

import app.kontakt.extensions.addCommentView
import app.kontakt.extensions.getActionBarSize
import app.util.AppUtils
import app.util.DisplayUtils

import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.bumptech.glide.RequestManager

import java.lang.ref.WeakReference

import ui.callback.AttachmentListener
import ui.callback.VideoListener

class CommentSeparatorView : LinearLayoutCompat {
    var layoutWidth: Int = 100
    /**
     * This is overwritten only together with layoutWidth. If a caller sets layoutWidth to anything
     * other than 100 first, this 32 px default stays.
     */
    var horizontalMargin: Int = 32
    var screenHeight: Int = 100

    /**
     * One dp in pixels. At density 3 this is 3, which sets the divider's thickness.
     */
    private var dividerHeight: Int = AppUtils.dpIntToPx(context, 1)
    private var dividerColor: Int = Color.GRAY
    private val dividerPaint: Paint = Paint()

    var visibleMore: Boolean = true

    init {
        // set default values from attributes
        var attributes: IntArray = intArrayOf(R.attr.dividerLineColor)
        // The one-element array means index 0 is dividerLineColor. getColor keeps gray when the
        // theme does not define it, and recycle returns the TypedArray for reuse.
        var typedArray: TypedArray = context.theme.obtainStyledAttributes(attributes)
        dividerColor = typedArray.getColor(0, dividerColor)
        typedArray.recycle()

        dividerPaint.isAntiAlias = false
        dividerPaint.color = dividerColor
        dividerPaint.style = Paint.Style.FILL

        orientation = VERTICAL
    }

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        0
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    // 100 marks a size that has not been computed yet
    private fun initDefaultSizes() {
        val displayMetrics = resources.displayMetrics
        // Example: left and right margins of 16 px each on a 1080 px wide screen give
        // horizontalMargin 32 and layoutWidth 1048.
        if (layoutWidth == 100) {
            horizontalMargin =
                resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(
                    R.dimen.right_edge_margin
                )
            layoutWidth = displayMetrics.widthPixels - horizontalMargin
        }
        // Subtracts the left and right edge margins, the status bar, the theme's action bar size
        // and DisplayUtils' action bar height. Example: 2000 - 32 - 60 - 112 - 112 = 1684.
        if (screenHeight == 100) {
            val margins: Int = context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                    context.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            val statusBarHeight = DisplayUtils.getStatusBarHeight(context)
            val appBar = context.getActionBarSize()
            val actionBarHeight = DisplayUtils.getActionBarHeight(context)
            screenHeight =
                displayMetrics.heightPixels - margins - statusBarHeight - appBar - actionBarHeight
        }
    }

    fun bind(
        comment: Comment,
        spanId: Int,
        nestedPrefix: String?,
        glide: RequestManager,
        photoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
        videoListener: WeakReference<VideoListener>?,
        stickerClickListener: WeakReference<AttachmentListener>?,
        commentActionListener: WeakReference<CommentView.CommentActionListener>?
    ) {
        // Must run before addCommentView so the placeholder 100 values are not passed on.
        initDefaultSizes()
        // Clears the previous children so a recycled view does not stack comments.
        removeAllViews()
        // comment
        addCommentView(
            comment = comment,
            position = spanId,
            postDate = nestedPrefix,
            glide = glide,
            depth = screenHeight,
            maxDepth = layoutWidth,
            lines = horizontalMargin,
            headerActionListener = null,
            commentActionListener = commentActionListener,
            expandableTextListener = null,
            onPhotoClickListener = photoClickListener,
            videoListener = videoListener,
            attachmentListener = stickerClickListener
        )
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // The top is dividerHeight * 0 = 0 and the bottom is dividerHeight. At density 3 the
        // rectangle covers y 0 to 3 across the full canvas width, drawn after the children so it
        // sits on top.
        canvas.drawRect(
            0f,
            dividerHeight * 0f,
            canvas.width.toFloat(),
            dividerHeight + dividerHeight * 0f,
            dividerPaint
        )
    }
}
