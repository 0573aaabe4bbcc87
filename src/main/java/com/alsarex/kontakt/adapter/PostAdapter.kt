/*
 * Binds the rows of one post's detail screen: the post itself, an optional product card, comments
 * and sub-comments, deleted-comment stubs with a restore link, and several load-more and input
 * rows, all held in the inherited items list. getItemViewType maps each item's class to a numeric
 * type, and onCreateViewHolder builds holders for the types this class handles while the post,
 * plain comment, loading and load-more holders come from FeedPostAdapter. onBindViewHolder passes
 * the shared post, the size fields and the weak listener references into each holder. Every user
 * action is reported through a WeakReference, so an unset or collected listener drops the event
 * without error.
 */
package com.alsarex.kontakt.adapter

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.CommentsLoadMore
import com.alsarex.kontakt.model.DeletedComment
import com.alsarex.kontakt.model.DeletedSubComment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.ProgressItem
import com.alsarex.kontakt.model.SubComment
import com.alsarex.kontakt.model.TreeCommentsInput
import com.alsarex.kontakt.model.TreeCommentsLoadMore
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.CommentView
import com.alsarex.kontakt.ui.view.PostFooterView
import com.alsarex.kontakt.ui.view.PostView
import com.alsarex.kontakt.ui.view.SubCommentView
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKApiOwner
import app.kontakt.extensions.NavigationUtils
import java.lang.ref.WeakReference
import kotlin.math.min
import ui.callback.AttachmentListener
import ui.callback.PositionedClickListener
import ui.callback.VideoListener
import app.ui.ClickableColorSpan
import app.util.AppUtils
import app.util.GlideHelper
import app.util.LinkTouchMovementMethod
import viewholder.BaseCommentHolder

/**
 * Rows are Parcelable items in the inherited items list. The post is kept separately in the post
 * field and is what the post, product, comment and load-more rows read when they bind.
 */
class PostAdapter(post: Post, glide: RequestManager) : FeedPostAdapter<Parcelable>(glide) {

    /**
     * Each listener is held weakly and read with get() only at the moment of a callback, so
     * setting one to null or losing its target makes the matching clicks do nothing.
     */
    var loadMoreListener: WeakReference<LoadMoreListener>? = null
    var likeListener: WeakReference<PhotosAdapter.OnPhotoClickListener>? = null
    var commentListener: WeakReference<CommentView.CommentActionListener>? = null
    var linkListener: WeakReference<VideoListener>? = null
    var mediaListener: WeakReference<AttachmentListener>? = null
    var commentActionListener: WeakReference<CommentEventListener>? = null
    var post: Post = post
    /**
     * The layout sizes in these fields are copied into holder properties during onBindViewHolder,
     * so a change only shows on rows bound after it.
     */
    var maxTextWidth: Int = 100
    var avatarSize: Int = 100
    var thumbSize: Int = 32
    var imageHeight: Int = 100
    var indentSize: Int = 32
    var subIndentSize: Int = 32
    var subCommentLimit: Int = 100
    /**
     * expanded and sortMode are forwarded unchanged to the post, comment and sub-comment binds as
     * their isAdmin/position and expanded/sortMode arguments.
     */
    var expanded = false
    var sortMode = 0

    /**
     * Only the tree comment input row reads this, to pick the avatar shown next to the input; a
     * null owner or one that is neither a User nor a Group gives a null photo URL.
     */
    var owner: VKApiOwner? = null

