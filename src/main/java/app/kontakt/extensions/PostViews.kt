/*
 * Extension helpers that build post, poll, product, gift and message-bubble views into
 * LinearLayoutCompat containers, start screens through intents with extras, and read preference
 * flags. A post is laid out top-down by addPostWithReposts. It adds a header, hands the text and
 * attachments to addPostBody, recurses into each repost with the current post as parent, and adds
 * a footer only at the top level. Message bubbles are indented by nesting level in
 * addMessageBubble, which either recurses through addForwardedMessages or collapses deeper levels
 * into a counter. Several flags are cached in UnreadCounters fields using -1 as "not read yet", so
 * each preference is read once per cache reset.
 */
package app.kontakt.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import app.data.DrawableCache
import app.data.UnreadCounters
import app.ui.PollView
import app.ui.PostGeoView
import app.ui.PostProductView
import app.ui.GiftView
import app.ui.ForwardCountView
import app.util.AppUtils
import app.util.DisplayUtils
import app.util.PrefsHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.NewPostActivity
import com.alsarex.kontakt.activity.PreviewGifActivity
import com.alsarex.kontakt.activity.SelectConversationActivity
import com.alsarex.kontakt.activity.SelectGroupActivity
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Gift
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.PlayingAudioMessage
import com.alsarex.kontakt.model.Poll
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.ExpandableTextView
import com.alsarex.kontakt.ui.view.ForwardLinesView
import com.alsarex.kontakt.ui.view.PostFooterView
import com.alsarex.kontakt.ui.view.PostHeaderView
import com.alsarex.kontakt.ui.view.PostView
import com.alsarex.kontakt.vk.api.model.VKApiNewsItem
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKList
import java.io.File
import java.lang.ref.WeakReference
import ui.callback.AttachmentListener
import ui.callback.MessageClickListener
import ui.callback.MessageListener
import ui.callback.VideoListener

/**
 * Reads "chat_vibrate" through the application context with default true, on every call and
 * without the UnreadCounters caching used by the other vibrate flag.
 */
fun Context.isChatVibrateEnabled(): Boolean = PrefsHelper.getScopedBoolean(
    applicationContext, "chat_vibrate", true
)

fun Context.isUnsupportedFeature(): Boolean {
    return false
}

/**
 * Each non-null attachment goes under its own key, so several can travel together. is_admin is
 * always present, and the result comes back to this activity's onActivityResult with requestCode,
 * 201 by default.
 */
fun Activity.startSelectGroupForResult(
    photo: Photo? = null,
    video: Video? = null,
    product: Product? = null,
    post: Post? = null,
    isAdmin: Boolean = true,
    requestCode: Int = 201) {
    val intent = Intent(this, SelectGroupActivity::class.java)
    intent.putExtra("SelectGroupActivity.is_admin", isAdmin)
    if (photo != null) {
        intent.putExtra("SelectGroupActivity.photo", photo)
    }
    if (video != null) {
        intent.putExtra("SelectGroupActivity.video", video)
    }
    if (product != null) {
        intent.putExtra("SelectGroupActivity.product", product)
    }
    if (post != null) {
        intent.putExtra("SelectGroupActivity.post", post)
    }
    this.startActivityForResult(intent, requestCode)
}

fun Fragment.startSelectGroupFromFragment(
    photo: Photo? = null,
    video: Video? = null,
    product: Product? = null,
    post: Post? = null,
    isAdmin: Boolean = true,
    requestCode: Int = 201) {
    // The intent is built with activity as its context.
    val intent = Intent(activity, SelectGroupActivity::class.java)
    // Same extras as the Activity variant. Because startActivityForResult is called on the
    // fragment, the result is delivered to the fragment. The fragment must be attached so that
    // activity is non-null when the intent is built.
    intent.putExtra("SelectGroupActivity.is_admin", isAdmin)
    if (photo != null) {
        intent.putExtra("SelectGroupActivity.photo", photo)
    }
    if (video != null) {
        intent.putExtra("SelectGroupActivity.video", video)
    }
    if (product != null) {
        intent.putExtra("SelectGroupActivity.product", product)
    }
    if (post != null) {
        intent.putExtra("SelectGroupActivity.post", post)
    }
    this.startActivityForResult(intent, requestCode)
}

