/*
 * Turns a flat list of comment-related items into RecyclerView rows: full comments, main and sub
 * comments, deleted-comment placeholders, a tree input row and two kinds of load-more rows.
 * getItemViewType maps each item class to a number, onCreateViewHolder builds a view for that
 * number, and onBindViewHolder picks its branch by holder class and re-checks the item class
 * before binding. Layout sizes and objectType are read at bind time, so they should be set before
 * rows are bound. Listeners are held as WeakReferences, so a click does nothing once its target
 * has been collected.
 */
package com.alsarex.kontakt.adapter

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.CommentsLoadMore
import com.alsarex.kontakt.model.DeletedComment
import com.alsarex.kontakt.model.DeletedSubComment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.MainComment
import com.alsarex.kontakt.model.SubComment
import com.alsarex.kontakt.model.TreeCommentsInput
import com.alsarex.kontakt.model.TreeCommentsLoadMore
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.CommentSeparatorView
import com.alsarex.kontakt.ui.view.CommentView
import com.alsarex.kontakt.ui.view.SubCommentView
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKApiOwner
import holder.BaseHolder
import java.lang.ref.WeakReference
import ui.callback.AttachmentListener
import ui.callback.PositionedClickListener
import ui.callback.VideoListener

class CommentsAdapter(glide: RequestManager) : FeedPostAdapter<Parcelable>(glide) {

    /**
     * Only the tree input row reads this, for its avatar; a User or Group supplies smallPhoto, and
     * any other owner gives a null photo.
     */
    var owner: VKApiOwner? = null
    /**
     * showAuthor and depth are passed unchanged to both Comment and SubComment holders.
     */
    private var showAuthor: Boolean = false
    private var depth: Int = 0
    var parentComment: Comment? = null
    /**
     * Every comment holder receives this single adapter-level value as its position argument, not
     * the row's own adapter position.
     */
    private var position: Int = 0
    /**
     * Both the comments load-more row and the thread load-more row end up calling onLoadMore on
     * this listener.
     */
    var moreListener: WeakReference<PostAdapter.LoadMoreListener>? = null
    var replyListener: WeakReference<PhotosAdapter.OnPhotoClickListener>? = null
    var commentListener: WeakReference<CommentView.CommentActionListener>? = null
    var mentionListener: WeakReference<VideoListener>? = null
    var photoListener: WeakReference<AttachmentListener>? = null
    /**
     * Receives restore clicks from deleted rows, clicks on the tree input row, and is handed as-is
     * to tree load-more holders.
     */
    var actionListener: WeakReference<PostAdapter.CommentEventListener>? = null
    /**
     * Mapped to the type string given to comment holders, e.g. "wall_photo" becomes
     * "photo_comment"; unlisted values, including the default "post", become "comment".
     */
    private var objectType: String = "post"
    /**
     * These sizes are copied into holders at bind time: MainComment rows use layoutWidth and
     * horizontalMargin, while Comment and SubComment rows use the sub values.
     */
    var screenHeight: Int = 100
    var layoutWidth: Int = 100
    var horizontalMargin: Int = 32
    var subLayoutWidth: Int = 100
    var subHorizontalMargin: Int = 32

    override fun getItemCount(): Int = items.size

    /**
     * Checks run top to bottom, so an item that is a Comment gets 2 before any later check. A null
     * item gets 3 and an unmatched item also gets 2; neither 2 nor 3 is built here, so
     * onCreateViewHolder hands them to the superclass.
     */
    override fun getItemViewType(position: Int): Int {
        if (position >= items.size) return super.getItemViewType(position)
        val item = items[position]
        return when {
            item is Comment -> 2
            item is MainComment -> 36
            item is SubComment -> 32
            item is DeletedComment -> 33
            item is DeletedSubComment -> 34
            item is TreeCommentsInput -> 35
            item is TreeCommentsLoadMore -> 31
            item is CommentsLoadMore -> 37
            item == null -> 3
            else -> 2
        }
    }