    /**
     * A marker row with no fields, given view type 1503 and shown with the product access error
     * layout.
     */
    class AccessErrorItem : Parcelable {
        override fun describeContents(): Int {
            return 0
        }
        /**
         * A single constant int is written so the parcel is not empty, and createFromParcel reads
         * that same int back to keep the parcel position in step.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }
        class AccessErrorItemCreator : Parcelable.Creator<AccessErrorItem> {
            override fun createFromParcel(source: Parcel): AccessErrorItem {
                // The value is discarded; every instance is the same, so a new one is returned.
                source.readInt()
                return AccessErrorItem()
            }

            override fun newArray(size: Int): Array<AccessErrorItem?> {
                return arrayOfNulls(size)
            }
        }
        companion object {
            @JvmField val CREATOR: Parcelable.Creator<AccessErrorItem> = AccessErrorItemCreator()
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A position at or past items.size is left to FeedPostAdapter to classify, so types for
     * trailing rows stay with the superclass.
     */
    override fun getItemViewType(position: Int): Int {
        if (position >= items.size) {
            return super.getItemViewType(position)
        }
        // Types 1, 2 and 3 are not created by onCreateViewHolder here and fall through to the
        // superclass, as does 1 for Post, Video and Photo alike. Any other class, such as Comment,
        // maps to 2.
        return when (items[position]) {
            is Post, is Video, is Photo -> 1
            is Product -> 1502
            is AccessErrorItem -> 1503
            is TreeCommentsLoadMore -> 31
            is SubComment -> 32
            is DeletedComment -> 33
            is DeletedSubComment -> 34
            is TreeCommentsInput -> 35
            is CommentsLoadMore -> 37
            is ProgressItem -> 3
            else -> 2
        }
    }

    /**
     * The holder's class, not the item, chooses the branch, so the view type from getItemViewType
     * must lead to the matching holder. Where a branch rechecks the item's class, a mismatched
     * item leaves the row showing whatever it was bound to before.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PostHolder -> {
                // Adapter size fields are copied onto the holder before bindPost so the bind reads
                // the current values, not those left from an earlier binding.
                holder.screenHeight = maxTextWidth
                holder.layoutWidth = avatarSize
                holder.horizontalMargin = thumbSize
                holder.commentsLayoutWidth = imageHeight
                holder.commentsHorizontalMargin = indentSize
                holder.bindPost(post, showFull = true, animation = false, isAdmin = expanded, position = sortMode, photoClickListener = likeListener, videoListener = linkListener, attachmentListener = mediaListener)
            }
            is ProductHolder -> {
                holder.bind(post, this)
            }
            is CommentHolder -> {
                // This owner is the post's owner id and shadows the adapter's owner property
                // inside this branch.
                val owner = post.owner_id
                // Comment type matching the post's type
                val typeString = when (post.type_string) {
                    "wall_photo" -> "photo_comment"
                    "photo" -> "photo_comment"
                    "video" -> "video_comment"
                    "topic" -> "topic_comment"
                    "market" -> "market_comment"
                    else -> "comment"
                }
                // Properties are set before bindComment for the same reason as in the post branch;
                // here the layout width comes from imageHeight and the margin from indentSize.
                holder.screenHeight = maxTextWidth
                holder.layoutWidth = imageHeight
                holder.horizontalMargin = indentSize
                holder.bindComment(items[position] as Comment, owner, typeString, expanded, sortMode, likeListener, linkListener, mediaListener, commentListener)
            }
            is SubCommentHolder -> {
                val owner = post.owner_id
                // Same mapping as for top-level comments; for example a post whose type_string is
                // "video" gives "video_comment", and an unknown or missing type gives "comment".
                val typeString = when (post.type_string) {
                    "wall_photo" -> "photo_comment"
                    "photo" -> "photo_comment"
                    "video" -> "video_comment"
                    "topic" -> "topic_comment"
                    "market" -> "market_comment"
                    else -> "comment"
                }
                // maxTextWidth is passed in the parameter named screenHeight, and the sub-comment
                // limit and indent travel only through this call rather than holder properties.
                holder.bind(items[position] as SubComment, owner, typeString, expanded, sortMode, subCommentLimit, subIndentSize, maxTextWidth, likeListener, linkListener, mediaListener, commentListener)
            }
            is DeletedCommentHolder -> {
                val c = items[position]
                // The restore callback closes over this item, so the listener receives the comment
                // that was deleted even after the row moves.
                if (c is DeletedComment) {
                    holder.showDeleted(c.comment, object : PositionedClickListener {
                        override fun onItemClick(view: View, position: Int, type: String) {
                            commentActionListener?.get()?.onCommentRestore(view, c.comment)
                        }
                    })
                }
            }
            is DeletedSubCommentHolder -> {
                val c = items[position]
                if (c is DeletedSubComment) {
                    // The row shows the sub-comment's inner Comment, but the restore callback
                    // hands back the whole SubComment so the listener can tell which thread it
                    // belongs to.
                    holder.showDeleted(c.comment.comment, object : PositionedClickListener {
                        override fun onItemClick(view: View, position: Int, type: String) {
                            commentActionListener?.get()?.onSubCommentRestore(view, c.comment)
                        }
                    })
                }
            }
            is TreeCommentsLoadMoreHolder -> {
                val loadMore = items[position]
                if (loadMore is TreeCommentsLoadMore) {
                    // The weak reference itself is passed, so the holder resolves the listener
                    // only when the row is clicked.
                    holder.bind(loadMore, commentActionListener)
                }
            }
            is TreeCommentsInputHolder -> {
                val input = items[position]
                if (input is TreeCommentsInput) {
                    // This is the adapter's owner property, not post.owner_id. The anonymous
                    // listener forwards only non-null comments, so a TreeCommentsInput with no
                    // comment produces no onInputClick.
                    holder.bind(input, owner, object : CommentInputListener {
                        override fun onCommentClick(view: View, comment: Comment?) {
                            comment?.let { commentActionListener?.get()?.onInputClick(view, it) }
                        }
                    })
                }
            }
            is LoadingHolder -> {
                holder.progressBar?.isIndeterminate = true
            }
            is LoadMoreHolder -> {
                // The current row count and the post's comment total are handed to the load-more
                // row, so the counts update on each rebind.
                holder.bindLoadMore(items.size, post.comments_count, ::onCommentsClick)
            }
            is CommentsLoadMoreHolder -> {
                val loadMore = items[position]
                if (loadMore is CommentsLoadMore) {
                    // loaded equal to -1 selects the generic tree load-more text inside the holder
                    // instead of the counted message.
                    holder.bind(loadMore.loaded, loadMore.total, ::onLoadMoreClick)
                }
            }
        }
    }

    /**
     * Only the types produced by getItemViewType for product, access error and comment-tree rows
     * are built here; every other type comes from FeedPostAdapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = when (viewType) {
            1502 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false)
                ProductHolder(view, glide)
            }
            1503 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_product_access_error, parent, false)
                AccessErrorHolder(view)
            }
            31 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tree_comments_load_more, parent, false)
                TreeCommentsLoadMoreHolder(view)
            }
            32 -> {
                // The sub-comment view is created in code, so it is given full-width, wrap-content
                // layout params by hand, which an inflated layout would otherwise supply.
                val view = SubCommentView(parent.context)
                view.layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
                SubCommentHolder(view, glide)
            }
            33 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.deleted_comment_item, parent, false)
                DeletedCommentHolder(view)
            }
            34 -> {
                // Deleted comments and deleted sub-comments share one layout and differ only in
                // which holder binds it.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.deleted_comment_item, parent, false)
                DeletedSubCommentHolder(view)
            }
            35 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tree_comments_input, parent, false)
                TreeCommentsInputHolder(view, glide)
            }
            37 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.comment_load_more, parent, false)
                CommentsLoadMoreHolder(view)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
        return holder
    }

    /**
     * Both load-more handlers ignore the clicked view and make the same onLoadMore call; nothing
     * tells the listener which row was tapped.
     */
    private fun onLoadMoreClick(view: View) {
        loadMoreListener?.get()?.onLoadMore()
    }

