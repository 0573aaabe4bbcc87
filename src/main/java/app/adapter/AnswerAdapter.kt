/*
 * Shows a list of Answer feedback entries on top of FeedPostAdapter. Each row gets the actor's
 * avatar with a badge chosen by type, and a thumbnail of the photo, video or post involved. It
 * also gets a title with clickable mention spans and colored highlight spans, a row of up to four
 * extra actor avatars, and an elapsed date. Every tap goes to one OnAnswerClickListener owned by
 * the adapter, which holders reach only through a WeakReference. onAnswerClick picks a screen from
 * answer.type, reading its target from feedBackArray, parent or additionalObject. For
 * "like_comment" it first fetches the comment through WallApi, and CommentFetchCallback opens the
 * right screen.
 */
package app.adapter

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.isColoredLinksEnabled
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.openTreeComments
import app.kontakt.extensions.openGroupActivity
import app.kontakt.extensions.openPostActivity
import app.kontakt.extensions.openTopic
import app.kontakt.extensions.openUserProfile
import app.kontakt.extensions.pickPhotoSize
import app.kontakt.extensions.startActivityWithParcelables
import app.kontakt.extensions.startPostActivity
import app.ui.AvatarView
import app.ui.ClickableColorSpan
import app.util.AppUtils
import app.util.GlideHelper
import app.util.LinkTouchMovementMethod
import app.vk.api.WallApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.PostActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.adapter.FeedPostAdapter
import com.alsarex.kontakt.model.Answer
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Topic
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import java.lang.ref.WeakReference
import kotlin.math.min
import ui.callback.PositionedClickListener

/**
 * Answer adapter
 */

