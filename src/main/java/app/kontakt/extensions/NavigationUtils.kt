package app.kontakt.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import app.data.ColorSettings
import app.data.DrawableCache
import app.util.AppUtils
import app.util.PrefsHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.GroupObjectsActivity
import com.alsarex.kontakt.activity.GroupsAdminActivity
import com.alsarex.kontakt.activity.LikesRepostsActivity
import com.alsarex.kontakt.model.Album
import com.alsarex.kontakt.model.Audio
import com.alsarex.kontakt.model.AudioMessage
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.CommentAttachment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Gift
import com.alsarex.kontakt.model.Graffiti
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Note
import com.alsarex.kontakt.model.PendingMessage
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Poll
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Sticker
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.model.WikiPage
import com.google.gson.GsonBuilder
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import com.quavito.flexinput.model.Attachment
import com.quavito.flexinput.model.ForwardMessage
import com.quavito.flexinput.model.KeyboardFilePhotoVideo
import com.quavito.flexinput.model.KeyboardPostAttachment
import com.quavito.flexinput.model.KeyboardVKDoc
import com.quavito.flexinput.model.KeyboardVKPhoto
import com.quavito.flexinput.model.KeyboardVKVideo
import com.quavito.flexinput.model.KeyboardVkAlbum
import com.quavito.flexinput.model.KeyboardVkAudio
import com.quavito.flexinput.model.KeyboardVkAudioMessage
import com.quavito.flexinput.model.KeyboardVkCommentAttachment
import com.quavito.flexinput.model.KeyboardVkGif
import com.quavito.flexinput.model.KeyboardVkGraffiti
import com.quavito.flexinput.model.KeyboardVkLink
import com.quavito.flexinput.model.KeyboardVkNote
import com.quavito.flexinput.model.KeyboardVkPoll
import com.vk.sdk.api.model.VKApiApplicationContent
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKApiPhotoSize
import com.vk.sdk.api.model.VKApiPostedPhoto
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList
import com.vk.sdk.api.model.VKPhotoSizes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.callback.ChangeAccountCallback
import ui.callback.CollageSource
import ui.view.OwnerView

fun Context.getHiddenStickerPackIds(vk: Boolean): List<Int> {
    // VK packs and the app's own packs are hidden independently under separate keys.
    val preferenceKey = if (vk) "hidden_vk_sticker_packs" else "hidden_k_sticker_packs"
    // If nothing is stored under the key, the result is an empty list.
    val ids = PrefsHelper.getScopedStringSet(this, preferenceKey) ?: return emptyList()
    val result = ArrayList<Int>(ids.size)
    for (id in ids) {
        // Every stored entry must parse as an Int. A non-numeric entry makes toInt throw
        // NumberFormatException. The result follows the set's iteration order.
        result.add(id.toInt())
    }
    return result
}

fun PendingMessage.layoutPendingMessage(context: Context, leftOffsetPx: Int, rightOffsetPx: Int) {
    // The root pending message is at level 0, with a 6 dp indicator width and a 2 dp line indent.
    layoutPendingMessageRoot(
        context,
        this,
        0,
        AppUtils.dpIntToPx(context, 6),
        AppUtils.dpIntToPx(context, 2),
        leftOffsetPx,
        rightOffsetPx
    )
}

fun Context.openGroup(group: Group) {
    // The extra key must match exactly the key GroupActivity reads the group from.
    openEntity(GroupActivity::class.java, mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.group" to group))
}

fun LinearLayoutCompat.addOwnerView(owner: VKApiOwner?) {
    // A null owner adds no view.
    owner?.let {
        val context = context
        val ownerView = OwnerView(context)
        ownerView.layoutParams = LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        )
        ownerView.bind(it)
        addView(ownerView)
    }
}

