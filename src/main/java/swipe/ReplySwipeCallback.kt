/*
 * Lets chat and comment rows slide sideways up to dpToPx(64) and runs an action when one is let go
 * far enough, drawing a single reply strip at the right edge. onChildDraw clamps and stores the
 * offset, keeps the row, and installs a new touch listener on the RecyclerView on each frame. On
 * up or cancel, that listener calls onLeftClicked for a leftward offset, or otherwise
 * onRightClicked, when the offset passes 70% of the width, then returns the row to rest. The
 * swipeBack flag set on release makes the next convertToAbsoluteDirection answer 0, so the row is
 * not swiped out. drawOverlay, given a canvas, paints the strip and icon only while a row is held.
 */
package swipe

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.chat.holder.AvatarMessageHolder
import app.chat.holder.GiftMessageHolder
import app.chat.holder.GraffitiHolder
import app.chat.holder.MessageLayoutHolder
import app.chat.holder.MessageViewHolder
import app.chat.holder.PhotoGraffitiHolder
import app.chat.holder.PhotoMessageHolder
import app.chat.holder.PhotoMessageHolder2
import app.chat.holder.PhotoSenderHolder
import app.chat.holder.StickerMessageHolder
import app.chat.holder.StickerSenderHolder
import app.util2.dpToPx
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedPostAdapter
import com.alsarex.kontakt.adapter.PostAdapter
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ReplySwipeCallback(private val buttonsActions: SwipeButtonsActions) : ItemTouchHelper.Callback() {

    /**
     * Raised on finger up or cancel and consumed by the next convertToAbsoluteDirection call.
     */
    private var swipeBack = false
    /**
     * Row currently slid, or null after a release; drawOverlay checks it before painting.
     */
    private var currentViewHolder: RecyclerView.ViewHolder? = null
    /**
     * Clamped offset from the last frame; only its sign matters on release.
     */
    private var dX = 0f
    /**
     * Its size sets both the strip width and the icon position in drawReplyButton.
     */
    private var swipeOffset = 0f

    /**
     * Loaded and mutated on the first draw, then reused.
     */
    private var replyIcon: Drawable? = null
    private var buttonsState: ButtonsState = ButtonsState.GONE
    private val paint = Paint()
    private val backgroundPaint = Paint()
    private val textPaint = Paint()

    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        if (swipeBack) {
            // buttonsState never leaves GONE here, so the flag drops back to false after one call
            // that reports no direction.
            swipeBack = buttonsState != ButtonsState.GONE
            return 0
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Actions are triggered from the touch listener, not by a completed swipe.
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Both directions for message rows and left only for the two comment holders; everything
        // else returns empty flags and cannot be slid.
        if (viewHolder is MessageLayoutHolder || viewHolder is AvatarMessageHolder || viewHolder is PhotoMessageHolder || viewHolder
            is MessageViewHolder || viewHolder is StickerMessageHolder || viewHolder is StickerSenderHolder || viewHolder is PhotoMessageHolder2
            || viewHolder is PhotoSenderHolder || viewHolder is GraffitiHolder
            || viewHolder is PhotoGraffitiHolder || viewHolder is GiftMessageHolder
        ) {
            return makeMovementFlags(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
        } else if (viewHolder is FeedPostAdapter.CommentHolder || viewHolder is PostAdapter.SubCommentHolder) {
            return makeMovementFlags(0, ItemTouchHelper.LEFT)
        }
        return makeMovementFlags(0, 0)
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val context = recyclerView.context
        val buttonWidth = context.dpToPx(64).toFloat()
        val direction = if (dX > 0) 1 else -1
        // If dpToPx(64) is 160, a dX of 300 is held at 160 and -40 stays -40, so the row never
        // moves past one button width.
        var newDx = if (direction > 0) min(dX, buttonWidth) else max(dX, -buttonWidth)
        this.swipeOffset = abs(newDx)
        this.dX = newDx
        super.onChildDraw(
            c,
            recyclerView,
            viewHolder,
            newDx,
            dY,
            actionState,
            isCurrentlyActive
        )
        // Stored so drawOverlay knows which row to paint the strip beside.
        this.currentViewHolder = viewHolder
        // Replacing the listener on each frame keeps its captured canvas and row current.
        attachTouchListener(
            c,
            recyclerView,
            viewHolder,
            newDx,
            dY,
            actionState,
            isCurrentlyActive
        )
    }

    private fun attachTouchListener(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        recyclerView.setOnTouchListener { v, event ->
            if (viewHolder is MessageLayoutHolder || viewHolder is AvatarMessageHolder || viewHolder is PhotoMessageHolder || viewHolder
                is MessageViewHolder || viewHolder is StickerMessageHolder || viewHolder is StickerSenderHolder || viewHolder is PhotoMessageHolder2
                || viewHolder is PhotoSenderHolder || viewHolder is GraffitiHolder
                || viewHolder is PhotoGraffitiHolder || viewHolder is GiftMessageHolder || viewHolder is FeedPostAdapter.CommentHolder || viewHolder is PostAdapter.SubCommentHolder
            ) {
                // True only for up or cancel; every other event sets it back to false.
                swipeBack =
                    event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP
                if (swipeBack) {
                    val context = recyclerView.context
                    val buttonWidthWithoutPadding = context.dpToPx(64).toFloat()

                    // On release, fire the action once the swipe passed 70% of the button width
                    if (this.dX < 0) {
                        // A bar of 112 when the width is 160: a leftward release at offset 130
                        // calls onLeftClicked, and one at 80 does nothing.
                        if (swipeOffset > buttonWidthWithoutPadding * 70 / 100) {
                            buttonsActions.onLeftClicked(viewHolder)
                        }
                    } else {
                        // Also reached when dX is 0, where an offset of 0 never fires the action.
                        if (swipeOffset > buttonWidthWithoutPadding * 70 / 100) {
                            buttonsActions.onRightClicked(viewHolder)
                        }
                    }
                    // Reset first so the next draw and the next release begin from rest.
                    swipeOffset = 0f
                    this.dX = 0f
                    // Passing 0 puts the row back at its resting translation.
                    super.onChildDraw(
                        c,
                        recyclerView,
                        viewHolder,
                        0f,
                        dY,
                        actionState,
                        isCurrentlyActive
                    )
                    // With the row gone, drawOverlay stops drawing the strip.
                    currentViewHolder = null
                }
            }
            false
        }
    }

    /**
     * Public draw hook that paints only while a row is held.
     */
    fun drawOverlay(c: Canvas) {
        currentViewHolder?.let {
            drawReplyButton(c, it)
        }
    }

    private fun drawReplyButton(c: Canvas, viewHolder: RecyclerView.ViewHolder) {
        val itemView = viewHolder.itemView
        val context = itemView.context
        // Side length of the reply icon.
        val width = context.dpToPx(24)
        val iconTopMargin =
            abs(itemView.bottom - itemView.top - width) / 2f

        backgroundPaint.color =
            ContextCompat.getColor(itemView.context, R.color.blue_300)

        // The strip runs from right - swipeOffset to the right edge at full row height. Because
        // swipeOffset is the absolute offset, the strip widens on the right whichever way the row
        // moves, from 0 up to the clamped 160 px.
        c.drawRect(
            itemView.right - swipeOffset,
            itemView.top.toFloat(),
            itemView.right.toFloat(),
            itemView.bottom.toFloat(),
            backgroundPaint
        )

        if (replyIcon == null) {
            replyIcon = ContextCompat.getDrawable(
                itemView.context,
                R.drawable.baseline_reply_white_24
            )?.mutate()
        }
        replyIcon?.setColorFilter(
            Color.WHITE,
            PorterDuff.Mode.MULTIPLY
        )
        // The icon's left edge is right + width/2 - swipeOffset, so it enters from past the edge;
        // with width 60 and offset 160 it spans right - 130 to right - 70, inside the strip.
        replyIcon?.setBounds(
            itemView.right + width / 2 - swipeOffset.toInt(),
            itemView.top + iconTopMargin.toInt(),
            itemView.right + width + width / 2 - swipeOffset.toInt(),
            itemView.bottom - iconTopMargin.toInt()
        )
        replyIcon?.draw(c)
    }
}
