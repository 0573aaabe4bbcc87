/*
 * Extension functions that connect message, post and topic data to Android views and actions. The
 * two bind functions add a themed MentionTextView for a message's text to the receiving layout.
 * They then pass every attachment to addMessageAttachments or addPendingMessageAttachments,
 * forwarding the listener weak references unchanged. The two summary functions reduce attachment
 * counts to one pluralized label. Other helpers open a board screen with a topic's extras, enqueue
 * a video download at a chosen quality, and read or update preference-backed settings, one of
 * which is cached in UnreadCounters after its first read.
 */
package app.kontakt.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Environment
import android.text.util.Linkify
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import ui.callback.AttachmentListener
import ui.callback.MessageClickListener
import ui.callback.MessageListener
import ui.callback.VideoListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.BoardActivity
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage
import com.alsarex.kontakt.model.PinnedMessage
import com.alsarex.kontakt.model.PlayingAudioMessage
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Topic
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.ExpandableTextView
import com.alsarex.kontakt.ui.view.MentionTextView
import com.bumptech.glide.RequestManager
import app.data.UnreadCounters
import java.lang.ref.WeakReference
import org.json.JSONArray
import app.util.DownloadHelper
import app.util.DownloadRequest
import app.util.PrefsHelper

/**
 * True only when the scoped "theme" preference is "night" or "amoled". A missing value falls back
 * to "day" and yields false.
 */
fun Context.isNightTheme(): Boolean =
    PrefsHelper.getScopedString(this, "theme", "day") in listOf("night", "amoled")

/**
 * Starts BoardActivity for the topic. The group id extra is the absolute value of ownerId, so
 * owner ids of -42 and 42 both send 42. openTopicInGroup instead takes the group id from its
 * caller.
 */
fun Context.openTopic(topic: Topic) {
    val intent = Intent(this, BoardActivity::class.java)
    intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.topic_id", topic.id)
    intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.group_id", kotlin.math.abs(topic.ownerId))
    intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.title", topic.title)
    intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.closed", topic.isClosed)
    startActivity(intent)
}

/**
 * Saves one MP4 rendition of the video, chosen by the id of the view that was tapped. Without
 * storage permission nothing is downloaded and only the permission request is made, so the user
 * must tap again after granting it.
 */
fun Activity.downloadVideo(video: Video, viewId: Int) {
    if (hasStoragePermission()) {
        var url: String? = null
        var quality: String? = null

        // Each of the five download ids maps to one URL field and one quality label. Any other id
        // leaves both null.
        when (viewId) {
            R.id.downloadMp4240 -> {
                url = video.mp4_240
                quality = "240"
            }
            R.id.downloadMp4360 -> {
                url = video.mp4_360
                quality = "360"
            }
            R.id.downloadMp4480 -> {
                url = video.mp4_480
                quality = "480"
            }
            R.id.downloadMp4720 -> {
                url = video.mp4_720
                quality = "720"
            }
            R.id.downloadMp41080 -> {
                url = video.mp4_1080
                quality = "1080"
            }
        }

        // The file name is built only when both a URL and a quality were chosen. A title such as
        // "clip" with quality 480 becomes "clipq480.mp4". A title already ending in ".mp4" or in
        // "." is kept as it is.
        var fileName = if (quality != null && url != null) {
            var name = video.title
            if (!name.endsWith(".mp4")) {
                if (!name.endsWith(".")) {
                    name += "q$quality.mp4"
                }
            }
            name
        } else null

        // The description joins title and quality with a space, for example "clip 480".
        val downloadResult = DownloadHelper.enqueueDownload(
                this,
                DownloadRequest(url, fileName, video.title + " " + quality))
        // The toast appears only on a Success result. The path it shows puts the public Downloads
        // directory name in front of the file name.
        if (downloadResult is DownloadHelper.MediaResult.Success) {
            fileName = Environment.DIRECTORY_DOWNLOADS + "/" + fileName
            Toast.makeText(this, getString(R.string.saved_on_device) + " " + fileName, Toast.LENGTH_SHORT).show()
        }
    } else {
        requestStoragePermission()
    }
}

/**
 * Builds the content of one message inside this layout. A text view is added first when the
 * message has text, then all attachments, so the text always sits above them.
 */
