/*
 * Shared helpers for the app's screens. They open activities with intent extras, lay out post and
 * message trees by working out a left offset for each nesting level, serialize pending messages
 * with polymorphic Gson adapters, and build and handle the story popup menu. They also add views
 * for forwards, owners and documents, fill the input fragment with attachment previews, and read
 * preferences that are cached in ColorSettings, UnreadCounters and DrawableCache. Layout goes from
 * a root call into recursive tree walks that stop descending at level 4. NavigationUtils lets
 * callers reach several of these extensions as plain functions.
 */
package app.kontakt.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.data.ColorSettings
import app.data.DrawableCache
import app.util.AppUtils
import app.util.PrefsHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.GroupManageListsActivity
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
import com.alsarex.kontakt.utils.KList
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
import app.ui.PostSignerView
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.ui.ForwardCountView
import app.util.DisplayUtils
import app.vk.api.VKStories
import com.alsarex.kontakt.activity.AboutChatActivity
import com.alsarex.kontakt.activity.SelectConversationActivity
import com.alsarex.kontakt.activity.StoriesViewersActivity
import com.alsarex.kontakt.activity.UserObjectsActivity
import com.alsarex.kontakt.activity.VideoViewerActivity
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Chat
import com.alsarex.kontakt.model.PlayingAudioMessage
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.ui.view.ExpandableTextView
import com.alsarex.kontakt.ui.view.ForwardLinesView
import com.bumptech.glide.RequestManager
import lists.ListUtils
import java.lang.ref.WeakReference
import ui.callback.AttachmentListener
import ui.callback.ErrorSuccessCallback
import ui.callback.MessageClickListener
import ui.callback.MessageListener
import ui.callback.VideoListener
import android.net.Uri
import android.view.ViewGroup
import android.widget.PopupMenu
import app.data.UnreadCounters
import app.ui.AttachmentView
import app.vk.api.GroupsApi
import app.vk.api.VKUsers
import api.APIManager
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.vk.api.model.VKApiGroupsResponse
import com.quavito.flexinput.fragment.FlexInputFragment
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import androidx.fragment.app.FragmentManager
import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.TemplateCategory
import org.json.JSONArray
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

/**
 * The vk flag picks which preference set is read. A missing set gives an empty list. Each stored
 * string is parsed with toInt, so a non-numeric entry throws NumberFormatException. The result
 * follows the set's iteration order.
 */
fun Context.getHiddenStickerPackIds(vk: Boolean): List<Int> {
    val preferenceKey = if (vk) "hidden_vk_sticker_packs" else "hidden_k_sticker_packs"
    val ids = PrefsHelper.getScopedStringSet(this, preferenceKey) ?: return emptyList()
    val result = ArrayList<Int>(ids.size)
    for (id in ids) {
        result.add(id.toInt())
    }
    return result
}

/**
 * Starts the pending-message layout at nesting level 0, so this message keeps leftOffsetPx
 * unchanged. The 6 dp indicator width and 2 dp line indent are converted to pixels here and used
 * by every deeper level.
 */
