/*
 * Lets chosen chat and comment rows slide sideways, revealing a reply button beyond the right edge
 * and a star button beyond the left, and runs an action when a row is let go far enough.
 * onChildDraw clamps the slide to dpToPx(64), keeps the offset and the row in fields, and installs
 * a new touch listener on the RecyclerView on every frame. On finger up or cancel, that listener
 * picks onLeftClicked or onRightClicked from the sign of the last offset, snaps the row back and
 * clears the stored row. Setting swipeBack there makes the next convertToAbsoluteDirection call
 * report no direction, so the row is not swiped away. drawOverlay has to be called with a canvas
 * to paint the buttons, and it paints nothing once the row is cleared.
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
import app.kontakt.extensions.getSelectedColor
import app.util2.dpToPx
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedPostAdapter
import com.alsarex.kontakt.adapter.PostAdapter
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ReplyStarSwipeCallback(private val buttonsActions: SwipeButtonsActions) : ItemTouchHelper.Callback() {

    /**
     * Set by the touch listener on finger up or cancel, and cleared again by the first
     * convertToAbsoluteDirection call after that.
     */
    private var swipeBack = false
    /**
     * The row being slid; each onChildDraw sets it and release nulls it, and drawOverlay paints
     * only while it is set.
     */
    private var currentViewHolder: RecyclerView.ViewHolder? = null
    /**
     * Last clamped horizontal offset, negative when sliding left; its sign picks the action on
     * release, and it shifts both buttons in drawButtons.
     */
    private var dX = 0f
    /**
     * Absolute value of dX, compared on release with 70% of the button width.
     */
    private var swipeOffset = 0f

    /**
     * Both icons are loaded lazily on the first draw and reused for later frames.
     */
    private var replyIcon: Drawable? = null
    private var starIcon: Drawable? = null
    private var buttonsState: ButtonsState = ButtonsState.GONE
    private val paint = Paint()
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Its color is read again from the theme on every draw.
     */
    private val starPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        if (swipeBack) {
            // buttonsState is only ever GONE in this class, so this clears the flag; returning 0
            // reports no swipe direction for this one call, and later calls fall through to the
            // default.
            swipeBack = buttonsState != ButtonsState.GONE
            return 0
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection)
    }

    /**
     * Reordering by drag is not supported: no move is ever accepted.
     */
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
        // Message rows may slide both ways, comment rows only left, and any other holder gets
        // empty flags, so it cannot be slid at all.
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
        // Clamps to one button width. If dpToPx(64) gives 160, a dX of -250 becomes -160 and 90
        // stays 90; a dX of exactly 0 takes the negative branch and stays 0.
        val newDx = if (direction > 0) min(dX, buttonWidth) else max(dX, -buttonWidth)
        this.swipeOffset = abs(newDx)
        this.dX = newDx
        // The clamped value is passed on, so the default drawing moves the row no further than one
        // button width.
        super.onChildDraw(
            c,
            recyclerView,
            viewHolder,
            newDx,
            dY,
            actionState,
            isCurrentlyActive
        )
        this.currentViewHolder = viewHolder
        // The listener is replaced on each frame, so it always holds the latest row, canvas and
        // state values.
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
                // Any event other than up or cancel resets swipeBack to false.
                swipeBack =
                    event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP
                if (swipeBack) {
                    val context = recyclerView.context
                    val buttonWidthWithoutPadding = context.dpToPx(64).toFloat()

                    // On release, fire the action once the swipe passed 70% of the button width
                    if (this.dX < 0) {
                        // With dpToPx(64) at 160 the bar is 112, so a release at offset 120 fires
                        // and one at 100 does not; the float math keeps the fraction.
                        if (swipeOffset > buttonWidthWithoutPadding * 70 / 100) {
                            buttonsActions.onLeftClicked(viewHolder)
                        }
                    } else {
                        // This branch also runs when dX is 0, but an offset of 0 never passes the
                        // bar.
                        if (swipeOffset > buttonWidthWithoutPadding * 70 / 100) {
                            buttonsActions.onRightClicked(viewHolder)
                        }
                    }
                    // Zeroing before the redraw means drawButtons and the next release both start
                    // from rest.
                    swipeOffset = 0f
                    this.dX = 0f
                    // Drawing again at offset 0 resets the row's translation to its resting
                    // position.
                    super.onChildDraw(
                        c,
                        recyclerView,
                        viewHolder,
                        0f,
                        dY,
                        actionState,
                        isCurrentlyActive
                    )
                    // Clearing the row stops drawOverlay from painting until the next onChildDraw
                    // sets it again.
                    currentViewHolder = null
                }
            }
            // Returning false leaves every event to the RecyclerView's normal handling; the
            // listener only watches for the release.
            false
        }
    }

    /**
     * Public entry for painting on top of the rows; it draws only while a row is being slid.
     */
    fun drawOverlay(c: Canvas) {
        currentViewHolder?.let {
            drawButtons(c, it)
        }
    }

    private fun drawButtons(c: Canvas, viewHolder: RecyclerView.ViewHolder) {
        val itemView = viewHolder.itemView
        val context = itemView.context
        // Used both as the icon size and as the circle radius.
        val width = context.dpToPx(24)
        // Vertical margin that centres a width-tall icon: a 100 px row with a 60 px icon gives 20
        // above and below; abs keeps the value positive when the row is shorter than the icon.
        val iconTopMargin = abs(itemView.bottom - itemView.top - width) / 2f

        with(backgroundPaint) {
            color = ContextCompat.getColor(itemView.context, R.color.blue_300)
        }

        // The centre x simplifies to right + width + dX and the radius is width. At rest the
        // circle sits past the right edge; with dX -160 and width 60 its centre is 100 px inside
        // that edge. The centre y is the row's middle.
        c.drawCircle(
            ((itemView.right + width / 2 + dX.toInt() + itemView.right + width + width / 2 + dX.toInt())
                .toFloat() / 2),
            (((itemView.top + iconTopMargin.toInt() + itemView.bottom - iconTopMargin.toInt())
                .toFloat() / 2)),
            width.toFloat(),
            backgroundPaint
        )

        // mutate() gives this copy its own state, so the color filter set below does not change
        // other uses of the same drawable.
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
        // Spans right + width/2 to right + 1.5*width, shifted by dX, so the icon sits centred in
        // the circle drawn above.
        replyIcon?.setBounds(
            itemView.right + width / 2 + dX.toInt(),
            itemView.top + iconTopMargin.toInt(),
            itemView.right + width + width / 2 + dX.toInt(),
            itemView.bottom - iconTopMargin.toInt()
        )
        replyIcon?.draw(c)


        val attrs = intArrayOf(R.attr.starColor)
        val typedArray = itemView.context.theme.obtainStyledAttributes(attrs)
        // The star color comes from the theme's starColor attribute and falls back to
        // getSelectedColor(); the TypedArray is recycled right after reading.
        starPaint.color = typedArray.getColor(0, itemView.context.getSelectedColor())
        typedArray.recycle()
        // The centre x simplifies to left - width + dX. The circle sits past the left edge at
        // rest; with dX 160 and width 60 its centre is at left + 100.
        c.drawCircle(
            (itemView.left + dX.toInt() + itemView.left - width * 2 + dX.toInt())
                .toFloat() / 2,
            ((itemView.bottom - iconTopMargin.toInt() + itemView.top + iconTopMargin.toInt())
                .toFloat() / 2)
            , width.toFloat(),
            starPaint
        )

        if (starIcon == null) {
            starIcon = ContextCompat.getDrawable(
                itemView.context,
                R.drawable.outline_star_white_24
            )?.mutate()
        }
        starIcon?.setColorFilter(
            Color.WHITE,
            PorterDuff.Mode.MULTIPLY
        )

        // Spans left - 1.5*width to left - width/2, plus dX, centred in the star circle. Both
        // buttons are drawn on every call whatever the direction, and the one on the far side
        // stays outside the row.
        starIcon?.setBounds(
            itemView.left - width - width / 2 + dX.toInt(),
            itemView.top + iconTopMargin.toInt(),
            itemView.left - width / 2 + dX.toInt(),
            itemView.bottom - iconTopMargin.toInt()
        )

        starIcon?.draw(c)
    }
}