fun LinearLayoutCompat.bindMessageView(
        autoPlayGifs: Boolean,
        parentMessage: Message,
        message: Message,
        isBubble: Boolean,
        screenMaxWidth: Int,
        isTop: Boolean,
        playingAudioMessage: PlayingAudioMessage?,
        isOutgoing: Boolean,
        glide: RequestManager,
        itemMaxHeight: Int,
        viewWidth: Int,
        horizontalMargin: Int,
        messageWeakReference: WeakReference<MessageListener>?,
        expandableTextListener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
        listener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
        videoWeakReference: WeakReference<VideoListener>?,
        attachmentListenerWeakReference: WeakReference<AttachmentListener>?,
        moreFwdWeakReference: WeakReference<MessageClickListener>?
) {
    if (!message.text.isNullOrEmpty()) {
        val textView = MentionTextView(context)
        // The text view's width follows message.isMatchParent: full width when it is set, wrap
        // content otherwise. Height always wraps content.
        textView.layoutParams = if (message.isMatchParent) LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) else LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.bubbleMode = isBubble
        textView.maxTextWidth = screenMaxWidth
        // The auto-link mask turns only web URLs into links.
        textView.autoLinkMask = Linkify.WEB_URLS
        textView.bind(message)
        textView.listener = expandableTextListener
        // Clicks and long clicks are forwarded through the weak listener reference, together with
        // the message and the tapped view.
        textView.setOnClickListener { v -> notifyMessageClick(messageWeakReference, message, v) }
        textView.setOnLongClickListener { v ->
            notifyMessageLongClick(messageWeakReference, message, v)
        }
        textView.setPadding(
                resources.getDimensionPixelSize(R.dimen.margin_smallnormal),
                resources.getDimensionPixelSize(R.dimen.material_margin_small),
                resources.getDimensionPixelSize(R.dimen.margin_smallnormal),
                resources.getDimensionPixelSize(R.dimen.material_margin_small)
        )

        // Index 0 of the styled array is highlightLinkColor and index 1 is mainTextColor. The
        // getColor calls below depend on this order, and each falls back to a fixed color resource
        // when the theme leaves the attribute unset.
        val typedValue = context.theme.obtainStyledAttributes(intArrayOf(R.attr.highlightLinkColor, R.attr.mainTextColor))
        val linkTextColor: Int
        // When isOutgoing is true, fixed black or white is used, chosen by the dark-text
        // setting. This ignores both the theme and the colored-links setting.
        linkTextColor = if (isDarkTextColor(context) && isOutgoing) {
            Color.BLACK
        } else if (isOutgoing) {
            Color.WHITE
        } else {
            // For incoming messages, the colored-links setting replaces the theme link color with
            // the user's selected color.
            if (context.isColoredLinksEnabled()) {
                context.getSelectedColor()
            } else {
                typedValue.getColor(0,
                        ContextCompat.getColor(context, R.color.blue_500))
            }
        }
        val mainTextColor: Int
        // Body text follows the same outgoing rule as links. Incoming text always takes the
        // theme's mainTextColor, with grey_900 as the fallback, and there is no colored-text
        // option.
        mainTextColor = if (isOutgoing && isDarkTextColor(context)) {
            Color.BLACK
        } else if (isOutgoing) {
            Color.WHITE
        } else {
            typedValue.getColor(1,
                    ContextCompat.getColor(context, R.color.grey_900))
        }
        textView.setLinkTextColor(linkTextColor)
        textView.setTextColor(mainTextColor)
        // The styled array is recycled only after both colors have been read from it.
        typedValue.recycle()

        addView(textView)
    }

    // Attachments are added even when the text is empty, so a message that has only attachments
    // still gets content.
    addMessageAttachments(autoPlayGifs, parentMessage, message, isTop, playingAudioMessage, isOutgoing, glide,
            itemMaxHeight, viewWidth, horizontalMargin, messageWeakReference, listener, videoWeakReference, attachmentListenerWeakReference,
            expandableTextListener, moreFwdWeakReference)
}

/**
 * Returns a short label for the pinned message's attachments, or null when it has none. When every
 * attachment is of one kind, the label names that kind: three photos give "3" plus the photo
 * plural. A mix of kinds gives the total with the generic attachments plural.
 */