/**
 * Read on every call from the scoped preferences with this context, default false.
 */
fun Context.isNavigationBarColored(): Boolean = PrefsHelper.getScopedBoolean(
    this, "navigation_bar_colored", false
)

/**
 * Returns whatever DrawableCache.errorDrawable already holds and loads the play-circle outline
 * only when that field is null. Every later call, from any context, gets the same Drawable
 * instance.
 */
fun Context.getPlayCircleDrawable(): Drawable? {
    if (DrawableCache.errorDrawable == null) {
        DrawableCache.errorDrawable = ContextCompat.getDrawable(this, R.drawable.outline_play_circle_outline_24)
    }
    return DrawableCache.errorDrawable
}

/**
 * Resolves a theme attribute, such as selectableItemBackgroundBorderless, through a one-entry
 * TypedArray, so index 0 is the requested attribute. The array is recycled in finally, even if
 * getDrawable throws.
 */
fun Context.resolveDrawableAttr(attr: Int): Drawable? {
    val attrs = obtainStyledAttributes(intArrayOf(attr))
    return try {
        attrs.getDrawable(0)
    } finally {
        attrs.recycle()
    }
}

fun Context.isSuggestionsEnabled(): Boolean {
    // UnreadCounters.needSuggestions caches the "need_suggestions" preference: -1 means not read yet,
    // 1 means true, 0 means false. Once cached, the preference is not read again until the field
    // is set back to -1.
    if (UnreadCounters.needSuggestions == -1) {
        // With nothing stored, the default true is used. The first call caches 1 and returns true,
        // and later calls skip PrefsHelper entirely.
        UnreadCounters.needSuggestions =
                if (PrefsHelper.getScopedBoolean(
                    this, "need_suggestions", true
                )) 1 else 0
    }
    return UnreadCounters.needSuggestions == 1
}


fun Context.isVibrateOnMessageEnabled(): Boolean {
    // Same caching scheme with UnreadCounters.vibrateOnMessageReceived for "vibrate_on_message_received"
    // (default false): -1 not read, 1 true, 0 false.
    if (UnreadCounters.vibrateOnMessageReceived == -1) {
        // Uses the application context. With nothing stored, the default false caches 0, so the
        // method returns false until the field is reset to -1.
        UnreadCounters.vibrateOnMessageReceived =
                if (PrefsHelper.getScopedBoolean(
                    applicationContext,
                    "vibrate_on_message_received",
                    false
                )) 1 else 0
    }
    return UnreadCounters.vibrateOnMessageReceived == 1
}


fun Context.shareToConversation(text: String? = null, uri: Uri? = null, list: ArrayList<Parcelable>? = null) {
    val intent = Intent(this, SelectConversationActivity::class.java)
    // text?.isEmpty() == false holds only for non-null, non-empty text, so both null and "" leave
    // the "text" extra out. All three extras are independent and may be combined.
    if (text?.isEmpty() == false)
        intent.putExtra("text", text)
    if (uri != null)
        intent.putExtra("imageUri", uri)
    if (list != null)
        intent.putParcelableArrayListExtra("imageUris", list)
    this.startActivity(intent)
}

/**
 * Read on every call, default true, not cached.
 */
fun Context.isTranslucentEnabled(): Boolean = PrefsHelper.getScopedBoolean(
    this, "translucent", true
)