    /**
     * The branch is chosen by holder class, and each branch casts the item again; if the item at
     * this position is not the expected class, the holder is left untouched.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            holder is PostAdapter.CommentsLoadMoreHolder -> {
                val item = items[position] as? Parcelable
                if (item is CommentsLoadMore) {
                    // The row shows loaded against total, and a click goes through onLoadMoreClick
                    // to moreListener.
                    holder.bind(item.loaded, item.total) { onLoadMoreClick(it) }
                }
            }
            holder is MainCommentHolder -> {
                val item = items[position] as? Parcelable
                if (item is MainComment) {
                    val oid = this@CommentsAdapter.position
                    val type = when (objectType) {
                        "wall_photo", "photo" -> "photo_comment"
                        "topic" -> "topic_comment"
                        "video" -> "video_comment"
                        else -> "comment"
                    }
                    // The holder pushes these into its view inside bind, so they must be assigned
                    // first or the view would lay out with the holder's previous or default sizes.
                    holder.screenHeight = screenHeight
                    holder.layoutWidth = layoutWidth
                    holder.horizontalMargin = horizontalMargin
                    holder.bind(
                        item,
                        oid,
                        type,
                        replyListener,
                        mentionListener,
                        photoListener,
                        commentListener
                    )
                }
            }
            holder is CommentHolder -> {
                val item = items[position] as? Parcelable
                if (item is Comment) {
                    val oid = this@CommentsAdapter.position
                    val type = when (objectType) {
                        "wall_photo", "photo" -> "photo_comment"
                        "topic" -> "topic_comment"
                        "video" -> "video_comment"
                        else -> "comment"
                    }
                    holder.screenHeight = screenHeight
                    // Comment rows share the sub-comment width and margin rather than the
                    // main-comment ones.
                    holder.layoutWidth = subLayoutWidth
                    holder.horizontalMargin = subHorizontalMargin
                    holder.bindComment(
                        item,
                        oid,
                        type,
                        showAuthor,
                        depth,
                        replyListener,
                        mentionListener,
                        photoListener,
                        commentListener
                    )
                }
            }
            holder is PostAdapter.SubCommentHolder -> {
                val item = items[position] as? Parcelable
                if (item is SubComment) {
                    val oid = this@CommentsAdapter.position
                    val type = when (objectType) {
                        "wall_photo", "photo" -> "photo_comment"
                        "topic" -> "topic_comment"
                        "video" -> "video_comment"
                        else -> "comment"
                    }
                    holder.bind(item, oid, type, showAuthor, depth, subLayoutWidth, subHorizontalMargin, screenHeight, replyListener, mentionListener, photoListener, commentListener)
                }
            }
            holder is PostAdapter.DeletedCommentHolder -> {
                val c = items[position] as? Parcelable
                if (c is DeletedComment) {
                    // The restore callback receives the inner comment, the same one shown by the
                    // row.
                    holder.showDeleted(c.comment, object : PositionedClickListener {
                        override fun onItemClick(view: View, position: Int, data: String) {
                            actionListener?.get()?.onCommentRestore(view, c.comment)
                        }
                    })
                }
            }
            holder is PostAdapter.DeletedSubCommentHolder -> {
                val c = items[position] as? Parcelable
                if (c is DeletedSubComment) {
                    // The row displays the comment nested inside the wrapper, but the restore
                    // callback is handed the wrapper's comment itself, one level up.
                    holder.showDeleted(c.comment.comment, object : PositionedClickListener {
                        override fun onItemClick(view: View, position: Int, data: String) {
                            actionListener?.get()?.onSubCommentRestore(view, c.comment)
                        }
                    })
                }
            }
            holder is PostAdapter.TreeCommentsLoadMoreHolder -> {
                val item = items[position] as? Parcelable
                if (item is TreeCommentsLoadMore) {
                    holder.bind(item, actionListener)
                }
            }
            holder is TreeInputHolder -> {
                val item = items[position] as? Parcelable
                if (item is TreeCommentsInput) {
                    holder.bind(item, owner, object: CommentClickListener {
                        override fun onCommentClick(view: View, comment: Comment?) {
                            // A tree input whose comment is null produces no callback.
                            comment?.let { actionListener?.get()?.onInputClick(view, it) }
                        }
                    })
                }
            }
            // LoadingHolder and LoadMoreHolder are not created in this class; they only arrive
            // from the superclass's onCreateViewHolder.
            holder is LoadingHolder -> {
                holder.progressBar?.isIndeterminate = true
            }
            holder is LoadMoreHolder -> {
                // The loaded count is the whole item list size, and the total is the parent's
                // thread_count, or 0 when there is no parent or no count. For example, 12 items
                // against thread_count 40 binds 12 and 40.
                holder.bindLoadMore(items.size, parentComment?.thread_count?:0) { onThreadClick(it) }
            }
        }
    }

    /**
     * The numbers here match those from getItemViewType. Types 32 and 36 are built in code at full
     * width with wrap-content height; the others are inflated without attaching to the parent, and
     * any other number goes to the superclass.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            31 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_tree_comments_load_more, parent, false)
                PostAdapter.TreeCommentsLoadMoreHolder(v)
            }
            32 -> {
                val v = SubCommentView(parent.context).apply {
                    layoutParams = LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                    )
                }
                PostAdapter.SubCommentHolder(v, glide)
            }
            33 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.deleted_comment_item, parent, false)
                PostAdapter.DeletedCommentHolder(v)
            }
            34 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.deleted_comment_item, parent, false)
                PostAdapter.DeletedSubCommentHolder(v)
            }
            35 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_tree_comments_input, parent, false)
                TreeInputHolder(v, glide)
            }
            36 -> {
                val v = CommentSeparatorView(parent.context).apply {
                    layoutParams = LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                    )
                }
                MainCommentHolder(v, glide)
            }
            37 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.comment_load_more, parent, false)
                PostAdapter.CommentsLoadMoreHolder(v)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * Both load-more rows end in the same onLoadMore call.
     */
    private fun onLoadMoreClick(view: View) {
        this.moreListener?.get()?.onLoadMore()
    }