fun PinnedMessage.getPinnedAttachmentsSummary(context: Context): String? {
    val photosCount = photos.count
    val videosCount = videos.count
    val audiosCount = audios.count
    val notesCount = notes.count
    val linksCount = links.count
    val docsCount = docs.count
    val stickerCount = stickers.count
    val postsCount = posts.count
    val commentsCount = comments.count
    val giftsCount = gifts.count
    val audioMsgCount = audioMsgs.count
    val graffitiesCount = graffities.count
    // Sum over all twelve kinds. Each single count is compared against it below.
    val count: Int = (photosCount + videosCount + audiosCount + linksCount
            + docsCount + notesCount + stickerCount + postsCount + commentsCount + giftsCount + audioMsgCount + graffitiesCount)
    if (count > 0) {
        var cnt = 0
        var strSummary: String? = null
        // A kind's count can equal the nonzero total only when every other count is zero. So at
        // most one branch matches, and the order of the branches does not change the result.
        if (photosCount > 0 && photosCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_photos)
            strSummary = photosCount.toString() + " " + photosCount.pluralize(attachmentsRes)
            cnt++
        } else if (videosCount > 0 && videosCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_videos)
            strSummary = videosCount.toString() + " " + videosCount.pluralize(attachmentsRes)
            ++cnt
        } else if (audiosCount > 0 && audiosCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_audios)
            strSummary = audiosCount.toString() + " " + audiosCount.pluralize(attachmentsRes)
            ++cnt
        } else if (linksCount > 0 && linksCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_links)
            strSummary = linksCount.toString() + " " + linksCount.pluralize(attachmentsRes)
            ++cnt
        } else if (docsCount > 0 && docsCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_docs)
            strSummary = docsCount.toString() + " " + docsCount.pluralize(attachmentsRes)
            ++cnt
        } else if (notesCount > 0 && notesCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_notes)
            strSummary = notesCount.toString() + " " + notesCount.pluralize(attachmentsRes)
            ++cnt
        } else if (stickerCount > 0 && stickerCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_stickers)
            strSummary = stickerCount.toString() + " " + stickerCount.pluralize(attachmentsRes)
            ++cnt
        } else if (postsCount > 0 && postsCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_posts)
            strSummary = postsCount.toString() + " " + postsCount.pluralize(attachmentsRes)
            ++cnt
        } else if (commentsCount > 0 && commentsCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_wall_reply)
            strSummary = commentsCount.toString() + " " + commentsCount.pluralize(attachmentsRes)
            ++cnt
        } else if (giftsCount > 0 && giftsCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_gifts)
            strSummary = giftsCount.toString() + " " + giftsCount.pluralize(attachmentsRes)
            ++cnt
        } else if (audioMsgCount > 0 && audioMsgCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_audio_msg)
            strSummary = audioMsgCount.toString() + " " + audioMsgCount.pluralize(attachmentsRes)
            ++cnt
        } else if (graffitiesCount > 0 && graffitiesCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_graffities)
            strSummary = graffitiesCount.toString() + " " + graffitiesCount.pluralize(attachmentsRes)
            ++cnt
        }
        // Mixed kinds: with 2 photos and 1 doc, no branch matched, cnt is 0 and count is 3, so the
        // label becomes "3" plus the attachments plural. A total of 1 always matches a single-kind
        // branch above.
        if (count > 1 && cnt == 0) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_attachments)
            strSummary = count.toString() + " " + count.pluralize(attachmentsRes)
        }
        return strSummary
    }
    return null
}

/**
 * Reads the dont_mark_as_read preference once and caches it in UnreadCounters as 1 or 0. A stored
 * -1 is treated as not yet loaded, so later calls skip the preference read for as long as the
 * cache holds 1 or 0.
 */
fun Context.isDontMarkAsReadEnabled(): Boolean {
    if (UnreadCounters.getDontMarkAsRead() == -1) {
        UnreadCounters.setDontMarkAsRead(if (PrefsHelper.getScopedBoolean(applicationContext, "dont_mark_as_read", false)) 1 else 0)
    }
    return UnreadCounters.getDontMarkAsRead() == 1
}

/**
 * Same extras as openTopic, but the group id is passed through as given rather than taken from the
 * topic's ownerId.
 */