@DrawableRes
fun String.getFileIconRes(): Int {
    // The match is exact and case-sensitive and expects the extension without a dot, so "PDF" or
    // ".pdf" gets the general icon.
    return when (this) {
        "7z" -> R.drawable.icon_file_zip
        "qt" -> R.drawable.icon_file_video
        "avi" -> R.drawable.icon_file_video
        "bmp" -> R.drawable.icon_file_image
        "doc" -> R.drawable.icon_file_doc
        "docx" -> R.drawable.icon_file_doc
        "eps" -> R.drawable.icon_file_image
        "flv" -> R.drawable.icon_file_video
        "gif" -> R.drawable.icon_file_gif
        "jpeg" -> R.drawable.icon_file_image
        "jpg" -> R.drawable.icon_file_image
        "m4v" -> R.drawable.icon_file_video
        "mp4" -> R.drawable.icon_file_video
        "mov" -> R.drawable.icon_file_video
        "mpg" -> R.drawable.icon_file_video
        "pdf" -> R.drawable.icon_file_pdf
        "png" -> R.drawable.icon_file_image
        "rar" -> R.drawable.icon_file_zip
        "rtf" -> R.drawable.icon_file_rtf
        "svg" -> R.drawable.icon_file_image
        "txt" -> R.drawable.icon_file_txt
        "xls" -> R.drawable.icon_file_xls
        "xlsx" -> R.drawable.icon_file_xls
        "zip" -> R.drawable.icon_file_zip
        else -> R.drawable.icon_file_general
    }
}

fun Post.layoutPostTree(leftOffsetPx: Int, rightOffsetPx: Int) {
    applyDefaultIndent(leftOffsetPx, rightOffsetPx)
    // Reposts reuse the parent's offsets rather than being indented further, and nested reposts
    // are handled recursively.
    for (repost in reposts) {
        repost.layoutPostTree(leftOffsetPx, rightOffsetPx)
    }
}

fun Context.openGroupObjects(group: Group, entityId: Int, isAdmin: Boolean, accountType: Int) {
    val intent = Intent(this, GroupObjectsActivity::class.java)
    intent.putExtra("com.alsarex.kontakt.activity.GroupObjectsActivity.group", group)
    // The group's id goes into the user_id extra, and the entity id is passed as a string tab
    // value.
    intent.putExtra("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id", group.id)
    intent.putExtra("com.alsarex.kontakt.activity.GroupObjectsActivity.tab", entityId.toString())
    intent.putExtra("is_admin", isAdmin)
    intent.putExtra("admin_level", accountType)
    startActivity(intent)
}

fun VKList<Album>.setAlbumThumb(photo: Photo) {
    for (album in this) {
        // Every album whose id matches gets the photo as its thumb. If none match, nothing
        // changes.
        if (photo.album_id == album.id) {
            album.thumb = photo
        }
    }
}

fun Context.getPlayCircleIcon(): Drawable? {
    // The drawable is kept in a process-wide cache, so one instance is shared by every caller and
    // every context. If the lookup returns null, it is tried again on the next call.
    if (DrawableCache.placeholderDrawable == null) {
        DrawableCache.placeholderDrawable = ContextCompat.getDrawable(
            this,
            R.drawable.outline_play_circle_outline_24
        )
    }
    return DrawableCache.placeholderDrawable
}

fun Post.layoutPostTreeInContext(context: Context, leftOffsetPx: Int, rightOffsetPx: Int) {
    applyContextIndent(context, leftOffsetPx, rightOffsetPx)
    for (repost in reposts) {
        repost.layoutPostTreeInContext(context, leftOffsetPx, rightOffsetPx)
    }
}

fun Context.openGroupsAdmin(entityId: Int, tab: String) {
    val intent = Intent(this, GroupsAdminActivity::class.java)
    // The keys must match what GroupsAdminActivity reads, even though they carry other activities'
    // prefixes.
    intent.putExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user_id", entityId)
    intent.putExtra("com.alsarex.kontakt.activity.GroupObjectsActivity.tab", tab)
    startActivity(intent)
}

fun CollageSource.applyDefaultIndent(leftOffsetPx: Int, rightOffsetPx: Int) {
    // Unlike applyContextIndent, this indent comes from AppUtils.scaleByFactor rather than a
    // context-based dp conversion.
    val indentPx = AppUtils.scaleByFactor(2)
    layoutCollage(this, leftOffsetPx, rightOffsetPx, indentPx)
}