fun Context.isStoriesInNewsfeedEnabled(): Boolean {
    // Same caching scheme with UnreadCounters.storiesInNewsfeed for "stories_in_newsfeed" (default
    // true).
    if (UnreadCounters.storiesInNewsfeed == -1) {
        // First call with nothing stored caches 1 and returns true.
        UnreadCounters.storiesInNewsfeed =
                if (PrefsHelper.getScopedBoolean(
                    applicationContext, "stories_in_newsfeed", true
                )) 1 else 0
    }
    return UnreadCounters.storiesInNewsfeed == 1
}

/**
 * Returns the whole string when there is no slash: "a/b/c.jpg" gives "c.jpg" and "file" gives
 * "file".
 */
fun String.substringAfterLastSlash(): String = this.substringAfterLast("/")

/** Last path segment without the query part and without the extension. */
fun String.getFileBaseName(): String {
    // lastIndexOf gives -1 when there is no slash, and +1 makes that 0, so the whole string is
    // kept. For "/y/photo.big.jpg?s=2" this step gives "photo.big.jpg?s=2".
    var name = this.substring(this.lastIndexOf('/') + 1)
    val queryIndex = name.indexOf("?")
    // Requires index > 0, so a name that starts with "?" keeps its query. The example becomes
    // "photo.big.jpg".
    if (queryIndex > 0) {
        name = name.substring(0, queryIndex)
    }
    val dotIndex = name.indexOf(".")
    // Cuts at the first dot, not the last, so "photo.big.jpg" becomes "photo". A name starting
    // with a dot, such as ".hidden", is kept whole.
    if (dotIndex > 0) {
        name = name.substring(0, dotIndex)
    }
    return name
}

/**
 * Text after the last dot of the file name: "a.tar.gz" gives "gz". With no dot, substringAfterLast
 * returns the whole name, so "README" gives "README".
 */
fun File.getFileExtension(): String = this.getFileName().substringAfterLast(".")

/**
 * Works on the path string as given, so relative paths and bare names work too; only "/" is
 * treated as a separator.
 */
fun File.getFileName(): String = this.path.substringAfterLastSlash()

/**
 * Installed as the click listener of selectable post text, so a tap there does nothing instead of
 * opening the post.
 */
fun onNoOpClick(@Suppress("UNUSED_PARAMETER") v: View) {}

/**
 * Forwards the tap only while the text is collapsed. If the weak listener has been cleared, the
 * tap is silently dropped.
 */
private fun onPostTextClick(
    postTextView: ExpandableTextView,
    listener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
    openPost: Post,
    v: View) {
    if (!postTextView.expanded) {
        listener?.get()?.onPostClick(v, openPost)
    }
}

/**
 * Needs at least one of message, comment or post plus a listener reference. It passes the tapped
 * photo's positionInList and the collage size, e.g. index 2 of 5, and item.first is not read.
 */
fun openPhotoFromCollage(
    message: Message?,
    comment: Comment?,
    post: Post?,
    listener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
    item: Pair<*, Post.KLayoutSize>,
    photos: VKList<*>,
    v: View) {
    if ((message != null || comment != null || post != null) && listener != null) {
        listener.get()?.onClick(v, post, message, comment, item.second.positionInList, photos.size)
    }
}

fun LinearLayoutCompat.addPollViews(polls: VKList<Poll>?) {
    // Null or empty lists add nothing.
    if (polls != null && polls.isNotEmpty()) {
        // 2dp converted once to pixels and reused for every poll.
        val topMargin = AppUtils.dpToPx(context, 2f)
        for (poll in polls) {
            val pollView = PollView(context)
            pollView.showPoll(poll)
            // every poll after the first child gets a small top margin
            if (childCount > 0) {
                val params = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.setMargins(0, topMargin, 0, 0)
                pollView.layoutParams = params
            }
            addView(pollView)
        }
    }
}

/**
 * Children are appended in a fixed order: text, media, albums, audio, links, docs, notes, place,
 * polls, signer, product. That order is the vertical order on screen.
 */