fun Context.openTopicInGroup(topic: Topic, groupId: Int) {
    val intent = Intent(this, BoardActivity::class.java)
    intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.topic_id", topic.id)
    intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.group_id", groupId)
    intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.title", topic.title)
    intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.closed", topic.isClosed)
    startActivity(intent)
}

/**
 * Records a sticker pack id in the scoped paid_stickers_packs preference. The preference is stored
 * as a JSON array string, and each id is added at most once.
 */
fun Context.addPaidStickerPack(pack_id: Int) {
    var arr: JSONArray? = null
    var boolval = false
    var paid_sticker_pref = PrefsHelper.getScopedString(this, "paid_stickers_packs", "")
    if (!paid_sticker_pref.isNullOrEmpty()) {
        // An existing value is parsed as a JSON array. A value that is not a JSON array makes the
        // JSONArray constructor throw JSONException.
        arr = JSONArray(paid_sticker_pref)
        var i = 0
        val len = arr.length()
        // Linear scan with optInt, which yields 0 for entries that are not numbers. A match stops
        // the scan and leaves the preference unchanged.
        while (i < len) {
            if (arr.optInt(i) == pack_id) {
                boolval = true
                break
            }
            i++
        }
        // Only a new id is appended and written back. For example, [5,7] plus 9 is saved as
        // [5,7,9], while adding 7 saves nothing.
        if (!boolval) {
            arr.put(pack_id)
            PrefsHelper.putScopedString(this, "paid_stickers_packs", arr.toString())
        }
        return
    } else {
        // With no stored value, a one-element array such as [9] is written.
        arr = JSONArray()
        arr.put(pack_id)
        PrefsHelper.putScopedString(this, "paid_stickers_packs", arr.toString())
    }
}

/**
 * Mirrors bindMessageView for a message that is still pending.
 */