fun serializePendingMessage(pendingMessage: PendingMessage): String {
    // Each factory writes its subtype label into the named JSON field, and the label is the fully
    // qualified class name. Renaming or moving a registered class therefore changes the JSON
    // produced. An attachment or owner whose runtime class is not registered makes
    // RuntimeTypeAdapterFactory throw during serialization.
    var apiOwnerFactory = RuntimeTypeAdapterFactory
        .of(VKApiOwner::class.java, "owner_type")
        .registerSubtype(User::class.java, User::class.java.name)
        .registerSubtype(Group::class.java, Group::class.java.name)

    var attachmentFactory = RuntimeTypeAdapterFactory
        .of(VKAttachments.VKApiAttachment::class.java, "attach_type")
        .registerSubtype(Photo::class.java, Photo::class.java.name)
        .registerSubtype(Video::class.java, Video::class.java.name)
        .registerSubtype(Audio::class.java, Audio::class.java.name)
        .registerSubtype(Doc::class.java, Doc::class.java.name)
        .registerSubtype(VKApiPostedPhoto::class.java, VKApiPostedPhoto::class.java.name)
        .registerSubtype(Link::class.java, Link::class.java.name)
        .registerSubtype(Note::class.java, Note::class.java.name)
        .registerSubtype(VKApiApplicationContent::class.java, VKApiApplicationContent::class.java.name)
        .registerSubtype(Poll::class.java, Poll::class.java.name)
        .registerSubtype(WikiPage::class.java, WikiPage::class.java.name)
        .registerSubtype(Album::class.java, Album::class.java.name)
        .registerSubtype(Sticker::class.java, Sticker::class.java.name)
        .registerSubtype(Gift::class.java, Gift::class.java.name)
        .registerSubtype(Post::class.java, Post::class.java.name)
        .registerSubtype(CommentAttachment::class.java, CommentAttachment::class.java.name)
        .registerSubtype(AudioMessage::class.java, AudioMessage::class.java.name)
        .registerSubtype(Graffiti::class.java, Graffiti::class.java.name)

    var keyboardAttachmentFactory = RuntimeTypeAdapterFactory
        .of(Attachment::class.java, "keyboard_attach_type")
        .registerSubtype(ForwardMessage::class.java, ForwardMessage::class.java.name)
        .registerSubtype(KeyboardPostAttachment::class.java, KeyboardPostAttachment::class.java.name)
        .registerSubtype(KeyboardVkAlbum::class.java, KeyboardVkAlbum::class.java.name)
        .registerSubtype(KeyboardVkAudio::class.java, KeyboardVkAudio::class.java.name)
        .registerSubtype(KeyboardVkAudioMessage::class.java, KeyboardVkAudioMessage::class.java.name)
        .registerSubtype(KeyboardVkCommentAttachment::class.java, KeyboardVkCommentAttachment::class.java.name)
        .registerSubtype(KeyboardVKDoc::class.java, KeyboardVKDoc::class.java.name)
        .registerSubtype(KeyboardVkGif::class.java, KeyboardVkGif::class.java.name)
        .registerSubtype(KeyboardVkGraffiti::class.java, KeyboardVkGraffiti::class.java.name)
        .registerSubtype(KeyboardVkLink::class.java, KeyboardVkLink::class.java.name)
        .registerSubtype(KeyboardVkNote::class.java, KeyboardVkNote::class.java.name)
        .registerSubtype(KeyboardVKPhoto::class.java, KeyboardVKPhoto::class.java.name)
        .registerSubtype(KeyboardVkPoll::class.java, KeyboardVkPoll::class.java.name)
        .registerSubtype(KeyboardVKVideo::class.java, KeyboardVKVideo::class.java.name)
        .registerSubtype(KeyboardFilePhotoVideo::class.java, KeyboardFilePhotoVideo::class.java.name)

    var gsonBuilder = GsonBuilder()
        .registerTypeAdapterFactory(apiOwnerFactory)
        .registerTypeAdapterFactory(attachmentFactory)
        .registerTypeAdapterFactory(keyboardAttachmentFactory)

    // PendingMessage pairs are applied before Message pairs, and each call continues from the
    // builder returned by the previous one.
    for (serializer in PendingMessage.gsonSerializers) {
        gsonBuilder = gsonBuilder.d(serializer.first, serializer.second)
    }

    for (serializer in Message.gsonSerializers) {
        gsonBuilder = gsonBuilder.d(serializer.first, serializer.second)
    }

    // A new Gson is built on every call, so the factories above are set up again for each message.
    return gsonBuilder.create().toJson(pendingMessage)
}