fun LinearLayoutCompat.addPostBody(
    allowLongClick: Boolean, post: Post, parent: Post?, isDetailView: Boolean,
    selectableText: Boolean,
    glide: RequestManager, position: Int, layoutWidth: Int, layoutWidthComments: Int,
    expandableTextListener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
    photoOnClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
    videoClickListener: WeakReference<VideoListener>?,
    attachmentListener: WeakReference<AttachmentListener>?) {
    // No text view at all for empty text, so attachments start at the top.
    if (post.text.isNotEmpty()) {
        val postTextView = ExpandableTextView(context)
        postTextView.setPost(post, !isDetailView)
        postTextView.listener = expandableTextListener

        // Selectable mode makes the text selectable and long-clickable, and swaps in the no-op
        // click so taps do not open the post.
        if (selectableText) {
            postTextView.isEnabled = true
            postTextView.setTextIsSelectable(true)
            postTextView.isFocusable = true
            postTextView.isLongClickable = true
            postTextView.setOnClickListener(::onNoOpClick)
        } else {
            // Non-selectable text gets the theme's borderless ripple. A tap opens the parent when
            // one is given, so tapping a repost's text opens the immediately enclosing post.
            ViewCompat.setBackground(postTextView, postTextView.context.resolveDrawableAttr(R.attr.selectableItemBackgroundBorderless))
            val openPost = parent ?: post
            postTextView.setOnClickListener { v ->
                onPostTextClick(postTextView, expandableTextListener, openPost, v)
            }
        }
        addView(postTextView)
    }

    // Long-click on media is only allowed for top-level posts. With allowLongClick true, a repost
    // still passes false.
    addMediaAttachments(post.collage, post.photos, post.videos, post.gifs,
        allowLongClick && parent == null, glide, position, layoutWidth,
        post = post, onPhotoClickListener = photoOnClickListener, onVideoClickListener = videoClickListener)
    addAlbumViews(post.albums, glide, layoutWidth)
    addAudioViews(false, post.audios)
    addLinkViews(this, false, post.links, layoutWidth, layoutWidthComments, glide)
    addDocViews(list = post.docs, glide = glide, reference = attachmentListener)
    addNotes(post.notes)
    addPlaceView(this, false, post.geo_place)
    addPollViews(post.polls)
    addOwnerView(post.signer)
    addProductView(post.product, 2, glide)
}

/**
 * Recursive. Each call adds a header and body, then handles the post's reposts by calling itself
 * with this post as parent, so nesting depth follows the repost chain. All levels share postNum,
 * position, widths and listeners.
 */