fun LinearLayoutCompat.bindPendingMessageView(
        autoPlayGifs: Boolean,
        pendingMessage: PendingMessage,
        isBubble: Boolean,
        screenMaxWidth: Int,
        isTop: Boolean,
        playingAudioMessage: PlayingAudioMessage?,
        glide: RequestManager,
        itemMaxHeight: Int,
        viewWidth: Int,
        horizontalMargin: Int,
        isOutgoing: Boolean,
        messageWeakReference: WeakReference<MessageListener>?,
        listener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
        videoWeakReference: WeakReference<VideoListener>?,
        attachmentListenerWeakReference: WeakReference<AttachmentListener>?,
        expandableTextListener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
        moreFwdListener: WeakReference<MessageClickListener>
) {
    // The safe call means a pending message with no wrapped message is treated as having no text,
    // so only attachments are added.
    if (!pendingMessage.message?.text.isNullOrEmpty()) {
        val textView = MentionTextView(context)
        // The width comes from pendingMessage.isMatchParent(), the pending counterpart of
        // message.isMatchParent.
        if (pendingMessage.isMatchParent()) {
            textView.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            textView.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        textView.bubbleMode = isBubble
        textView.maxTextWidth = screenMaxWidth
        textView.autoLinkMask = Linkify.WEB_URLS
        // bindPending fills the text from the pending message. No click or long-click listener is
        // set on this text view, so taps on pending text do not reach messageWeakReference.
        textView.bindPending(pendingMessage)
        textView.listener = expandableTextListener

        textView.setPadding(
                resources.getDimensionPixelSize(R.dimen.margin_smallnormal),
                resources.getDimensionPixelSize(R.dimen.material_margin_small),
                resources.getDimensionPixelSize(R.dimen.margin_smallnormal),
                resources.getDimensionPixelSize(R.dimen.material_margin_small)
        )

        val typedValue = context.theme.obtainStyledAttributes(intArrayOf(R.attr.highlightLinkColor, R.attr.mainTextColor))
        val linkTextColor: Int
        // For an outgoing pending message, fixed black or white is used, chosen by the dark-text
        // setting.
        linkTextColor = if (isDarkTextColor(context) && isOutgoing) {
            Color.BLACK
        } else if (isOutgoing) {
            Color.WHITE
        } else {
            if (context.isColoredLinksEnabled()) {
                context.getSelectedColor()
            } else {
                typedValue.getColor(0,
                        ContextCompat.getColor(context, R.color.blue_500))
            }
        }
        val mainTextColor: Int
        // Incoming pending text uses the theme's mainTextColor, with grey_900 when the attribute
        // is missing.
        mainTextColor = if (isOutgoing && isDarkTextColor(context)) {
            Color.BLACK
        } else if (isOutgoing) {
            Color.WHITE
        } else {
            typedValue.getColor(1,
                    ContextCompat.getColor(context, R.color.grey_900))
        }
        textView.setLinkTextColor(linkTextColor)
        textView.setTextColor(mainTextColor)
        // Recycling happens only after both color reads, as in bindMessageView.
        typedValue.recycle()
        addView(textView)
    }

    // The pending message's attachments are added after the text through the pending variant.
    // moreFwdListener is non-null here, unlike the nullable reference in bindMessageView.
    addPendingMessageAttachments(autoPlayGifs, pendingMessage, isTop, playingAudioMessage, isOutgoing,
            glide, itemMaxHeight, viewWidth, horizontalMargin, messageWeakReference, listener, videoWeakReference, attachmentListenerWeakReference,
            expandableTextListener, moreFwdListener)
}

/**
 * Applies the same labeling rule as getPinnedAttachmentsSummary to nine kinds of post attachment.
 * Stickers, gifts and audio messages are not counted, and reposts use the posts plural array.
 */
fun Post.getPostAttachmentsSummary(context: Context): String? {
    val photosCount = photos.count
    val videosCount = videos.count
    val audiosCount = audios.count
    val notesCount = notes.count
    val linksCount = links.count
    val docsCount = docs.count
    val repostsCount = reposts.count
    val commentsCount = comments.count
    val graffitiesCount = graffities.count
    val count: Int = (photosCount + videosCount + audiosCount + linksCount
            + docsCount + notesCount + repostsCount + commentsCount + graffitiesCount)
    if (count > 0) {
        var cnt = 0
        var strSummary: String? = null
        // As in the pinned summary, at most one of these branches can match, because a matching
        // count must equal the whole nonzero total.
        if (photosCount > 0 && photosCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_photos)
            strSummary = photosCount.toString() + " " + photosCount.pluralize(attachmentsRes)
            cnt++
        } else if (videosCount > 0 && videosCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_videos)
            strSummary = videosCount.toString() + " " + videosCount.pluralize(attachmentsRes)
            ++cnt
        } else if (audiosCount > 0 && audiosCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_audios)
            strSummary = audiosCount.toString() + " " + audiosCount.pluralize(attachmentsRes)
            ++cnt
        } else if (linksCount > 0 && linksCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_links)
            strSummary = linksCount.toString() + " " + linksCount.pluralize(attachmentsRes)
            ++cnt
        } else if (docsCount > 0 && docsCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_docs)
            strSummary = docsCount.toString() + " " + docsCount.pluralize(attachmentsRes)
            ++cnt
        } else if (notesCount > 0 && notesCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_notes)
            strSummary = notesCount.toString() + " " + notesCount.pluralize(attachmentsRes)
            ++cnt
        } else if (repostsCount > 0 && repostsCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_posts)
            strSummary = repostsCount.toString() + " " + repostsCount.pluralize(attachmentsRes)
            ++cnt
        } else if (commentsCount > 0 && commentsCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_wall_reply)
            strSummary = commentsCount.toString() + " " + commentsCount.pluralize(attachmentsRes)
            ++cnt
        } else if (graffitiesCount > 0 && graffitiesCount == count) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_graffities)
            strSummary = graffitiesCount.toString() + " " + graffitiesCount.pluralize(attachmentsRes)
            ++cnt
        }
        // Example: 4 reposts alone give "4" plus the posts plural, while 1 note and 1 link give
        // "2" plus the attachments plural.
        if (count > 1 && cnt == 0) {
            val attachmentsRes = context.resources.getStringArray(R.array.number_attachments)
            strSummary = count.toString() + " " + count.pluralize(attachmentsRes)
        }
        return strSummary
    }
    return null
}

/**
 * True for a JSON array with no elements.
 */
fun JSONArray.isEmptyArray(): Boolean {
    return length() == 0
}