class AnswerAdapter(glide: RequestManager) : FeedPostAdapter<Any?>(glide) {
    /**
     * One listener instance serves every row. Holders receive only a WeakReference to it, so this
     * field is the strong reference that keeps it alive as long as the adapter lives.
     */
    private val clickListener: OnAnswerClickListener = object : OnAnswerClickListener {
        override fun onUserClick(sender: View, user: User) {
            // The profile opens only when the tapped view has a context to start the activity
            // from; otherwise the tap is ignored.
            if (sender.context != null) {
                sender.context.startActivityWithParcelables(UserActivity::class.java, mapOf(
                        "com.alsarex.kontakt.adapter.user" to user))
            }
        }

        override fun onGroupClick(sender: View, group: Group) {
            if (sender.context != null) {
                sender.context.startActivityWithParcelables(GroupActivity::class.java, mapOf(
                        "com.alsarex.kontakt.adapter.FeedPostAdapter.group" to group))
            }
        }

        override fun onAnswerClick(sender: View, answer: Answer) {
            // Dispatches on the answer.type string, and types not listed here do nothing. The
            // target object sits in one of three slots depending on the type: the first
            // feedBackArray entry, parent or additionalObject. For example, "like_photo" reads its
            // photo from parent, while "reply_comment_photo" reads it from additionalObject.
            when (answer.type) {
                "wall", "wall_publish", "mention" -> {
                    // For wall and mention types the post itself is the first feedback entry. The
                    // safe cast turns any other entry into null, and then no screen opens.
                    val post = answer.feedBackArray.first() as? Post
                    if (post != null) {
                        // startActivityWithArgs belongs to the enclosing adapter, so it is
                        // qualified with this@AnswerAdapter from inside the anonymous listener
                        // object.
                        this@AnswerAdapter.startActivityWithArgs(
                                sender,
                                PostActivity::class.java,
                                mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.post" to post)
                        )
                    }
                }
                "reply_comment_market" -> {
                }
                "like_comment" -> loadComment(sender, answer)
                "mention_comments", "comment_post", "like_post", "copy_post" -> {
                    // In these types the post is the answer's parent. If parent is anything other
                    // than a Post, the tap does nothing.
                    val parent = answer.parent
                    val post = if (parent is Post) parent else null
                    if (post != null) {
                        var comment: Comment? = null
                        // Only "comment_post" carries a comment in feedBackArray. The other types
                        // in this branch open the post with a null comment.
                        if (answer.type == "comment_post") {
                            comment = answer.feedBackArray.first() as Comment?
                            if (comment != null && comment.reply_to_comment != 0) {
                                // A nonzero reply_to_comment marks a reply, so it opens inside its
                                // comment thread, and return skips the post screen. With
                                // reply_to_comment = 0 control falls through to
                                // openPostActivity(post, comment).
                                sender.context.openTreeComments(comment, post, true)
                                return
                            }
                        }
                        sender.context.openPostActivity(post, comment)
                    }
                }
                "reply_comment_photo" -> {
                    // The photo comes from additionalObject here and is passed under a photo key,
                    // so PostActivity receives a photo instead of a post.
                    val photo = answer.additionalObject as? Photo
                    if (photo != null) {
                        this@AnswerAdapter.startActivityWithArgs(
                                sender,
                                PostActivity::class.java,
                                mapOf("com.alsarex.kontakt.adapter.PostActivity.photo" to photo)
                        )
                    }
                }
                "reply_comment_video" -> {
                    // Same as the photo branch, but the video from additionalObject goes under the
                    // video key.
                    val video = answer.additionalObject as? Video
                    if (video != null) {
                        this@AnswerAdapter.startActivityWithArgs(
                                sender,
                                PostActivity::class.java,
                                mapOf("com.alsarex.kontakt.adapter.PostActivity.video" to video)
                        )
                    }
                }
                "like_photo", "copy_photo", "mention_comment_photo" -> {
                    // For these types the photo is the parent, not additionalObject as in
                    // "reply_comment_photo".
                    val parent = answer.parent
                    val photo = if (parent is Photo) parent else null
                    if (photo != null) {
                        this@AnswerAdapter.startActivityWithArgs(
                                sender,
                                PostActivity::class.java,
                                mapOf("com.alsarex.kontakt.adapter.PostActivity.photo" to photo)
                        )
                    }
                }
                "like_video", "copy_video", "mention_comment_video" -> {
                    // The video is read from parent, mirroring the photo branch above.
                    val parent = answer.parent
                    val video = if (parent is Video) parent else null
                    if (video != null) {
                        this@AnswerAdapter.startActivityWithArgs(
                                sender,
                                PostActivity::class.java,
                                mapOf("com.alsarex.kontakt.adapter.PostActivity.video" to video)
                        )
                    }
                }
                "reply_topic" -> {
                    // A topic reply opens the topic held in parent; any other parent type is
                    // ignored.
                    val parent = answer.parent
                    val topic = if (parent is Topic) parent else null
                    if (topic != null) {
                        sender.context.openTopic(topic)
                    }
                }
                "reply_comment" -> {
                    // For "reply_comment" the post comes from additionalObject, whereas
                    // "comment_post" reads it from parent. The comment is still the first feedback
                    // entry.
                    val post = answer.additionalObject as? Post
                    if (post != null) {
                        var comment: Comment? = null
                        if (answer.type == "reply_comment") {
                            comment = answer.feedBackArray.first() as Comment?
                            if (comment != null && comment.reply_to_comment != 0) {
                                sender.context.openTreeComments(comment, post, true)
                                return
                            }
                        }
                        sender.context.openPostActivity(post, comment)
                    }
                }
                "comment_photo" -> {
                    // The commented photo is the parent. firstOrNull means an empty feedback list
                    // still opens the photo, with a null comment.
                    val photo = answer.parent as? Photo
                    if (photo != null) {
                        val comment = answer.feedBackArray.firstOrNull() as? Comment
                        sender.context.startPostActivity(photo, null, comment)
                    }
                }
                "like_comment_photo" -> {
                    val photo = answer.additionalObject as? Photo
                    if (photo != null) {
                        // For liked photo comments the slots are swapped compared with
                        // "comment_photo": the photo is in additionalObject and the liked comment
                        // is the parent.
                        val comment = answer.parent as? Comment
                        sender.context.startPostActivity(photo, null, comment)
                    }
                }
                "comment_video" -> {
                    // Mirrors "comment_photo": the video is the parent and the optional comment is
                    // the first feedback entry.
                    val video = answer.parent as? Video
                    if (video != null) {
                        val comment = answer.feedBackArray.firstOrNull() as? Comment
                        sender.context.startPostActivity(null, video, comment)
                    }
                }
                "like_comment_video" -> {
                    // Mirrors "like_comment_photo": the video is in additionalObject and the
                    // comment is the parent.
                    val video = answer.additionalObject as? Video
                    if (video != null) {
                        val comment = answer.parent as? Comment
                        sender.context.startPostActivity(null, video, comment)
                    }
                }
                "follow" -> {
                    // A profile opens only when there is exactly one actor. With zero or several
                    // feedback entries the row tap does nothing.
                    if (answer.feedBackArray.size != 1) {
                        return
                    }
                    val owner = answer.feedBackArray.first() as? User
                    if (owner != null) {
                        sender.context.openUserProfile(owner)
                    }
                }
                "friend_accepted" -> {
                    if (answer.feedBackArray.size != 1) {
                        return
                    }
                    val owner = answer.feedBackArray.first() as? User
                    if (owner != null) {
                        sender.context.openUserProfile(owner)
                    }
                }
                "like_comment_topic" -> {
                    // Unlike "reply_topic", the topic of a liked topic comment is read from
                    // additionalObject.
                    val topic = answer.additionalObject as? Topic
                    if (topic != null) {
                        sender.context.openTopic(topic)
                    }
                }
            }
        }
    }