fun LinearLayoutCompat.addPostWithReposts(
    allowLongClick: Boolean, post: Post, parent: Post?, isDetailView: Boolean,
    isFeed: Boolean, selectableText: Boolean, allowCommentsAction: Boolean,
    postNum: Int, glide: RequestManager, position: Int,
    layoutWidth: Int, layoutWidthComments: Int,
    postHeaderListener: WeakReference<PostHeaderView.PostHeaderListener>,
    postTextClickListener: WeakReference<ExpandableTextView.ExpandableTextListener>,
    postFooterListener: WeakReference<PostFooterView.ActionListener>,
    postViewListener: WeakReference<PostView.PostListener>?,
    photoOnClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
    videoClickListener: WeakReference<VideoListener>?,
    attachmentListener: WeakReference<AttachmentListener>?) {
    val postHeader = PostHeaderView(context)
    postHeader.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    // The padding_normal dimension truncated to whole pixels and applied on all four sides.
    val postHeaderPadding = resources.getDimension(R.dimen.padding_normal).toInt()
    postHeader.setPadding(postHeaderPadding, postHeaderPadding, postHeaderPadding, postHeaderPadding)
    // parent != null marks the header as belonging to a repost.
    postHeader.bind(post, parent != null, isDetailView, allowCommentsAction, postNum, glide)
    postHeader.setOnPostClickListener(postHeaderListener)
    addView(postHeader)
    addPostBody(
        allowLongClick, post, parent, isDetailView, selectableText,
        glide, position, layoutWidth, layoutWidthComments,
        postTextClickListener, photoOnClickListener, videoClickListener, attachmentListener)

    // Reposts are appended to this same container after the body, so they appear stacked below it
    // rather than inside a separate child layout. A repost of a repost receives its immediate
    // outer post as parent, not the root.
    for (repost in post.reposts) {
        addPostWithReposts(
            allowLongClick, repost, post, isDetailView, isFeed,
            selectableText, allowCommentsAction, postNum,
            glide, position,
            layoutWidth, layoutWidthComments,
            postHeaderListener, postTextClickListener,
            postFooterListener,
            postViewListener,
            photoOnClickListener,
            videoClickListener,
            attachmentListener
        )
    }

    // Footer only at the top level, only when canShowPostDetails holds, and never for topic,
    // market or note types or reply posts. A repost therefore never gets a footer.
    if (parent == null && post.canShowPostDetails() &&
            post.type_string != "topic" &&
            post.type_string != "market" &&
            post.type_string != "note" &&
            post.post_type != "reply") {
        val postFooter = PostFooterView(context)
        postFooter.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        postFooter.visibility = View.VISIBLE

        postFooter.bindPost(post, isDetailView)
        postFooter.setOnPostFooterClickListener(postFooterListener)
        addView(postFooter)
    }
}

fun LinearLayoutCompat.addProductView(product: Product?, type: Int, glide: RequestManager) {
    // A null product adds nothing.
    if (product == null) return

    val productView = PostProductView(context)
    productView.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    productView.bind(product, type, glide)
    addView(productView)
}

fun Context.createGiftView(
    gift: Gift,
    layoutWidth: Int,
    horizontalMargin: Int,
    glide: RequestManager
): GiftView {
    // layoutWidth and horizontalMargin are assigned before bind, so they are already set when bind
    // runs. The view is returned unattached for the caller to add.
    val giftView = GiftView(this)
    giftView.layoutWidth = layoutWidth
    giftView.horizontalMargin = horizontalMargin
    giftView.bind(gift, glide)
    return giftView
}

fun Message.addMessageView(context: Context, layoutWidth: Int, horizontalMargin: Int) {

    // Paddings of 6dp and 2dp converted to pixels and handed to layoutMessageTree with this
    // message as both receiver and root argument. Nothing is added to a container here.
    val paddingVertical = AppUtils.dpIntToPx(context, 6)
    val paddingVerticalMessage = AppUtils.dpIntToPx(context, 2)

    // build root message view
    this.layoutMessageTree(
            context,
            this,
            0,
            paddingVertical,
            paddingVerticalMessage,
            layoutWidth,
            horizontalMargin
    )

}

fun openGifPreview(view: LinearLayoutCompat, v: Doc, referrerView: View) {
    // Starts the preview from the container's context with the doc under "gif".
    val intent = Intent(view.context, PreviewGifActivity::class.java)
    intent.putExtra("gif", v)
    view.context.startActivity(intent)
}

fun Context.startEditPostActivity(post: Post) {
    val intent = Intent(this, NewPostActivity::class.java)
    // A negative owner_id marks a group and is sent as its absolute value: owner_id -123 gives
    // group_id 123. Zero and positive ids go to user_id.
    if (post.owner_id < 0) {
        intent.putExtra("NewPostActivity.group_id", -post.owner_id)
    } else {
        intent.putExtra("NewPostActivity.user_id", post.owner_id)
    }
    // is_edit plus the whole post are always sent.
    intent.putExtra("is_edit", true)
    intent.putExtra("post", post)
    this.startActivity(intent)
}

fun Context.openGroupActivity(groupId: Int) {
    val name = this.getString(R.string.group_name)
    // The Group carries only the id and the group_name string as its name, passed as a parcelable
    // under the adapter key.
    startActivityWithParcelables(
        GroupActivity::class.java,
        mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.group" to Group(
            groupId,
            name
        )))
}