    private fun onThreadClick(view: View) {
        this.moreListener?.get()?.onLoadMore()
    }

    /**
     * The adapter overwrites the three size fields on every bind, so their initial values only
     * matter if bind is called from elsewhere.
     */
    class MainCommentHolder(v: CommentSeparatorView, glide: RequestManager): BaseHolder(v) {

        private val view = v
        private val glide = glide
        var layoutWidth: Int = 100
        var horizontalMargin: Int = 32
        var screenHeight: Int = 100

        fun bind(comment: MainComment, position: Int, type: String, replyListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?, mentionListener: WeakReference<VideoListener>?,
                 photoListener: WeakReference<AttachmentListener>?, commentListener: WeakReference<CommentView.CommentActionListener>?) {
            // The view's sizes are set before view.bind so that the bind sees the current values;
            // the item itself is passed as the wrapped comment.
            setItem(comment)
            this.view.tag = this
            this.view.layoutWidth = layoutWidth
            this.view.horizontalMargin = horizontalMargin
            this.view.screenHeight = screenHeight
            this.view.bind(comment.comment, position, type, glide, replyListener, mentionListener, photoListener, commentListener)
        }
    }

    class TreeInputHolder(v: View, glide: RequestManager): RecyclerView.ViewHolder(v) {

        private val view = v
        private val glide = glide
        /**
         * The inflated layout must contain both ids; because these are non-null properties, a
         * missing view makes construction throw.
         */
        private val photoView: ImageView = view.findViewById(R.id.photo)
        private val textView: TextView = view.findViewById(R.id.text)

        private fun onPhotoClick(listener: CommentClickListener?, input: TreeCommentsInput, view: View) {
            listener?.onCommentClick(view, input.comment)
        }

        /**
         * The avatar comes from the owner when it is a User or Group and is null otherwise. The
         * label is always the comment string, whatever the input holds.
         */
        fun bind(input: TreeCommentsInput, owner: VKApiOwner?, listener: CommentClickListener?) {
            val photo = when {
                owner is User -> owner.smallPhoto
                owner is Group -> owner.smallPhoto
                else -> null
            }
            GlideHelper.loadAvatar(view.context, glide, photo, photoView)
            textView.text = view.context.getString(R.string.comment)

            // The click listener is set again on every bind, so a recycled holder reports the
            // newly bound input rather than an earlier one.
            view.setOnClickListener { onPhotoClick(listener, input, it) }
        }
    }

    /**
     * The tree input row reports clicks through this; the comment argument may be null, and the
     * adapter drops those calls.
     */
    interface CommentClickListener {
        fun onCommentClick(view: View, comment: Comment?)
    }

}