    /**
     * Load the liked comment, then open it
     */
    private fun loadComment(sender: View, answer: Answer) {
        // Both casts must succeed, or the method returns silently. The fetch is asynchronous, and
        // CommentFetchCallback keeps the sender view and post to act on the result later.
        val post = answer.additionalObject as? Post ?: return
        val comment = answer.parent as? Comment ?: return
        WallApi.getCommentAsync(
                post.owner_id, comment.commentId,
                CommentFetchCallback(sender, post)
        )
    }

    // 301 is the view type of answer items
    override fun getItemViewType(position: Int) = when {
        // Positions past the end of items are left to FeedPostAdapter's own view types. Every
        // position inside items is typed 301, which is why onBindViewHolder can cast those items
        // to Answer.
        position >= items.size -> super.getItemViewType(position)
        else -> 301
    }

    /**
     * A fresh WeakReference to the shared listener is made on each bind. Holder types other than
     * AnswerViewHolder are bound by the superclass.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = when (holder) {
        is AnswerViewHolder -> holder.bind(
                items[position] as Answer,
                WeakReference<OnAnswerClickListener>(clickListener)
        )
        else -> super.onBindViewHolder(holder, position)
    }

    /**
     * Answer rows reuse the RequestManager passed to the adapter's constructor, so their image
     * loads share its lifecycle.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        301 -> AnswerViewHolder(
                LayoutInflater.from(parent.context).inflate(
                        R.layout.answer_item, parent, false
                ), glide)
        else -> super.onCreateViewHolder(parent, viewType)
    }

    /**
     * View holder for an answer item
     */
    class AnswerViewHolder(
            private val view: View,
            private val glide: RequestManager
    ) : RecyclerView.ViewHolder(view), PositionedClickListener {

        /**
         * Each bind step resets every view it touches, whether visibility, listener or child
         * views. Holders are recycled, and a view left alone would keep the previous answer's
         * state.
         */
        fun bind(answer: Answer, listener: WeakReference<OnAnswerClickListener>?) {
            bindOwnerAvatar(answer, listener)
            bindAttachedPhoto(answer)
            bindTitle(answer)
            bindAddedInfo(answer, listener)

            date.text = AppUtils.formatElapsed(answer.date)
            layout
                    .setOnClickListener { onLayoutClick(listener, answer, it) }
            title
                    .setOnClickListener { onTitleClick(listener, answer, it) }
        }

        /**
         * bindTitle passes this holder as the listener for mention spans. The int received is
         * given straight to openGroupActivity or openUserProfile depending on the tag, and any
         * other tag is ignored.
         */
        override fun onItemClick(v: View, position: Int, tag: String) {
            when (tag) {
                "group" -> v.context?.openGroupActivity(position)
                "user" -> v.context?.openUserProfile(position)
            }
        }

        private fun bindOwnerAvatar(answer: Answer, listener: WeakReference<OnAnswerClickListener>?) {
            // owner stays null for types not listed below. That clears the avatar click listener
            // and loads a null url.
            var owner: VKApiOwner? = null
            when (answer.type) {
                "reply_comment_photo",
                "reply_comment_video",
                "comment_photo",
                "comment_video",
                "reply_topic",
                "mention_comment_photo",
                "mention_comment_video",
                "mention_comments",
                "comment_post",
                "reply_comment" -> if (answer.feedBackArray.size > 0) {
                    // For comment types the actor is the comment's author, which may be a User or
                    // a Group. Any other author leaves owner null.
                    val comment = answer.feedBackArray.first() as? Comment
                    val from = comment?.from
                    if (from is User) {
                        owner = from
                    } else if (from is Group) {
                        owner = from
                    }
                }
                "follow",
                "like_comment",
                "like_photo",
                "copy_photo",
                "like_video",
                "copy_video",
                "like_post",
                "copy_post",
                "friend_accepted",
                "like_comment_photo",
                "like_comment_topic",
                "like_comment_video" ->
                    if (answer.feedBackArray.size > 0) {
                        // For like, copy, follow and friend types the first feedback entry is
                        // itself the actor. Further actors are shown by bindAddedInfo.
                        when (val first = answer.feedBackArray.first()) {
                            is User -> owner = first
                            is Group -> owner = first
                        }
                    }
                "wall", "wall_publish", "mention" -> if (answer.feedBackArray.size > 0) {
                    // For wall and mention types the actor is the author of the post in the first
                    // feedback entry.
                    val post = answer.feedBackArray.first() as? Post
                    val from = post?.from
                    if (from is User) {
                        owner = from
                    } else if (from is Group) {
                        owner = from
                    }
                }
            }

            val url: String?
            when (owner) {
                is User -> {
                    // owner is smart-cast inside each branch, so the lambda captures a User here
                    // and a Group below. onUserAvatarClick's cast relies on this.
                    photo.setOnClickListener { view -> onUserAvatarClick(listener, owner, view) }
                    url = owner.smallPhoto
                }
                is Group -> {
                    photo.setOnClickListener { view -> onGroupAvatarClick(listener, owner, view) }
                    url = owner.smallPhoto
                }
                else -> {
                    // The listener is removed explicitly so a recycled row cannot open the
                    // previous owner's profile.
                    photo.setOnClickListener(null)
                    url = null
                }
            }

            // With a null url Glide has no image to load, so only the placeholder color is shown
            // in the avatar.
            glide.load(url)
                    .placeholder(GlideHelper.getPlaceholderColor(view.context))
                    .circleCrop()
                    .into(photo)

            // The badge reflects the action, such as follow, like, repost or accepted friend.
            // Every other type hides it, which clears any badge left over from a recycled row.
            when (answer.type) {
                "follow" -> {
                    badge.visibility = View.VISIBLE
                    badge.setImageResource(R.drawable.badge_plus_blue)
                }
                "like_comment", "like_comment_photo", "like_comment_video", "like_photo", "like_video", "like_post", "like_comment_topic" -> {
                    badge.visibility = View.VISIBLE
                    badge.setImageResource(R.drawable.badge_like)
                }
                "copy_photo", "copy_video", "copy_post" -> {
                    badge.visibility = View.VISIBLE
                    badge.setImageResource(R.drawable.badge_repost)
                }
                "friend_accepted" -> {
                    badge.visibility = View.VISIBLE
                    badge.setImageResource(R.drawable.badge_plus_green)
                }
                else -> badge.visibility = View.GONE
            }
        }

        private fun bindAttachedPhoto(answer: Answer) {
            // The target size in pixels is read from a dimension resource. pickPhotoSize uses it
            // to choose among the sizes in the photo's src list.
            val desired = addedPhoto.context.resources
                    .getDimensionPixelSize(R.dimen.answer_added_photo)

            var url: String? = null
            when (answer.type) {
                "reply_comment_photo", "like_comment_photo" -> {
                    val photo = answer.additionalObject as? Photo
                    url = pickPhotoSize(desired, photo?.src)?.src
                }
                "reply_comment_video", "like_comment_video" -> {
                    val video = answer.additionalObject as? Video
                    // Videos use their preview images, preferring photo_130 and falling back to
                    // photo_320 only when photo_130 is null.
                    url = video?.photo_130 ?: video?.photo_320
                }
                "like_comment", "reply_comment" -> {
                    // For comment likes and replies on a post, the thumbnail is the post's first
                    // attached photo, taken from additionalObject. A post without photos leaves
                    // url null.
                    val post = answer.additionalObject as? Post
                    if (post != null && post.photos.size > 0) {
                        val photo = post.photos.first() as? Photo
                        url = pickPhotoSize(desired, photo?.src)?.src
                    }
                }
                "comment_photo", "like_photo", "copy_photo", "mention_comment_photo" -> {
                    val photo = answer.parent as? Photo
                    url = pickPhotoSize(desired, photo?.src)?.src
                }
                "comment_video", "like_video", "copy_video", "mention_comment_video" -> {
                    val video = answer.parent as? Video
                    url = video?.photo_130 ?: video?.photo_320
                }
                "like_post", "wall", "wall_publish", "mention_comments", "comment_post", "mention", "copy_post" -> {
                    // The post comes from the first feedback entry for wall and mention types, and
                    // from parent otherwise. Only its first photo is used.
                    val post = when (answer.type) {
                        "wall", "wall_publish", "mention" -> answer.feedBackArray.first() as? Post
                        else -> answer.parent as? Post
                    }
                    if ((post?.photos?.size ?: 0) > 0) {
                        val photo = post?.photos?.first() as? Photo
                        url = pickPhotoSize(desired, photo?.src)?.src
                    }
                }
            }

            // A null url hides the thumbnail with GONE, so the title can take its space and stale
            // images from a recycled row do not show.
            if (url != null) {
                addedPhoto.visibility = View.VISIBLE
                // The corner radius matches GlideHelper's placeholder radius. CenterCrop runs
                // before RoundedCorners, so the image is cropped to the view first and the corners
                // of the cropped result are rounded.
                val radius = GlideHelper.getPhotoPlaceholderRadius(
                        title.context).toInt()
                glide.load(url)
                        .transform(CenterCrop(), RoundedCorners(radius))
                        .into(addedPhoto)
            } else {
                addedPhoto.visibility = View.GONE
            }
        }

        private fun bindTitle(answer: Answer) {
            // The text comes from contentMap["text"] and is empty when absent. Mentions are
            // applied first and highlights second, both on the same SpannableString, because apply
            // returns its receiver.
            val str = answer.contentMap["text"] as? String?
            val text = applyHighlights(
                    applyMentions(title.context, title.context.theme, SpannableString(str ?: ""),
                            answer.contentMap,
                            this
                    ), answer.contentMap
            )

            title.text = text
            // LinkTouchMovementMethod lets the clickable mention spans receive touches. The
            // transparent highlight color removes the default tint drawn behind a pressed span.
            title.movementMethod = LinkTouchMovementMethod()
            title.highlightColor = Color.TRANSPARENT
        }

        private fun bindAddedInfo(answer: Answer, listener: WeakReference<OnAnswerClickListener>?) {
            // Previous avatars are removed first. Types outside the list below therefore end with
            // an empty row.
            addedInfo.removeAllViews()
            when (answer.type) {
                "friend_accepted",
                "follow",
                "like_comment",
                "like_comment_photo",
                "like_comment_topic",
                "like_comment_video",
                "like_photo",
                "like_video",
                "like_post",
                "copy_photo",
                "copy_video",
                "copy_post" -> for (i in 0 until min(answer.feedBackArray.size - 1, 4)) { // add avatar views
                    val avatarView = AvatarView(addedInfo.context)
                    when (val owner = answer.feedBackArray[i + 1]) {
                        is User -> avatarView.bindUser(owner, glide, listener)
                        is Group -> avatarView.bindGroup(owner, glide, listener)
                    }
                    addedInfo.addView(avatarView)
                }
            }
        }

        /**
         * Apply spans for highlighted parts of text
         */
        private fun applyHighlights(
                spannableString: SpannableString, map: Map<String, Any>?
        ) = spannableString.apply {
            // Each highlight colors the range from location to location + length, end exclusive.
            // For example, location 5 and length 3 color characters 5 to 7. The ranges must lie
            // within the text.
            val highlights = map?.get("highlights") as? ArrayList<Answer.Highlight>
            highlights?.forEach {
                spannableString.setSpan(
                        ForegroundColorSpan(it.color),
                        it.location,
                        it.location + it.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        /**
         * Apply spans for mentions
         * For more info see [Answer.Mention] class declaration
         */
        private fun applyMentions(
                context: Context, theme: Resources.Theme?,
                spannableString: SpannableString, map: Map<String, Any>?,
                listener: PositionedClickListener
        ) = spannableString.apply {
            val mentions = map?.get("mentions") as? ArrayList<Answer.Mention>
            if (mentions != null) {
                // Three colors are built: link, pressed link and pressed background. With colored
                // links enabled, the user's selected color is used for the first two and that
                // color with alpha scaled by .5f for the background. Otherwise the theme
                // attributes are used, with blue fallbacks.
                val color = (theme ?: context.theme).obtainStyledAttributes(intArrayOf(
                        R.attr.highlightLinkColor,
                        R.attr.highlightLinkPressedColor,
                        R.attr.highlightLinkPressedBackgroundColor
                )).let {
                    val color = if (context.isColoredLinksEnabled()) context.getSelectedColor()
                    else it.getColor(0, ContextCompat.getColor(context, R.color.blue_500))
                    Triple(
                            color,
                            if (context.isColoredLinksEnabled()) color
                            else it.getColor(1,  ContextCompat.getColor(context, R.color.blue_800)),
                            if (context.isColoredLinksEnabled())
                                AppUtils.scaleColorAlpha(color, .5f)
                            else
                                it.getColor(2, ContextCompat.getColor(context, R.color.blue_50))
                    ).apply {
                        // The TypedArray is recycled after its three colors are read. Doing this
                        // inside apply still returns the Triple to color.
                        it.recycle()
                    }
                }
                // Each mention becomes a ClickableColorSpan carrying its id, its type and this
                // holder as listener, over the same end-exclusive range rule as highlights.
                mentions.forEach {
                    spannableString.setSpan(
                            ClickableColorSpan(it.id, it.type, listener,
                                    color.first, color.second, color.third), it.location,
                            it.location + it.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }

        /**
         * Tapping the row reports the whole answer. If the listener behind the WeakReference is
         * gone, the tap is ignored.
         */
        private fun onLayoutClick(reference: WeakReference<OnAnswerClickListener>?, answer: Answer, view: View) {
            reference?.get()?.onAnswerClick(view, answer)
        }

        /**
         * The title reports the same answer as the row, so tapping its text outside a mention
         * behaves like tapping the row.
         */
        private fun onTitleClick(reference: WeakReference<OnAnswerClickListener>?, answer: Answer, view: View) {
            reference?.get()?.onAnswerClick(view, answer)
        }

        /**
         * Forward click events to the click listener
         */
        private fun onUserAvatarClick(reference: WeakReference<OnAnswerClickListener>?, owner: VKApiOwner, view: View) {
            // The cast matches because this handler is only set when bindOwnerAvatar found a User
            // owner.
            reference?.get()?.onUserClick(view, owner as User)
        }

        private fun onGroupAvatarClick(reference: WeakReference<OnAnswerClickListener>?, owner: VKApiOwner, view: View) {
            // The cast matches because this handler is only set for a Group owner.
            reference?.get()?.onGroupClick(view, owner as Group)
        }

        /**
         * These property initializers run when the holder is constructed, before bind can be
         * called, even though they are declared after the methods. Each view is looked up only
         * once per holder.
         */
        private val layout = itemView.findViewById(R.id.layout) as ConstraintLayout
        private val photo = itemView.findViewById(R.id.photo) as ImageView
        private val badge = itemView.findViewById(R.id.badge) as AppCompatImageView
        private val title = itemView.findViewById(R.id.title) as TextView
        private val addedInfo = itemView.findViewById(R.id.added_info) as LinearLayoutCompat
        private val addedPhoto = itemView.findViewById(R.id.added_photo) as ImageView
        private val date = itemView.findViewById(R.id.date) as TextView

    }

    /**
     * The adapter implements this to open screens. Holders call it only through a WeakReference.
     */
    interface OnAnswerClickListener {
        fun onUserClick(sender: View, user: User)

        fun onGroupClick(sender: View, group: Group)

        fun onAnswerClick(sender: View, answer: Answer)
    }

    /**
     * Keeps the tapped view and its post so the asynchronous comment fetch started by loadComment
     * can open a screen when it finishes.
     */
    class CommentFetchCallback(
            private val view: View,
            private val post: Post
    ) : VKApiCallback<VKApiGetCommentsResponse> {
        override fun success(result: VKApiGetCommentsResponse) {
            // The first returned comment is used. Mirroring "comment_post", a top-level comment
            // with reply_to_comment 0 opens the post screen, and a reply opens its comment thread.
            val comment = result.items.first()
            if (comment.reply_to_comment == 0) {
                view.context.openPostActivity(post, comment)
            } else {
                view.context.openTreeComments(comment, post, true)
            }
        }

        override fun fail(error: VKApiExecutionException) {
            // On failure a short toast shows the server's error message, or a fixed fallback text
            // when errorMsg is null.
            if (view.context != null) {
                Toast.makeText(
                        view.context,
                        error.errorMsg ?: "Error, can't get comment info",
                        Toast.LENGTH_SHORT
                ).show()
            }
        }

    }
}