fun Comment.applyCommentPadding(context: Context, layoutWidth: Int, horizontalMargin: Int) {
    // Delegates unchanged to applyContextIndent.
    applyContextIndent(context, layoutWidth, horizontalMargin)
}

fun Context.createNewsPlaceView(
    invertedColors: Boolean,
    vkApiNewsitemPlace: VKApiNewsItem.VKApiNewsitemPlace?
): PostGeoView {
    val postGeoView = PostGeoView(this)
    // With a null place the view is returned without bindGeo being called.
    vkApiNewsitemPlace?.let { postGeoView.bindGeo(invertedColors, vkApiNewsitemPlace) }
    return postGeoView
}

fun LinearLayoutCompat.addMessageBubble(
    autoPlayGifs: Boolean,
    parentMessage: Message,
    message: Message,
    indentIncrement: Int,
    layoutWidth: Int,
    horizontalMargin: Int,
    indent: Int,
    minIndent: Int,
    podcastMessage: PlayingAudioMessage?,
    isOutgoing: Boolean,
    glide: RequestManager,
    clickListener: WeakReference<MessageListener>?,
    photosOnClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
    videosOnClickListener: WeakReference<VideoListener>?,
    attachmentListener: WeakReference<AttachmentListener>?,
    expandableTextListener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
    logClickListener: WeakReference<MessageClickListener>?) {
    val dm = context.resources.displayMetrics

    // Vertical space taken by the edge margins and the status bar, in pixels.
    val otherHeight = context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + context.resources.getDimensionPixelSize(R.dimen.right_edge_margin) + DisplayUtils.getStatusBarHeight(context)
    var screenHeightWithActionBar = otherHeight +
        context.getActionBarSize() +
        DisplayUtils.getActionBarHeight(context)

    // Remaining height handed to the bubble. Example: heightPixels 2000 minus (16 + 16 + 60 + 140
    // + 140) from the margins, status bar and both action-bar helpers gives 1628.
    screenHeightWithActionBar = dm.heightPixels - screenHeightWithActionBar

    val messageView = ForwardLinesView(context)
    messageView.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    messageView.screenHeight = screenHeightWithActionBar
    // Indent grows with the level and includes minIndent twice. With indentIncrement 2, indent 10
    // and minIndent 4, totalIndent is 28, so the width shrinks by 28 and the margin grows by 28.
    val totalIndent = indentIncrement * indent + minIndent + minIndent
    messageView.layoutWidth = layoutWidth - totalIndent
    messageView.horizontalMargin = horizontalMargin + totalIndent
    messageView.bind(
        autoPlayGifs,
        parentMessage,
        message,
        indentIncrement,
        isOutgoing,
        glide,
        podcastMessage,
        clickListener,
        photosOnClickListener,
        videosOnClickListener,
        attachmentListener,
        expandableTextListener,
        logClickListener
    )
    addView(messageView)

    // indentIncrement acts as the current level, and the next nesting level is one more. At level
    // 3, childCount becomes 4.
    val childCount = indentIncrement + 1

    // deeper forwarded levels are collapsed into a counter view
    if (childCount >= 4 && message.fwdMessages.isNotEmpty()) {
        val fwdCount = ForwardCountView(context)
        fwdCount.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        fwdCount.bind(message, isOutgoing, childCount, logClickListener)
        addView(fwdCount)
    } else {
        addForwardedMessages(
            autoPlayGifs,
            parentMessage,
            message,
            childCount,
            layoutWidth,
            horizontalMargin,
            indent,
            minIndent,
            podcastMessage,
            isOutgoing,
            glide,
            clickListener,
            photosOnClickListener,
            videosOnClickListener,
            attachmentListener,
            expandableTextListener,
            logClickListener)
    }
}