fun PendingMessage.layoutPendingMessage(context: Context, leftOffsetPx: Int, rightOffsetPx: Int) {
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

/**
 * The group travels as a parcelable under the key that GroupActivity is expected to read.
 */
fun Context.openGroup(group: Group) {
    startActivityWithParcelables(GroupActivity::class.java, mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.group" to group))
}

/**
 * A null owner adds nothing. Otherwise a full-width, wrap-content PostSignerView bound to the
 * owner is appended after the existing children.
 */
fun LinearLayoutCompat.addOwnerView(owner: VKApiOwner?) {
    owner?.let {
        val context = context
        val ownerView = PostSignerView(context)
        ownerView.layoutParams = LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        )
        ownerView.bind(it)
        addView(ownerView)
    }
}

/**
 * The match is exact and case-sensitive, and it expects the extension without a dot. "jpg" gets
 * the image icon, but "JPG" or ".jpg" fall through to the general icon.
 */
@DrawableRes
fun String.getFileIconRes(): Int {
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

/**
 * Gives this post and every repost below it the same offsets, with indent from the default scale
 * factor. Nesting adds no extra indent, and the depth is limited only by the repost chain in the
 * data.
 */
fun Post.layoutPostTree(leftOffsetPx: Int, rightOffsetPx: Int) {
    applyDefaultIndent(leftOffsetPx, rightOffsetPx)
    for (repost in reposts) {
        repost.layoutPostTree(leftOffsetPx, rightOffsetPx)
    }
}

/**
 * The group goes in twice, as a parcelable and as its id under the user_id key. The entity id is
 * sent as a string under the tab key.
 */
fun Context.openGroupObjects(group: Group, entityId: Int, isAdmin: Boolean, accountType: Int) {
    val intent = Intent(this, GroupObjectsActivity::class.java)
    intent.putExtra("com.alsarex.kontakt.activity.GroupObjectsActivity.group", group)
    intent.putExtra("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id", group.id)
    intent.putExtra("com.alsarex.kontakt.activity.GroupObjectsActivity.tab", entityId.toString())
    intent.putExtra("is_admin", isAdmin)
    intent.putExtra("admin_level", accountType)
    startActivity(intent)
}

/**
 * A null group opens nothing. The admin flags come from the group itself, not from the caller.
 */
fun Context.openGroupManagement(group: Group?) {
    group ?: return
    val intent = Intent(this, GroupManageListsActivity::class.java)
    intent.putExtra("group_id", group.id)
    intent.putExtra("is_admin", group.is_admin)
    intent.putExtra("admin_level", group.admin_level)
    startActivity(intent)
}

/**
 * Shows the story with an empty KList. onSuccess fires as soon as showStory returns, not after any
 * result from the viewer.
 */
fun openStory(activity: FragmentActivity, view: View, story: Story, callback: APIManager.ActionCallback?) {
    activity.supportFragmentManager.showStory(story, KList())
    callback?.onSuccess()
}

/**
 * Every album whose id equals the photo's album_id gets the photo as its thumb. When nothing
 * matches, the list is left unchanged.
 */
fun VKList<Album>.setAlbumThumb(photo: Photo) {
    for (album in this) {
        if (photo.album_id == album.id) {
            album.thumb = photo
        }
    }
}

/**
 * The drawable is loaded lazily into the shared DrawableCache field, and later calls return that
 * same instance whatever Context they use. If getDrawable yields null, the next call tries again.
 */
fun Context.getPlayCircleIcon(): Drawable? {
    if (DrawableCache.placeholderDrawable == null) {
        DrawableCache.placeholderDrawable = ContextCompat.getDrawable(
            this,
            R.drawable.outline_play_circle_outline_24
        )
    }
    return DrawableCache.placeholderDrawable
}

/**
 * Same walk as layoutPostTree, but the 2 dp indent is converted through the given context at each
 * level.
 */
fun Post.layoutPostTreeInContext(context: Context, leftOffsetPx: Int, rightOffsetPx: Int) {
    applyContextIndent(context, leftOffsetPx, rightOffsetPx)
    for (repost in reposts) {
        repost.layoutPostTreeInContext(context, leftOffsetPx, rightOffsetPx)
    }
}

/**
 * The entity id goes under the UserObjectsActivity user_id key and the tab under the
 * GroupObjectsActivity tab key.
 */
fun Context.openGroupsAdmin(entityId: Int, tab: String) {
    val intent = Intent(this, GroupsAdminActivity::class.java)
    intent.putExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user_id", entityId)
    intent.putExtra("com.alsarex.kontakt.activity.GroupObjectsActivity.tab", tab)
    startActivity(intent)
}

/**
 * The indent comes from AppUtils.scaleByFactor(2) instead of a dp conversion, so its size depends
 * on that helper's factor, not on a Context.
 */
fun CollageSource.applyDefaultIndent(leftOffsetPx: Int, rightOffsetPx: Int) {
    val indentPx = AppUtils.scaleByFactor(2)
    layoutCollage(leftOffsetPx, rightOffsetPx, indentPx)
}

/**
 * A new Gson is built on every call. Each RuntimeTypeAdapterFactory writes the subtype label, the
 * class's fully qualified name, into its named type field. Moving or renaming a registered class
 * therefore changes the JSON, and whatever reads it back must register the same labels.
 * Serializing a subtype that is not registered makes the factory throw JsonParseException.
 */
fun serializePendingMessage(pendingMessage: PendingMessage): String {
    var apiOwnerFactory = RuntimeTypeAdapterFactory
        .of(VKApiOwner::class.java, "owner_type")
        .registerSubtype(User::class.java, User::class.java.name)
        .registerSubtype(Group::class.java, Group::class.java.name)

    // Attachments are written with an "attach_type" label so that the concrete VKApiAttachment
    // subclass can be restored from JSON.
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

    // Input-side attachments use their own label field, "keyboard_attach_type", so their labels
    // cannot clash with the VK attachment labels.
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

    // Gson checks the registrations made last first. If a type appears in both lists, the Message
    // adapter registered below takes precedence over this one and over the runtime factories.
    for (serializer in PendingMessage.getGsonSerializers()) {
        gsonBuilder = gsonBuilder.registerTypeAdapter(serializer.first, serializer.second)
    }

    for (serializer in Message.getGsonSerializers()) {
        gsonBuilder = gsonBuilder.registerTypeAdapter(serializer.first, serializer.second)
    }

    return gsonBuilder.create().toJson(pendingMessage)
}

/**
 * This extension works on the message parameter, not on its receiver. Recursive calls reuse the
 * same receiver.
 */
fun Message.layoutMessageTree(
    context: Context,
    message: Message,
    nestingLevel: Int,
    indicatorWidthPx: Int,
    lineIndentPx: Int,
    leftOffsetPx: Int,
    rightOffsetPx: Int
) {
    // Level 0 keeps the base offset. For deeper levels the offset shrinks by one indicator per
    // level plus two line indents. For example, with base 100, indicator 6, indent 2 and level 2:
    // 100 − (12 + 4) = 84.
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
        // The original leftOffsetPx is passed down, not the reduced one, so each level subtracts
        // from the same base instead of compounding.
        layoutMessageTree(context, fwd, nextLevel, indicatorWidthPx, lineIndentPx, leftOffsetPx, rightOffsetPx)
    }

    val reply = message.reply_message
    if (reply != null) {
        // The reply is laid out from the message's reply_message, always at the level-1 offset.
        // Its own forwards and reply are not visited.
        val replyOffsetPx = leftOffsetPx - (indicatorWidthPx * 1 + lineIndentPx + lineIndentPx)
        reply.applyContextIndent(context, replyOffsetPx, rightOffsetPx)
    }
}

/**
 * The first non-null object wins, checked in the order photo, video, post, comment. For comments,
 * type picks the likes type. An unknown type passes through unchanged and a null type becomes "".
 * With no object at all, the screen still opens, with owner 0, id 0 and an empty type.
 */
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
            // The mapping applies only to comments, because photo, video and post already have
            // fixed types in the branches above.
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
            ownerId = 0
            entityId = 0
            entityType = ""
        }
    }

    openLikesReposts(entityType, ownerId, entityId, repostsOnly)
}