    private fun onCommentsClick(view: View) {
        loadMoreListener?.get()?.onLoadMore()
    }

    /**
     * Wraps a SubCommentView so the view can be bound directly with all the sizes and listeners it
     * needs.
     */
    class SubCommentHolder(v: SubCommentView, private val glide: RequestManager) : BaseCommentHolder(v) {

        private val commentView: SubCommentView = v

        fun bind(comment: SubComment,
                 owner_id: Int,
                 type_string: String,
                 expanded: Boolean,
                 sortMode: Int,
                 subCommentLimit: Int,
                 subIndentSize: Int,
                 screenHeight: Int,
                 photoListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
                 videoListener: WeakReference<VideoListener>?,
                 attachmentListener: WeakReference<AttachmentListener>?,
                 reference: WeakReference<CommentView.CommentActionListener>?) {
            // Base holder state is set first, then the holder is stored as the view's tag before
            // the view binds, so code working from the view can reach its holder.
            bindSubComment(comment)
            commentView.tag = this
            commentView.bind(comment.comment, owner_id, type_string, expanded, sortMode, glide, subCommentLimit, subIndentSize, screenHeight, photoListener, videoListener, attachmentListener, reference)
        }
    }

    /**
     * Implemented by the screen to handle restoring deleted comments and sub-comments, expanding a
     * comment tree and tapping the reply input.
     */
    interface CommentEventListener {
        fun onCommentRestore(view: View, comment: Comment)
        fun onSubCommentRestore(view: View, comment: SubComment)
        fun onTreeLoadMore(view: View, comment: Comment)
        fun onInputClick(view: View, comment: Comment)
    }