fun Message.layoutMessageTree(
    context: Context,
    message: Message,
    nestingLevel: Int,
    indicatorWidthPx: Int,
    lineIndentPx: Int,
    leftOffsetPx: Int,
    rightOffsetPx: Int
) {
    // The offset shrinks by one indicator width per nesting level plus two line indents. With the
    // sizes from layoutPendingMessage (6 dp indicator, 2 dp indent), taken here as 12 px and 4 px
    // at 2x density, level 2 on a 100 px offset gives 100 - (24 + 4 + 4) = 68 px. Level 0 keeps
    // the offset unchanged.
    val currentLeftOffsetPx = if (nestingLevel > 0) {
        leftOffsetPx - (indicatorWidthPx * nestingLevel + lineIndentPx + lineIndentPx)
    } else {
        leftOffsetPx
    }

    message.applyContextIndent(context, currentLeftOffsetPx, rightOffsetPx)

    for (fwd in message.fwdMessages) {
        val nextLevel = nestingLevel + 1
        // From the fourth level on, only forwards without nested forwards are laid out
        if (nextLevel >= 4 && fwd.fwdMessages.isNotEmpty()) {
            continue
        }
        layoutMessageTree(context, fwd, nextLevel, indicatorWidthPx, lineIndentPx, leftOffsetPx, rightOffsetPx)
    }

    val reply = reply_message
    if (reply != null) {
        // The reply is laid out from this receiver's reply_message, always at the level-1 offset.
        // Its own forwards and reply are not visited.
        val replyOffsetPx = leftOffsetPx - (indicatorWidthPx * 1 + lineIndentPx + lineIndentPx)
        reply.applyContextIndent(context, replyOffsetPx, rightOffsetPx)
    }
}

fun Context.openLikesForObject(
    post: Post? = null,
    photo: Photo? = null,
    video: Video? = null,
    comment: Comment? = null,
    type: String? = null,
    repostsOnly: Boolean
) {
    val entityType: String
    val ownerId: Int
    val entityId: Int

    // Only the first non-null object counts, in the order photo, video, post, comment. For
    // example, passing both a post and a photo opens the photo's likes.
    when {
        photo != null -> {
            ownerId = photo.owner_id
            entityId = photo.id
            entityType = "photo"
        }
        video != null -> {
            ownerId = video.owner_id
            entityId = video.id
            entityType = "video"
        }
        post != null -> {
            ownerId = post.owner_id
            entityId = post.id
            entityType = "post"
        }
        comment != null -> {
            // Comment types are mapped to their comment-specific names. Any other value passes
            // through unchanged, and a null type becomes an empty string.
            entityType = when (type) {
                "photo" -> "photo_comment"
                "video" -> "video_comment"
                "post" -> "comment"
                "topic" -> "topic_comment"
                "market" -> "market_comment"
                else -> type.orEmpty()
            }
            ownerId = comment.owner_id
            entityId = comment.id
        }
        else -> {
            // With no object given, the screen is still opened, with an empty type and zero ids.
            ownerId = 0
            entityId = 0
            entityType = ""
        }
    }

    openLikesReposts(entityType, ownerId, entityId, repostsOnly)
}

fun CollageSource.applyContextIndent(context: Context, leftOffsetPx: Int, rightOffsetPx: Int) {
    val indentPx = AppUtils.dpIntToPx(context, 2)
    layoutCollage(this, leftOffsetPx, rightOffsetPx, indentPx)
}

@StyleRes
fun Activity.getThemeStyleRes(): Int {
    // An unset preference counts as "day". Any unrecognised stored value falls back to the base
    // dark theme.
    return when (PrefsHelper.getScopedStringWithDefault(
        applicationContext,
        "theme",
        "day"
    )) {
        "night" -> R.style.KontactDarkTheme
        "amoled" -> R.style.KontactAmoledTheme
        "day" -> R.style.MyMaterialTheme
        else -> R.style.KontactDarkTheme_Base
    }
}