/**
 * Converts 2 dp to pixels through the context and hands the offsets to layoutCollage.
 */
fun CollageSource.applyContextIndent(context: Context, leftOffsetPx: Int, rightOffsetPx: Int) {
    val indentPx = AppUtils.dpIntToPx(context, 2)
    layoutCollage(leftOffsetPx, rightOffsetPx, indentPx)
}

/**
 * A missing "theme" preference counts as "day". Any value other than the three known names gets
 * the base dark style.
 */
@StyleRes
fun Activity.getThemeStyleRes(): Int {
    return when (PrefsHelper.getScopedString(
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

/**
 * Applies the same per-level offset rule and level-4 cutoff as layoutMessageTree. Unlike there,
 * the reply is walked recursively at level 1, so its own forwards and reply are laid out too. Each
 * nested reply restarts at level 1, so a reply chain keeps one offset and is bounded only by the
 * data.
 */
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
        if (nextLevel >= 4 && fwd.fwdMessages.isNotEmpty()) {
            continue
        }
        layoutPendingMessageTree(context, fwd, nextLevel, indicatorWidthPx, lineIndentPx, leftOffsetPx, rightOffsetPx)
    }

    val reply = message.reply_message
    if (reply != null) {
        layoutPendingMessageTree(context, reply, 1, indicatorWidthPx, lineIndentPx, leftOffsetPx, rightOffsetPx)
    }
}

/**
 * repostsOnly defaults to false, so callers that omit it open the likes view rather than reposts
 * only.
 */
fun Context.openLikesReposts(type: String, ownerId: Int, objectId: Int, repostsOnly: Boolean = false) {
    val intent = Intent(this, LikesRepostsActivity::class.java)
    intent.putExtra("type", type)
    intent.putExtra("owner_id", ownerId)
    intent.putExtra("object_id", objectId)
    intent.putExtra("LikesRepostsActivity.repostsOnly", repostsOnly)
    startActivity(intent)
}

/**
 * The coroutine starts on the main dispatcher. The account change runs on IO, and logout runs back
 * on main only after it completes.
 */
fun Activity.changeAccount(accountId: Int, callback: ChangeAccountCallback? = null) {
    CoroutineScope(Dispatchers.Main).launch {
        withContext(Dispatchers.IO) {
            ChangeAccountAction(accountId).execute()
        }
        logout(this@changeAccount, accountId)
    }
}

/**
 * Starts from the last entry and replaces it only with a size that is strictly larger in both
 * width and height. For sizes [(100,200), (300,150)] the start is (300,150). (100,200) is not
 * larger in both, so (300,150) is returned. An empty list gives null.
 */
fun VKPhotoSizes.getLargestPhotoSize(): VKApiPhotoSize? {
    if (size > 0) {
        var maxSizePhoto = last()
        for (photo in this) {
            if (photo.width > maxSizePhoto.width && photo.height > maxSizePhoto.height) {
                maxSizePhoto = photo
            }
        }
        return maxSizePhoto
    }
    return null
}

/**
 * Lays out the pending message itself at the computed offset, then walks the Message it wraps.
 * When message.message is null, no forwards or reply are visited.
 */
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

    // return@forEach skips only the current forward, like continue. A deep forward that has
    // forwards of its own is left out of the layout.
    message.message?.fwdMessages?.forEach { fwdMessage ->
        val nextLevel = nestingLevel + 1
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

    // The reply is laid out at level 1 through the tree walk. With the 6 dp and 2 dp values from
    // layoutPendingMessage, its offset is leftOffsetPx minus (6 dp + 4 dp) in pixels.
    val reply = message.message?.reply_message
    if (reply != null) {
        layoutPendingMessageTree(context, reply, 1, indicatorWidthPx, lineIndentPx, leftOffsetPx, rightOffsetPx)
    }
}

/**
 * Reads ColorSettings.getBubbleAlpha() on every access. The Context receiver only scopes the
 * property.
 */
val Context.bubbleAlpha: Int
    get() {
        return ColorSettings.getBubbleAlpha()
    }

/**
 * A null url is passed on as an empty string, not skipped.
 */
fun Link.openLink(context: Context) {
    (this.url ?: "").openUrl(context)
}

/**
 * Handles a chosen item from the story menu. photo and video are taken from the story when the
 * menu is built. A photo takes precedence over a video wherever both could apply.
 */
private fun onStoryMenuItemClick(
        activity: Activity,
        story: Story,
        photo: Photo?,
        view: View,
        video: Video?,
        callback: ErrorSuccessCallback<Int>?,
        item: MenuItem
): Boolean = item.run {
    when (itemId) {
        R.id.share -> {
            val intent = Intent(activity, SelectConversationActivity::class.java)
            // The shared link joins the story's owner_id and id with an underscore and sends it as
            // text to the conversation picker.
            intent.putExtra("text", "https://m.vk.com/story${story.owner_id}_${story.id}")
            activity.startActivity(intent)
        }
        R.id.download -> {
            photo?.let { photo ->
                activity.savePhoto(photo)
            }
        }
        // All five quality items share one branch. The item id is passed on so that downloadVideo
        // can tell which quality was picked.
        R.id.downloadMp41080, R.id.downloadMp4720, R.id.downloadMp4480, R.id.downloadMp4360, R.id.downloadMp4240 -> {
            video?.let { video ->
                activity.downloadVideo(video, itemId)
            }
        }
        R.id.storyCopyLink -> {
            if (photo != null) {
                // The link is the src of the largest photo size as picked by getLargestPhotoSize,
                // or null when the photo has no sizes.
                val url: String? = photo.src?.let { vkApiPhotoSizes ->
                    return@let vkApiPhotoSizes.getLargestPhotoSize()?.src
                }
                if (!url.isNullOrEmpty()) {
                    url.copyToClipboard(view.context)
                    Toast.makeText(view.context, R.string.copied, Toast.LENGTH_SHORT).show()
                }
            } else if (video != null) when {
                !video.mp4_1080.isNullOrEmpty() -> {
                    video.mp4_1080!!.copyToClipboard(view.context)
                }
                !video.mp4_720.isNullOrEmpty() -> {
                    video.mp4_720!!.copyToClipboard(view.context)
                }
                !video.mp4_480.isNullOrEmpty() -> {
                    video.mp4_480!!.copyToClipboard(view.context)
                }
                !video.mp4_360.isNullOrEmpty() -> {
                    video.mp4_360!!.copyToClipboard(view.context)
                }
                !video.mp4_240.isNullOrEmpty() -> {
                    video.mp4_240!!.copyToClipboard(view.context)
                }
            }
        }
        R.id.storyDelete -> {
            // The result reaches the caller's callback through StoriesDeleteCallback, built with
            // the activity.
            VKStories.deleteStory(story.owner_id, story.story_id, StoriesDeleteCallback(callback, activity))
        }
        R.id.openInApp -> {
            if (photo != null) {
                val url: String? = photo.src?.let { vkApiPhotoSizes ->
                    return@let vkApiPhotoSizes.getLargestPhotoSize()?.src
                }
                if (!url.isNullOrEmpty()) {
                    url!!.openUrl(view.context)
                }
            } else if (video != null) when {
                !video.mp4_1080.isNullOrEmpty() -> {
                    video.mp4_1080!!.openUrl(view.context)
                }
                !video.mp4_720.isNullOrEmpty() -> {
                    video.mp4_720!!.openUrl(view.context)
                }
                !video.mp4_480.isNullOrEmpty() -> {
                    video.mp4_480!!.openUrl(view.context)
                }
                !video.mp4_360.isNullOrEmpty() -> {
                    video.mp4_360!!.openUrl(view.context)
                }
                !video.mp4_240.isNullOrEmpty() -> {
                    video.mp4_240!!.openUrl(view.context)
                }
            }
        }
        R.id.hide -> {
            // The owner is wrapped in a one-element list. The result goes to the callback together
            // with the anchor view.
            VKStories.banOwner(ListUtils.toList(story.owner_id), StoriesBannedCallback(callback, view))
        }
        R.id.storyWhoViewed -> {
            val intent = Intent(activity, StoriesViewersActivity::class.java)
            intent.putExtra("ownerId", story.owner_id)
            intent.putExtra("story", story)
            activity.startActivity(intent)
        }
    }

    // Returns false for every item, including ids that none of the branches match.
    return@run false
}

/**
 * The user goes in as a parcelable and also by id. The tab is sent as an Int here, unlike the
 * string tab used for groups.
 */
fun Context.openUserObjects(user: User, tab: Int) {
    val intent = Intent(this, UserObjectsActivity::class.java)
    intent.putExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user", user)
    intent.putExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user_id", user.id)
    intent.putExtra("com.alsarex.kontakt.activity.UserObjectsActivity.tab", tab)
    startActivity(intent)
}

/**
 * Appends one ForwardLinesView for each forward of forwardingMessage, going depth-first: a
 * forward's view is followed by the views of its nested forwards before the next sibling. Nesting
 * shows up as narrower views with a larger margin, not as nested layouts.
 */
fun LinearLayoutCompat.addForwardedMessages(
        autoPlayGifs: Boolean,
        parentMessage: Message,
        forwardingMessage: Message,
        level: Int,
        width: Int,
        startStartMargin: Int,
        endStartMargin: Int,
        messageMargins: Int,
        playingAudioMessage: PlayingAudioMessage?,
        isOutgoing: Boolean,
        glide: RequestManager,
        messageListener: WeakReference<MessageListener>?,
        photoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
        videoListener: WeakReference<VideoListener>?,
        attachmentListener: WeakReference<AttachmentListener>?,
        expandableTextListener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
        messageClickListener: WeakReference<MessageClickListener>?
) {
    val metrics = context.resources.displayMetrics
    // The height left for content is the display height minus both edge margins, the status bar,
    // getActionBarSize() and DisplayUtils.getActionBarHeight().
    val screenHeight = metrics.heightPixels - (context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + context.resources.getDimensionPixelSize(R.dimen.right_edge_margin) + DisplayUtils.getStatusBarHeight(context) + context.getActionBarSize() + DisplayUtils.getActionBarHeight(context))
    for (f in forwardingMessage.fwdMessages) {
        ForwardLinesView(context).apply {
            layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
            this.screenHeight = screenHeight
            // For width 1000, level 1, endStartMargin 20 and messageMargins 8, layoutWidth is 1000
            // − 36 = 964 and horizontalMargin is startStartMargin + 36. The same amount is taken
            // from the width and added to the margin.
            this.layoutWidth = width - (level * endStartMargin + messageMargins + messageMargins)
            this.horizontalMargin = startStartMargin + (level * endStartMargin + messageMargins + messageMargins)
            bind(autoPlayGifs, parentMessage, f, level, isOutgoing, glide, playingAudioMessage, messageListener, photoClickListener, videoListener, attachmentListener, expandableTextListener, messageClickListener)
        }.run {
            this@addForwardedMessages.addView(this)
        }

        // From the fourth level on, deeper forwards are shown as a single counter view
        if (level + 1 >= 4 && f.fwdMessages.isNotEmpty()) {
            ForwardCountView(context).apply {
                layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
                bind(f, isOutgoing, level + 1, messageClickListener)
            }.run {
                this@addForwardedMessages.addView(this)
            }
        } else {
            // The recursion passes the original width and margins, so every level derives its size
            // from the same base values.
            addForwardedMessages(autoPlayGifs, parentMessage, f, level + 1, width, startStartMargin, endStartMargin, messageMargins, playingAudioMessage, isOutgoing, glide, messageListener, photoClickListener, videoListener, attachmentListener, expandableTextListener, messageClickListener)
        }
    }
}

fun Context.isColoredLinksEnabled(): Boolean {
    // The coloredLinks value is a cached flag: -1 means not read yet, then 1 or 0 is
    // stored from the "colored_links" preference, which defaults to true. Later calls skip the
    // preference lookup.
    if (ColorSettings.getColoredLinks() == -1) ColorSettings.setColoredLinks(if (PrefsHelper.getScopedBoolean(applicationContext, "colored_links", true)) 1 else 0)
    return ColorSettings.getColoredLinks() == 1
}

/**
 * Opens nothing only when there is neither a chat id nor a chat. The chat parcelable is added only
 * when it is present.
 */
fun Context.openAboutChat(chatId: Int, chat: Chat?) {
    if (chatId == 0 && chat == null) return
    val intent = Intent(this, AboutChatActivity::class.java)
    intent.putExtra("com.alsarex.kontakt.activity.AboutChatActivity.chat_id", chatId)
    chat?.let {
        intent.putExtra("com.alsarex.kontakt.activity.AboutChatActivity.chat", chat)
    }
    startActivity(intent)
}

/**
 * A fragment without a context opens nothing. The viewer is always started with is_admin set to
 * false.
 */
fun Fragment.openVideoViewer(video: Video) {
    context?.let { context ->
        val intent = Intent(context, VideoViewerActivity::class.java)
        intent.putExtra("VideoViewerFragment.is_admin", false)
        intent.putExtra("VideoViewerFragment.video", video)
        context.startActivity(intent)
    }
}


/**
 * Used when the "autoPlayGifs" preference has never been written.
 */
private const val AUTO_PLAY_GIFS_DEFAULT = true

fun Context.openUserProfile(user: User) {
    startActivityWithParcelables(UserActivity::class.java, mapOf("com.alsarex.kontakt.adapter.user" to user))
}

/**
 * A null or empty list adds nothing. Otherwise one AttachmentView per document is appended in list
 * order, all sharing the same glide and listener.
 */
fun ViewGroup.addDocViews(
        invertedColors: Boolean = false,
        list: VKList<Doc>?,
        glide: RequestManager,
        reference: WeakReference<AttachmentListener>?
) {
    if (list.isNullOrEmpty())
        return

    for (item in list) {
        val view = AttachmentView(context).apply {
            bindDocument(invertedColors, item, glide, reference)
        }
        addView(view)
    }
}

/**
 * Text no longer than maxLength is returned as it is. Longer text is cut and "..." is appended, so
 * the result can be up to maxLength + 3 characters long. "abcdef".truncateText(3) gives "abc...".
 * A negative maxLength on non-empty text makes substring throw.
 */
fun String.truncateText(maxLength: Int): String {
    var text = this
    if (text.length > maxLength) {
        text = text.substring(0, maxLength)
        text = "$text..."
    }
    return text
}

fun Context.isAutoPlayGifs(): Boolean {
    // The preference is read only while autoPlayGifs is -1; the answer is true only when
    // autoPlayGifs holds 1.
    if (UnreadCounters.autoPlayGifs == -1) {
        val autoPlay = PrefsHelper.getScopedBoolean(
            applicationContext,
            "autoPlayGifs",
            AUTO_PLAY_GIFS_DEFAULT
        )
        UnreadCounters.autoPlayGifs = if (autoPlay) 1 else 0
    }
    return UnreadCounters.autoPlayGifs == 1
}

/**
 * Builds the story popup menu, sets which items are visible from the story and the current user,
 * and sends clicks to onStoryMenuItemClick. Every lookup is null-safe, so ids missing from the
 * menu resource are skipped.
 */
fun Activity.showStoryMenu(
        anchorView: View,
        story: Story,
        callback: ErrorSuccessCallback<Int>?
) {

    val popupMenu = PopupMenu(anchorView.context, anchorView)
    popupMenu.inflate(R.menu.story_menu)

    val whoViewed = popupMenu.menu.findItem(R.id.storyWhoViewed)
    val open = popupMenu.menu.findItem(R.id.openInApp)
    val copyLink = popupMenu.menu.findItem(R.id.storyCopyLink)
    val delete = popupMenu.menu.findItem(R.id.storyDelete)
    val hide = popupMenu.menu.findItem(R.id.hide)
    val photoDl = popupMenu.menu.findItem(R.id.download)
    val videoDlMp41080 = popupMenu.menu.findItem(R.id.downloadMp41080)
    val videoDlMp4720 = popupMenu.menu.findItem(R.id.downloadMp4720)
    val videoDlMp4480 = popupMenu.menu.findItem(R.id.downloadMp4480)
    val videoDlMp4360 = popupMenu.menu.findItem(R.id.downloadMp4360)
    val videoDlMp4240 = popupMenu.menu.findItem(R.id.downloadMp4240)

    // Only the story's owner sees the viewers and delete items, and only other users see hide.
    // Each user therefore gets exactly one of the two sets.
    whoViewed?.isVisible = APIManager.getUserId() == story.owner_id
    delete?.isVisible = APIManager.getUserId() == story.owner_id
    hide?.isVisible = APIManager.getUserId() != story.owner_id

    val photo: Photo? = story.photo
    val video: Video? = story.video

    // A photo takes precedence over a video. A video quality item is shown only when its URL is
    // present.
    if (photo != null) {
        photoDl?.isVisible = true
        videoDlMp41080?.isVisible = false
        videoDlMp4720?.isVisible = false
        videoDlMp4480?.isVisible = false
        videoDlMp4360?.isVisible = false
        videoDlMp4240?.isVisible = false
    } else if (video != null) {
        videoDlMp41080?.isVisible = !video.mp4_1080.isNullOrEmpty()
        videoDlMp4720?.isVisible = !video.mp4_720.isNullOrEmpty()
        videoDlMp4480?.isVisible = !video.mp4_480.isNullOrEmpty()
        videoDlMp4360?.isVisible = !video.mp4_360.isNullOrEmpty()
        videoDlMp4240?.isVisible = !video.mp4_240.isNullOrEmpty()
        // The quality items sit in the download item's submenu, so it shows when one of them does.
        photoDl?.isVisible = photoDl?.subMenu?.hasVisibleItems() == true
    } else {
        photoDl?.isVisible = false
        videoDlMp41080?.isVisible = false
        videoDlMp4720?.isVisible = false
        videoDlMp4480?.isVisible = false
        videoDlMp4360?.isVisible = false
        videoDlMp4240?.isVisible = false
    }

    // The listener receives the photo and video read above, so the click handler follows the same
    // photo-first rule as the visibility logic.
    popupMenu.setOnMenuItemClickListener { item ->
        onStoryMenuItemClick(this, story, photo, anchorView, video, callback, item)
    }
    popupMenu.show()
}

/**
 * The sign of ownerId chooses the lookup. Positive ids fetch a user and open their objects at tab.
 * Negative ids fetch the group by its negated id, given as a string, and open it at groupTab. Zero
 * does nothing. Results arrive in the callbacks, where an empty result or a failure only shows a
 * toast.
 */
fun Context.showOwnerInfo(ownerId: Int, tab: Int, groupTab: Int) {
    if (ownerId > 0) {
        VKUsers.getByIdsAsync(
            listOf(ownerId),
            callback = object : VKApiCallback<List<User>> {
                override fun success(result: List<User>) {
                    if (result.isEmpty()) {
                        applicationContext?.let {
                            Toast.makeText(it, "Error while getting user info", Toast.LENGTH_SHORT).show()
                        }
                        return
                    }
                    val user = result.first()
                    openUserObjects(user, tab)
                }

                override fun fail(error: VKApiExecutionException) {
                    applicationContext?.let {
                        Toast.makeText(it, error.message ?: "Error while getting user info", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
    } else if (ownerId < 0) {
        GroupsApi.getByIds(
            listOf((-ownerId).toString()),
            object : VKApiCallback<VKApiGroupsResponse> {
                override fun success(result: VKApiGroupsResponse) {
                    if (result.items.isEmpty()) {
                        applicationContext?.let {
                            Toast.makeText(it, "Error while getting user info", Toast.LENGTH_SHORT).show()
                        }
                        return
                    }
                    val group = result.items.first()
                    // groupTab is passed as the entity id, so it reaches GroupObjectsActivity as
                    // its string tab extra.
                    openGroupObjects(
                        group,
                        groupTab,
                        group.is_admin,
                        group.admin_level
                    )
                }

                override fun fail(error: VKApiExecutionException) {
                    applicationContext?.let {
                        Toast.makeText(it, error.message ?: "Error while getting group info", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
    }
}

/**
 * Converts the listed VK objects into input items. They are added in this order: forwards, posts,
 * photos, videos, docs, audios, gifs, polls, links, albums, notes. A null context returns before
 * anything is added.
 */
fun FlexInputFragment.addAttachmentsToInput(
        ctx: Context?,
        fwdMessages: VKList<Message> = VKList(),
        posts: VKList<Post> = VKList(),
        comments: VKList<CommentAttachment> = VKList(),
        photos: VKList<Photo> = VKList(),
        videos: VKList<Video> = VKList(),
        docs: VKList<Doc> = VKList(),
        audios: VKList<Audio> = VKList(),
        gifs: VKList<Doc> = VKList(),
        polls: VKList<Poll> = VKList(),
        links: VKList<Link> = VKList(),
        albums: VKList<Album> = VKList(),
        notes: VKList<Note> = VKList(),
        audioMessages: VKList<AudioMessage> = VKList(),
        graffities: VKList<Graffiti> = VKList(),
        graffitiesDocs: VKList<Doc> = VKList()
) {
    ctx ?: return

    // The preview width passed to pickPhotoSize comes from the photo preview height dimension, run
    // through dpToPx.
    val width = AppUtils.dpToPx(ctx, resources.getDimension(R.dimen.photo_attachment_preview_height))

    fwdMessages.forEach { addForwardMessage(it) }
    posts.forEach { addPost(it) }

    photos.forEach {
        // When no size fits, the photo is still added, with an empty preview URL.
        val photoUrl = pickPhotoSize(width, it.src)?.src ?: ""
        addItem(KeyboardVKPhoto(it.id.toLong(), photoUrl, it))
    }
    videos.forEach {
        // The first non-empty thumbnail is used, trying 320, then 130, then 640. With none
        // available, the generic video icon resource is used instead.
        val videoUrl = when {
            it.photo_320.isNotEmpty() -> it.photo_320
            it.photo_130.isNotEmpty() -> it.photo_130
            it.photo_640.isNotEmpty() -> it.photo_640
            else -> null
        }
        val uri = videoUrl?.let { url -> Uri.parse(url) } ?: AppUtils.resourceUri(R.drawable.icon_file_video)
        addItem(KeyboardVKVideo(it.id.toLong(), uri, it))
    }
    docs.forEach {
        val correctPhoto = it.correctPhoto
        // A document's own preview is used when present. Otherwise its extension picks an icon
        // through getFileIconRes.
        val uri = if (correctPhoto?.isNotEmpty() == true) {
            Uri.parse(correctPhoto)
        } else {
            val resourceId = it.ext.getFileIconRes()
            AppUtils.resourceUri(resourceId)
        }
        val attach = KeyboardVKDoc(it.id.toLong(), uri, it).apply { docId = it.size }
        addItem(attach)
    }
    audios.forEach { addItem(KeyboardVkAudio(it.id.toLong(), it.title, it.artist, "", it)) }
    gifs.forEach {
        // The elvis binds tighter than the comparison, so a null photo counts as 0 sizes and
        // leaves the gif icon in place.
        val gifUrl = if (it.photo?.size ?: 0 > 0) pickPhotoSize(
                width,
                it.photo
        ) else null
        val uri = gifUrl?.let { size -> Uri.parse(size.src) }
                ?: AppUtils.resourceUri(R.drawable.icon_file_gif)
        addItem(KeyboardVkGif(it.id.toLong(), uri, it))
    }
    polls.forEach { addItem(KeyboardVkPoll(it.id.toLong(), "", it)) }
    links.forEach { addItem(KeyboardVkLink(it.id.toLong(), it.url, "", "", it)) }
    albums.forEach { addItem(KeyboardVkAlbum(it.id.toLong(), "", it)) }
    notes.forEach { addItem(KeyboardVkNote(it.id.toLong(), "", it)) }
}

/**
 * Peer ids above this constant are treated as chats by isChatPeerId.
 */
private const val SHIFT = 2000000000L

/**
 * True only when peerId is strictly greater than SHIFT. 2000000001 gives true, while 2000000000
 * and any user id below it give false.
 */
fun isChatPeerId(peerId: Long): Boolean = (peerId - SHIFT) > 0

fun goBackOrFinish(activity: Activity) = activity.navigateBack()

/**
 * Each member forwards a single call to an extension or top-level function, passing its first
 * argument as the receiver, and holds no state. Some names differ from the function they reach,
 * such as isOfflineMode calling isOffline.
 */
object NavigationUtils {

    fun getSelectedColor(context: Context): Int = context.getSelectedColor()

    fun getToolbarColor(context: Context): Int = context.getToolbarColor()

    fun applyTheme(activity: Activity) = activity.applyTheme()

    fun applySystemBarColors(activity: Activity) = activity.applySystemBarColors()

    // applyBarColors and applyAppBarStyle reach the same applyAppBarColor. Only applyBarColors
    // passes the tab layout along.
    fun applyBarColors(context: Context, appBarLayout: AppBarLayout?, toolbar: Toolbar?, tabLayout: TabLayout?) =
        context.applyAppBarColor(appBarLayout, toolbar, tabLayout)

    fun applyAppBarStyle(context: Context, appBarLayout: AppBarLayout?, toolbar: Toolbar?) =
        context.applyAppBarColor(appBarLayout, toolbar)

    fun goBackOrFinish(activity: Activity) = activity.navigateBack()

    fun getThemeStyleRes(activity: Activity): Int = activity.getThemeStyleRes()

    fun getActivityThemeId(activity: Activity): Int = activity.getThemeId()

    fun isColoredLinksEnabled(context: Context): Boolean = context.isColoredLinksEnabled()

    fun isNightTheme(context: Context): Boolean = context.isNightTheme()

    fun isOfflineMode(context: Context): Boolean = context.isOffline()

    fun resolveAttrResourceId(context: Context, attr: Int): Int = context.getAttrResourceId(attr)

    fun resolveDrawableAttr(context: Context, attr: Int): Drawable? = context.resolveDrawableAttr(attr)

    fun jsonArrayContains(array: JSONArray, value: String): Boolean = array.jsonArrayContains(value)

    fun pluralize(count: Int, endings: Array<String>): String = count.pluralize(endings)

    fun formatCount(count: Int): String = count.formatCount()

    fun openSettingsPage(context: Context, pageName: String) = context.openSettingsPage(pageName)

    fun openVideoViewer(fragment: Fragment, video: Video) = fragment.openVideoViewer(video)

    fun shareProductToChat(context: Context, text: String, product: Product) = context.shareProductToChat(text, product)

    fun writeRewardedCategory(activity: Activity, category: TemplateCategory) = activity.writeRewardedCategory(category)

    fun writeRewardedStickersPack(activity: Activity, pack: KStickersPack) = activity.writeRewardedStickersPack(pack)

    fun layoutPostTreeInContext(post: Post, context: Context, leftOffsetPx: Int, rightOffsetPx: Int) =
        post.layoutPostTreeInContext(context, leftOffsetPx, rightOffsetPx)

    // The fully qualified name calls the top-level function, not this member of the same name,
    // which would otherwise call itself.
    fun showAttachmentFragment(
        album_id: Int, photo_id: Int, access_key: String?, post: Post?,
        message: Message?, comment: Comment?, fragmentManager: FragmentManager
    ) = app.kontakt.extensions.showAttachmentFragment(album_id, photo_id, access_key, post, message, comment, fragmentManager)
}