    /**
     * Receives the comment from a tree input row, which may be null.
     */
    interface CommentInputListener {
        fun onCommentClick(view: View, comment: Comment?)
    }

    /**
     * Called from both the per-tree counter row and the general load-more row.
     */
    interface LoadMoreListener {
        fun onLoadMore()
    }

    /**
     * Shows a deleted top-level comment as a message followed by a tappable restore phrase.
     */
    class DeletedCommentHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val textView = itemView.findViewById<TextView>(R.id.text)!!

        fun showDeleted(comment: Comment, listener: PositionedClickListener) {
            textView.isClickable = true
            textView.isFocusable = true
            // A period and a space are appended, so the restore span starts exactly where this
            // part ends.
            val messageDeleted = itemView.context.getString(R.string.comment_successfully_deleted) + ". "
            val restoreLength = messageDeleted.length
            val restoreText = itemView.context.getString(R.string.message_restore)
            val fullText = messageDeleted + restoreText
            val restoreEnd = fullText.length
            // Indices 0, 1 and 2 in the styled attributes below follow the order of this array:
            // link colour, pressed colour, pressed background.
            val attrs = intArrayOf(R.attr.highlightLinkColor, R.attr.highlightLinkPressedColor, R.attr.highlightLinkPressedBackgroundColor)
            val ta = itemView.context.theme.obtainStyledAttributes(attrs)
            // When coloured links are on, the selected colour serves as both normal and pressed
            // colour and the background is that colour at half its alpha; otherwise the theme
            // values are used, falling back to the blue resources.
            val color = if (NavigationUtils.isColoredLinksEnabled(itemView.context)) NavigationUtils.getSelectedColor(itemView.context) else ta.getColor(0, ContextCompat.getColor(itemView.context, R.color.blue_500))
            val colorPressed = if (NavigationUtils.isColoredLinksEnabled(itemView.context)) color else ta.getColor(1, ContextCompat.getColor(itemView.context, R.color.blue_500))
            val colorBackground = if (NavigationUtils.isColoredLinksEnabled(itemView.context)) AppUtils.scaleColorAlpha(color, 0.5f) else  ta.getColor(2, ContextCompat.getColor(itemView.context, R.color.blue_50))
            // The TypedArray is released only after all three colours are read from it.
            ta.recycle()
            val spannableString = SpannableString(fullText)
            val clickableSpan = ClickableColorSpan(comment.id, "Comment", listener, color, colorPressed, colorBackground)
            // Only the restore phrase is clickable; for example, a 20-character first part and an
            // 8-character restore text give a span from 20 to 28, ending at the text's length.
            spannableString.setSpan(clickableSpan, restoreLength, restoreEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.text = spannableString
            textView.movementMethod = LinkTouchMovementMethod()
            // The transparent highlight removes the default selection tint when the span is
            // pressed.
            textView.setHighlightColor(Color.TRANSPARENT)
        }
    }

    class DeletedSubCommentHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val textView = itemView.findViewById<TextView>(R.id.text)!!