fun PendingMessage.layoutPendingMessageTree(
    context: Context,
    message: Message,
    nestingLevel: Int,
    indicatorWidthPx: Int,
    lineIndentPx: Int,
    leftOffsetPx: Int,
    rightOffsetPx: Int
) {
    val currentLeftOffsetPx = if (nestingLevel > 0) {
        leftOffsetPx - (indicatorWidthPx * nestingLevel + lineIndentPx + lineIndentPx)
    } else {
        leftOffsetPx
    }

    message.applyContextIndent(context, currentLeftOffsetPx, rightOffsetPx)

    for (fwd in message.fwdMessages) {
        val nextLevel = nestingLevel + 1
        // Same depth rule as layoutMessageTree: from the fourth level on, a forward that has
        // forwards of its own is skipped entirely, together with its subtree.
        if (nextLevel >= 4 && fwd.fwdMessages.isNotEmpty()) {
            continue
        }
        layoutPendingMessageTree(context, fwd, nextLevel, indicatorWidthPx, lineIndentPx, leftOffsetPx, rightOffsetPx)
    }

    val reply = message.reply_message
    if (reply != null) {
        // The reply restarts at level 1 whatever the current depth, and unlike in
        // layoutMessageTree its forwards and reply are laid out recursively.
        layoutPendingMessageTree(context, reply, 1, indicatorWidthPx, lineIndentPx, leftOffsetPx, rightOffsetPx)
    }
}

fun Context.openLikesReposts(type: String, ownerId: Int, objectId: Int, repostsOnly: Boolean = false) {
    val intent = Intent(this, LikesRepostsActivity::class.java)
    intent.putExtra("type", type)
    intent.putExtra("owner_id", ownerId)
    intent.putExtra("object_id", objectId)
    intent.putExtra("LikesRepostsActivity.repostsOnly", repostsOnly)
    startActivity(intent)
}

fun Activity.changeAccount(accountId: Int, callback: ChangeAccountCallback? = null) {
    CoroutineScope(Dispatchers.Main).launch {
        // Account data is cleared on the IO dispatcher. The dialog is shown on Main only after
        // clearing has finished.
        withContext(Dispatchers.IO) {
            ChangeAccountAction(accountId).clearAccountData()
        }
        showOptionsDialog(this@changeAccount, accountId)
    }
}

fun VKPhotoSizes.getLargestPhotoSize(): VKApiPhotoSize? {
    // An empty list gives null.
    if (size > 0) {
        var maxSizePhoto = last()
        for (photo in this) {
            // A candidate replaces the current maximum only if it is strictly larger in both width
            // and height. Ties and sizes larger in just one dimension keep the earlier pick, which
            // starts from the last element rather than the first.
            if (photo.width > maxSizePhoto.width && photo.height > maxSizePhoto.height) {
                maxSizePhoto = photo
            }
        }
        return maxSizePhoto
    }
    return null
}

fun PendingMessage.layoutPendingMessageRoot(
    context: Context,
    message: PendingMessage,
    nestingLevel: Int,
    indicatorWidthPx: Int,
    lineIndentPx: Int,
    leftOffsetPx: Int,
    rightOffsetPx: Int
) {
    val currentLeftOffsetPx = if (nestingLevel > 0) {
        leftOffsetPx - (indicatorWidthPx * nestingLevel + lineIndentPx + lineIndentPx)
    } else {
        leftOffsetPx
    }

    message.applyContextIndent(context, currentLeftOffsetPx, rightOffsetPx)

    message.message?.fwdMessages?.forEach { fwdMessage ->
        val nextLevel = nestingLevel + 1
        // return@forEach only skips this forward. The remaining forwards and the reply are still
        // laid out.
        if (nextLevel >= 4 && fwdMessage.fwdMessages.isNotEmpty()) {
            return@forEach
        }

        layoutPendingMessageTree(
            context,
            fwdMessage,
            nextLevel,
            indicatorWidthPx,
            lineIndentPx,
            leftOffsetPx,
            rightOffsetPx
        )
    }

    val reply = message.message?.reply_message
    if (reply != null) {
        layoutPendingMessageTree(context, reply, 1, indicatorWidthPx, lineIndentPx, leftOffsetPx, rightOffsetPx)
    }
}

val Context.columnCount: Int
    get() {
        return ColorSettings.opacity
    }

fun Link.openLink(context: Context) {
    openUrl(this.url ?: "", context)
}
