/*
 * Shows a forwarded message in a vertical layout, with a thin vertical bar to its left for each
 * nesting level. bind stores the nesting count and pads the left edge past the bars. It replaces
 * the children with a ForwardHeaderView followed by the message content from bindMessageView, and
 * picks the bar color from the outgoing state and text contrast. dispatchDraw paints count bars
 * over the children, spaced by dp6 and dp2 wide.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import app.kontakt.extensions.bindMessageView
import app.kontakt.extensions.isDarkTextColor
import app.kontakt.extensions.getSelectedColor
import app.ui.ForwardHeaderView
import app.util.AppUtils

import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PlayingAudioMessage
import com.bumptech.glide.RequestManager

import java.lang.ref.WeakReference

import ui.callback.MessageClickListener
import ui.callback.MessageListener
import ui.callback.AttachmentListener
import ui.callback.VideoListener

class ForwardLinesView : LinearLayoutCompat {
    /**
     * Nothing here recomputes these sizes. bind passes whatever values they hold at call time
     * straight to bindMessageView.
     */
    var layoutWidth: Int = 100
    var horizontalMargin: Int = 32
    var screenHeight: Int = 100

    /**
     * Reused on every draw so dispatchDraw allocates nothing.
     */
    private val rect = RectF()

    /**
     * The starting color. bind replaces it on every call through setColor.
     */
    private var color: Int = ContextCompat.getColor(context, R.color.blue_300)
    private var paint: Paint = Paint()
    /**
     * Drives both the left padding and the number of bars. With 0, the range 1..0 is empty and no
     * bars are drawn.
     */
    var count: Int = 1

    /**
     * Pixel sizes computed once in init. dp6 is the bar spacing and dp2 the bar width and trailing
     * gap.
     */
    val dp6: Int
    val dp2: Int

    init {
        dp6 = AppUtils.dpIntToPx(context, 6)
        dp2 = AppUtils.dpIntToPx(context, 2)
        paint.style = Paint.Style.FILL
        paint.color = color
        orientation = VERTICAL
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun bind(
        autoPlayGifs:Boolean,
        parentMessage: Message,
        fwdMessage: Message,
        count: Int,
        isOutgoing: Boolean,
        glide: RequestManager,
        message: PlayingAudioMessage?,
        messageListener: WeakReference<MessageListener>?,
        photoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
        videoListener: WeakReference<VideoListener>?,
        stickerClickListener: WeakReference<AttachmentListener>?,
        expandableTextListener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
        messageClickListener: WeakReference<MessageClickListener>?
    ) {
        // Example at density 3: dp6 = 18 and dp2 = 6, so count 2 gives left padding 18*2 + 6 + 6 =
        // 48. The last bar spans x 36 to 42, leaving 6 px before the content.
        this.count = count

        // one line per nesting level plus a gap after the last line
        setPadding(dp6 * count + dp2 + dp2, 0, 0, 0)
        // Clears the previous header and content so a rebind does not stack them.
        removeAllViews()

        val header = ForwardHeaderView(context)
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        header.layoutParams = layoutParams
        header.bind(isOutgoing, fwdMessage, glide)
        addView(header)

        // Outgoing with dark text gives black bars, other outgoing messages get white, and
        // incoming messages use the selected color.
        if (isOutgoing && isDarkTextColor(context)) {
            setColor(Color.BLACK)
        } else if (isOutgoing) {
            setColor(Color.WHITE)
        } else {
            setColor(context.getSelectedColor())
        }
        // Called after the header is added, so the message content appears below it. layoutWidth
        // is passed as both screenMaxWidth and viewWidth.
        bindMessageView(
            autoPlayGifs = autoPlayGifs,
            parentMessage = parentMessage,
            message = fwdMessage,
            isBubble = false,
            screenMaxWidth = this.layoutWidth,
            isTop = false,
            playingAudioMessage = message,
            isOutgoing = isOutgoing,
            glide = glide,
            itemMaxHeight = screenHeight,
            viewWidth = this.layoutWidth,
            horizontalMargin = this.horizontalMargin,
            messageWeakReference = messageListener,
            expandableTextListener = expandableTextListener,
            listener = photoClickListener,
            videoWeakReference = videoListener,
            attachmentListenerWeakReference = stickerClickListener,
            moreFwdWeakReference = messageClickListener
        )

    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // Bar i spans x from i*dp6 to i*dp6 + dp2 over the full height. The first bar therefore
        // starts dp6 in, not at 0.
        for (index in 1..count) {
            rect.set((index * dp6).toFloat(), 0f, (index * dp6 + dp2).toFloat(), height.toFloat())
            canvas.drawRect(rect, paint)
        }
    }

    /**
     * Only updates the stored color and the paint, so the new color shows on the next draw.
     */
    fun setColor(color: Int) {
        this.color = color
        paint.style = Paint.Style.FILL
        paint.color = color
    }
}