        /**
         * Same layout and span building as DeletedCommentHolder; the caller supplies the
         * sub-comment's inner Comment, and its id goes into the span.
         */
        fun showDeleted(comment: Comment, listener: PositionedClickListener) {
            textView.isClickable = true
            textView.isFocusable = true
            val messageDeleted = itemView.context.getString(R.string.comment_successfully_deleted) + ". "
            val restoreLength = messageDeleted.length
            val restoreText = itemView.context.getString(R.string.message_restore)
            val fullText = messageDeleted + restoreText
            val restoreEnd = fullText.length
            val attrs = intArrayOf(R.attr.highlightLinkColor, R.attr.highlightLinkPressedColor, R.attr.highlightLinkPressedBackgroundColor)
            val ta = itemView.context.theme.obtainStyledAttributes(attrs)
            val color = if (NavigationUtils.isColoredLinksEnabled(itemView.context)) NavigationUtils.getSelectedColor(itemView.context) else ta.getColor(0, ContextCompat.getColor(itemView.context, R.color.blue_500))
            val colorPressed = if (NavigationUtils.isColoredLinksEnabled(itemView.context)) color else ta.getColor(1, ContextCompat.getColor(itemView.context, R.color.blue_500))
            val colorBackground = if (NavigationUtils.isColoredLinksEnabled(itemView.context)) AppUtils.scaleColorAlpha(color, 0.5f) else  ta.getColor(2, ContextCompat.getColor(itemView.context, R.color.blue_50))
            ta.recycle()
            val spannableString = SpannableString(fullText)
            val clickableSpan = ClickableColorSpan(comment.id, "Comment", listener, color, colorPressed, colorBackground)
            spannableString.setSpan(clickableSpan, restoreLength, restoreEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.text = spannableString
            textView.movementMethod = LinkTouchMovementMethod()
            textView.setHighlightColor(Color.TRANSPARENT)
        }
    }

    /**
     * Text and click handling for the row that loads more comments of the post.
     */
    class CommentsLoadMoreHolder(v: View): RecyclerView.ViewHolder(v) {

        private val loadMoreText = itemView.findViewById<TextView>(R.id.loadMoreText)!!

        fun bind(loadMore: Int, count: Int, listener: View.OnClickListener) {
            loadMoreText.setTextColor(NavigationUtils.getSelectedColor(loadMoreText.context))
            // For example, loaded 20 of total 50 fills the format with 30 and 50, plus the plural
            // form of the comments word chosen for 50.
            loadMoreText.text = if (loadMore == -1) loadMoreText.resources.getString(R.string.comment_tree_load_more) else String.format(loadMoreText.resources.getString(R.string.comments_show), count - loadMore, count, NavigationUtils.pluralize(count, loadMoreText.context.resources.getStringArray(R.array.number_comments)))
            loadMoreText.setOnClickListener(listener)
        }
    }

    class TreeCommentsLoadMoreHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val textView = itemView.findViewById<TextView>(R.id.text)!!

        /**
         * The whole row is clickable, not just the text, and the click reports the comment stored
         * in the load-more item.
         */
        fun bind(loadMoreInfo: TreeCommentsLoadMore, reference: WeakReference<CommentEventListener>?) {
            textView.setTextColor(NavigationUtils.getSelectedColor(textView.context))
            itemView.setOnClickListener { onClick(reference, this, loadMoreInfo, it) }
        }

        companion object {

            private fun onClick(reference: WeakReference<CommentEventListener>?, holder: TreeCommentsLoadMoreHolder, loadMoreInfo: TreeCommentsLoadMore, view: View) {
                // The holder's itemView is reported rather than the clicked view passed in.
                reference?.get()?.onTreeLoadMore(holder.itemView, loadMoreInfo.comment)
            }
        }
    }

    class TreeCommentsInputHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {

        private val avatar = itemView.findViewById<ImageView>(R.id.photo)!!
        private val text = itemView.findViewById<TextView>(R.id.text)!!

        /**
         * Shows the current owner's avatar and a fixed prompt; tapping the row passes the input's
         * comment to the listener.
         */
        fun bind(info: TreeCommentsInput, owner: VKApiOwner?, listener: CommentInputListener?) {
            // Only User and Group owners have a small photo here; any other owner type, or no
            // owner, gives a null URL to GlideHelper.
            val photoUrl: String? = when(owner) {
                is User -> owner.smallPhoto
                is Group -> owner.smallPhoto
                else -> null
            }
            GlideHelper.loadAvatar(itemView.context, glide, photoUrl, avatar)
            text.text = itemView.context.getString(R.string.comment)
            itemView.setOnClickListener { onClick(listener, info, it) }
        }

        companion object {

            /**
             * The listener is held strongly by the click lambda until the row is rebound.
             */
            private fun onClick(listener: CommentInputListener?, info: TreeCommentsInput, view: View) {
                listener?.onCommentClick(view, info.comment)
            }
        }
    }

    class AccessErrorHolder(v: View) : RecyclerView.ViewHolder(v)

