/*
 * Feeds a RecyclerView with a thread's comments, extending FeedPostAdapter with a comment row type
 * and a load-more row whose presence depends on whether totalCount exceeds the number of loaded
 * items. The host configures the adapter through setters for layout sizes, likes count, highlight
 * and nesting flags, and weakly held listeners. These values are read at bind time and passed into
 * CommentViewHolder.bind, so a change affects only rows bound afterwards. CommentViewHolder fills
 * the avatar, name, date, body and likes views and sends avatar, name and more-button taps to
 * profile or group screens or to the comment listener.
 */
package com.alsarex.kontakt.adapter

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ui.callback.AttachmentListener
import ui.callback.VideoListener
import com.alsarex.kontakt.ui.view.PostView.PostListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.CommentLikesView
import com.alsarex.kontakt.ui.view.CommentView
import com.alsarex.kontakt.ui.view.PostBodyView
import com.bumptech.glide.RequestManager
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.isAutoPlayGifs
import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openUserProfile
import viewholder.ViewHolderBase
import java.lang.ref.WeakReference
import app.util.AppUtils
import app.util.DisplayUtils
import app.util.GlideHelper

class CommentListAdapter(private var totalCount: Int, glide: RequestManager) : FeedPostAdapter<Parcelable>(glide) {

    /**
     * Callback fired from the load-more row; it is reached through a weak reference, so nothing is
     * called once the listener has been collected.
     */
    interface LoadMoreListener {
        fun onLoadMore()
    }

    /**
     * Listeners are held as WeakReference so the adapter does not keep their owners alive; a null
     * or collected reference makes the matching tap or callback do nothing.
     */
    private var photoListener: WeakReference<PhotosAdapter.OnPhotoClickListener>? = null
    private var postListener: WeakReference<PostListener>? = null
    private var attachmentActionListener: WeakReference<AttachmentListener>? = null
    private var commentListener: WeakReference<CommentView.CommentActionListener>? = null

    /**
     * One flag for the whole list, passed to every bound comment and later to onMoreClick.
     */
    private var highlighted: Boolean = false
    /**
     * The value 10 acts as a marker here and in horizontalMargin: CommentViewHolder.bind treats a
     * width or margin of exactly 10 as unset and computes its own value from the display.
     */
    private var totalWidth: Int = 10
    private var spacing: Int = 0
    private var horizontalMargin: Int = 10
    private var loadMoreListener: WeakReference<LoadMoreListener>? = null
    private var likesCount: Int = 0
    private var nestingLevel: Int = 0
    private var videoListener: WeakReference<VideoListener>? = null
    private var adminRights: Boolean = false
    private var adminLevel: Int = 0
    var currentId: Int = 0
    var ownerId: Int = 0

    fun setVideoListener(videoListener: WeakReference<VideoListener>?) {
        this.videoListener = videoListener
    }

    fun setAdminRights(adminRights: Boolean) {
        this.adminRights = adminRights
    }

    fun setAdminLevel(adminLevel: Int) {
        this.adminLevel = adminLevel
    }

    fun setHighlighted(highlighted: Boolean) {
        this.highlighted = highlighted
    }

    fun setNestingLevel(nestingLevel: Int) {
        this.nestingLevel = nestingLevel
    }

    /**
     * Dispatch is by holder class rather than view type: comment holders get the adapter-wide
     * settings, the load-more row gets loaded and total counts, a loading row only has its spinner
     * set indeterminate, and any other holder goes to the base adapter.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CommentViewHolder) {
            // A null or non-Comment item skips binding for that position.
            val comment = items[position] as? Comment?
            if (comment != null)
                // The type string is forwarded only to CommentLikesView.bind.
                holder.bind(totalWidth, horizontalMargin, likesCount, "topic_comment", comment, highlighted, nestingLevel, photoListener, postListener,
                        attachmentActionListener, commentListener, videoListener)
        } else if (holder !is LoadingHolder) {
            if (holder is LoadMoreHolder) {
                // The listener is looked up when the row's action fires, not when it is bound.
                holder.bindLoadMore(items.size, totalCount, {
                    loadMoreListener?.get()?.onLoadMore()
                })
            } else super.onBindViewHolder(holder, position)
        } else {
            holder.progressBar?.isIndeterminate = true
        }
    }

    /**
     * Any position at or past items.size becomes the load-more type; within range, a non-null item
     * is a comment row and a null one falls back to type 3.
     */
    override fun getItemViewType(position: Int): Int {
        // 4: load-more row, 1001: comment row, 3: empty item
        if (position >= items.size)
            return VIEW_TYPE_COMMENT_LOAD_MORE
        val item = items[position]
        return if (position == items.size && totalCount > items.size) {
            VIEW_TYPE_COMMENT_LOAD_MORE
        } else if (item != null)
            1001
        else 3
    }

    /**
     * Only view type 1001 inflates board_comment_item here; every other type is created by the
     * base adapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1001) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.board_comment_item, parent, false)
            CommentViewHolder(view, glide)
        } else super.onCreateViewHolder(parent, viewType)
    }

    /**
     * With totalCount 20 and 20 loaded items, the count is the base count minus one; with
     * totalCount 25 and 20 items, the base count is returned unchanged.
     */
    override fun getItemCount(): Int {
        if (totalCount > items.size) return super.getItemCount()
        return super.getItemCount() - 1
    }

    fun getHorizontalMargin(): Int = horizontalMargin

    fun setAttachmentActionListener(attachmentListener: WeakReference<AttachmentListener>?) {
        attachmentActionListener = attachmentListener
    }