    class ProductHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {

        private val photoPager = itemView.findViewById<ViewPager2>(R.id.photoViewPager)!!
        private val titleTextView = itemView.findViewById<TextView>(R.id.titleTextView)!!
        private val priceTextView = itemView.findViewById<TextView>(R.id.priceTextView)!!
        private val descriptionTextView = itemView.findViewById<TextView>(R.id.descriptionTextView)!!
        private val dateTextView = itemView.findViewById<TextView>(R.id.dateTextView)!!
        private val writeSellerButton = itemView.findViewById<Button>(R.id.writeSellerButton)!!
        private val footer = itemView.findViewById<PostFooterView>(R.id.footer)!!

        /**
         * Requires post.product to be non-null; the product's photos go in a pager, and the footer
         * reports actions to the listener passed in, which the adapter sets to itself.
         */
        fun bind(post: Post, productPostListener: PostView.PostListener) {
            // A fresh PhotoAdapter is made on every bind, so photos from a previously bound
            // product are not reused.
            val product = post.product!!
            val adapter = PhotoAdapter(glide)
            photoPager.adapter = adapter
            // Pager height fits the tallest photo at full width, capped at 400dp
            val defaultHeight = AppUtils.floatDpiToPx(400f, itemView.context)
            // Each photo's height at full screen width is width divided by proportionWH, and the
            // tallest wins. For example, at a 1080 px width, ratios 1.5 and 0.8 give 720 and 1350,
            // so 1350 is chosen.
            val photoHeight = if (product.photos.isNotEmpty()) {
                product.photos.map { photo -> (itemView.resources.displayMetrics.widthPixels / photo.proportionWH).toInt() }.maxOrNull()!!
            } else {
                defaultHeight
            }
            // The cap is 400 dp; with a density of 3 that is 1200 px, so the 1350 from the example
            // becomes 1200, while a product with no photos gets exactly the cap.
            val maxHeight = min(photoHeight, defaultHeight)
            val layoutParams = photoPager.layoutParams
            layoutParams.height = maxHeight
            photoPager.layoutParams = layoutParams
            // With no photos, the single item is the product's thumb_photo, which PhotoAdapter
            // loads as a URL string.
            adapter.items = if (product.photos.isNotEmpty()) ArrayList(product.photos.toList()) else arrayListOf(product.thumb_photo)
            titleTextView.text = product.title
            priceTextView.text = product.price.text
            descriptionTextView.text = product.description
            dateTextView.text = AppUtils.formatRelativeDay(itemView.context, product.date)
            // Writing to the seller opens the share-to-chat flow with the product and a preset
            // first message from resources.
            writeSellerButton.setOnClickListener { onWriteSellerClick(this, product, it) }
            // The footer receives the listener wrapped in a new WeakReference on each bind, then
            // binds the post's counters.
            footer.setOnPostFooterClickListener(WeakReference(productPostListener))
            footer.bindPost(post)
        }

        companion object {

            private fun onWriteSellerClick(holder: ProductHolder, product: Product, view: View) {
                NavigationUtils.shareProductToChat(holder.itemView.context, holder.itemView.context.getString(R.string.product_init_message), product)
            }
        }

        /**
         * Each item must be either a Photo or a String URL; any other type fails the non-null
         * assertion during binding.
         */
        private class PhotoAdapter(private val glide: RequestManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            var items = ArrayList<Any>()

            override fun getItemCount(): Int {
                return items.size
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_image, parent, false)
                return PhotoHolder(view)
            }

            /**
             * A Photo loads its largest size from getMaxPhoto, and a String is loaded as a URL.
             * dontTransform keeps Glide from cropping or scaling the image, and the placeholder
             * colour is shown until the cross-fade.
             */
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = items[position]
                val photo = item as? Photo
                val urlString = item as? String
                val view = (holder as PhotoHolder).photo
                val url = if (photo != null) photo.getMaxPhoto() else urlString!!
                glide.load(url).dontTransform().placeholder(GlideHelper.getPlaceholderColor(view.context)).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(view)
            }

            private class PhotoHolder(v: View) : RecyclerView.ViewHolder(v) {

                val photo: ImageView = itemView.findViewById<ImageView>(R.id.imageView)!!
            }
        }
    }
}