    fun setCommentListener(listener: WeakReference<CommentView.CommentActionListener>?) {
        commentListener = listener
    }

    fun setHorizontalMargin(horizontalMargin: Int) {
        this.horizontalMargin = horizontalMargin
    }

    fun setLayoutWidth(totalWidth: Int) {
        this.totalWidth = totalWidth
    }

    fun setLoadMoreListener(loadMoreListener: WeakReference<LoadMoreListener>?) {
        this.loadMoreListener = loadMoreListener
    }

    fun setSpacing(spacing: Int) {
        this.spacing = spacing
    }

    fun setLikesCount(likesCount: Int) {
        this.likesCount = likesCount
    }

    fun setPhotoListener(listener: WeakReference<PhotosAdapter.OnPhotoClickListener>?) {
        photoListener = listener
    }

    /**
     * Only stored; nothing is notified, so rows already shown keep the old count until they are
     * rebound.
     */
    fun setTotalCount(totalCount: Int) {
        this.totalCount = totalCount
    }

    fun setPostListener(postListener: WeakReference<PostListener>?) {
        this.postListener = postListener
    }

    /**
     * Binds one comment row, resolving its child views once at construction and filling them on
     * each bind.
     */
    class CommentViewHolder(itemView: View, private val glide: RequestManager) : ViewHolderBase(itemView) {

        private val view: View = itemView
        /**
         * Each lookup uses !!, so the inflated layout must contain all of these ids or
         * construction throws.
         */
        private val avatarView: ImageView = itemView.findViewById<ImageView>(R.id.photoView)!!
        private val nameView: TextView = itemView.findViewById<TextView>(R.id.name)!!
        private val bodyView: PostBodyView = itemView.findViewById<PostBodyView>(R.id.comment)!!
        private val dateView: TextView = itemView.findViewById<TextView>(R.id.date)!!
        private val moreButton: ImageView = itemView.findViewById<ImageView>(R.id.more)!!
        private val likesView: CommentLikesView = itemView.findViewById<CommentLikesView>(R.id.comments_like_view)!!

        fun bind(layoutWidth: Int, horizontalMargin: Int, likesCount: Int, type: String, comment: Comment, highlighted: Boolean, nestingLevel: Int, photoListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?, postListener: WeakReference<PostListener>?, attachmentActionListener: WeakReference<AttachmentListener>?, commentListener: WeakReference<CommentView.CommentActionListener>?, videoListener: WeakReference<VideoListener>? = null) {
            setComment(comment)
            // Tagging the item view with this holder lets code that has only the view reach the
            // holder.
            view.tag = this
            val owner = comment.from
            // Only User and Group senders have a photo; any other sender gives null, which is
            // still passed to GlideHelper.loadAvatar.
            val photoURL = if (owner is User) owner.smallPhoto else if (owner is Group) owner.smallPhoto else null
            GlideHelper.loadAvatar(view.context, glide, photoURL, avatarView)
            val metrics = avatarView.context.resources.displayMetrics

            // A margin of 10 is taken as unset and replaced by two activity_horizontal_margin
            // values, for example 2 × 48 px = 96 px.
            bodyView.horizontalMargin = if (horizontalMargin == 10) {
                bodyView.context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) +
                        avatarView.context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
            } else horizontalMargin

            // A width of 10 is likewise unset and becomes the screen width minus the body margin,
            // for example 1080 − 96 = 984 px.
            bodyView.layoutWidth = if (layoutWidth == 10) {
                metrics.widthPixels - bodyView.horizontalMargin
            } else layoutWidth

            // Height available to the body is the screen height minus the left and right edge
            // margins, the status bar, getActionBarSize and DisplayUtils.getActionBarHeight, all
            // read again on every bind.
            bodyView.screenHeight = metrics.heightPixels - (
                    avatarView.context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                            avatarView.context.resources.getDimensionPixelSize(R.dimen.right_edge_margin) +
                            DisplayUtils.getStatusBarHeight(avatarView.context) + avatarView.context.getActionBarSize() + DisplayUtils.getActionBarHeight(avatarView.context))

            // These listeners are assigned before showComment runs, and showComment also receives
            // videoListener directly as an argument.
            bodyView.photoListener = photoListener
            bodyView.attachmentActionListener = attachmentActionListener
            bodyView.videoListener = videoListener
            bodyView.showComment(avatarView.context.isAutoPlayGifs(), comment, glide, videoListener = videoListener)
            // A sender that is neither User nor Group gets an empty name, and the avatar and name
            // taps below do nothing for it.
            nameView.text = if (owner is User) {
                owner.fullName()
            } else if (owner is Group) {
                owner.name
            } else ""
            dateView.text = AppUtils.formatElapsed(comment.date)
            likesView.bind(comment, likesCount, type, commentListener)
            // Avatar and name taps share the same routing, opening a user profile or a group
            // depending on the sender's type.
            avatarView.setOnClickListener {
                if (owner is User) {
                    avatarView.context.openUserProfile(owner)
                } else if (owner is Group) {
                    avatarView.context.openGroup(owner)
                }
            }
            nameView.setOnClickListener {
                if (owner is User) {
                    avatarView.context.openUserProfile(owner)
                } else if (owner is Group) {
                    avatarView.context.openGroup(owner)
                }
            }
            moreButton.setOnClickListener {
                // highlighted and nestingLevel are the values captured at this bind, not values
                // read at the time of the tap.
                commentListener?.get()?.onMoreClick(it, comment, highlighted, nestingLevel)
            }
        }
    }
}
