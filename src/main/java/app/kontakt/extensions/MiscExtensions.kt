/*
 * Top-level helpers shared across the app, grouped by the kind of work they do. Several launch
 * activities or dialogs by packing optional values into Intent extras under fixed keys, and the
 * receiving screens must read those same keys back. Others read and write scoped preferences and
 * parse stored JSON, or turn photo size lists into aspect ratios. The rest tint switches, build
 * cache keys, list the attachment picker tabs and restore a pending message from JSON. The helpers
 * share no state of their own; any persistence goes through PrefsHelper or the activities being
 * started.
 */
package app.kontakt.extensions

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Parcelable
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.emoji.DocsTabFragment
import app.emoji.PhotosTabFragment
import app.emoji.VideosTabFragment
import app.settings.PhotoViewerFragment
import app.ui.MessagePostView
import app.util.AppUtils
import app.util.PhotoDownloadUtils
import app.util.PrefsHelper
import app.vk.api.MessagesApi
import attachments.AttachmentTypeProvider
import com.alsarex.kontakt.activity.MessageActivity
import com.alsarex.kontakt.activity.NewPostActivity
import com.alsarex.kontakt.activity.PostActivity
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
import com.alsarex.kontakt.model.PinnedMessage
import com.alsarex.kontakt.model.Poll
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Sticker
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.model.WikiPage
import com.alsarex.kontakt.ui.view.StickerView
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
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
import com.vk.sdk.api.model.VKPhotoSizes
import java.util.Random
import media.CameraFragment
import media.DevicePhotosFragment
import org.json.JSONArray

/**
 * The pinned message travels as an extra only when it is given, so the receiving activity must
 * handle the case where only the id arrives.
 */
fun Context.openPinnedMessage(messageId: Int, pinnedMessage: PinnedMessage? = null) {
    val intent = Intent(this, MessageActivity::class.java)
        .putExtra("message_id", messageId)
    pinnedMessage?.let { intent.putExtra("pinned_message", pinnedMessage) }
    startActivity(intent)
}

/**
 * The animation starts only when the sticker reports one; otherwise nothing happens.
 */
fun playStickerAnimation(stickerView: StickerView, imageView: View) {
    if (stickerView.hasAnimation)
        stickerView.startAnimation()
}

/**
 * Reads a JSON array of pack ids from scoped preferences. A missing or empty value gives an empty
 * list, and "[12, 40]" gives [12, 40]. optInt turns entries that are not numbers into 0, while
 * text that is not a JSON array makes the JSONArray constructor throw.
 */
fun Context.getPaidStickerPacks(): java.util.ArrayList<Int> {
    val jsonArrString = PrefsHelper.getScopedString(this, "paid_stickers_packs", "")

    return if (jsonArrString.isNullOrEmpty()) {
        ArrayList()
    } else {
        val arrList: java.util.ArrayList<Int> = java.util.ArrayList()
        val jsonArr = JSONArray(jsonArrString)
        for (i in 0 until jsonArr.length()) {
            val id: Int = jsonArr.optInt(i)
            arrList.add(id)
        }
        arrList
    }
}

/**
 * The dialog is dismissed before the join request is sent, and the result of the join goes to an
 * ActivityVkCallback built on the given activity.
 */
fun openParsedUri(uriString: String, parsingUri: Activity, di: DialogInterface, want: Int) {
    di.dismiss()
    MessagesApi.joinChatByInviteLink(uriString, ActivityVkCallback(parsingUri))
}

/**
 * Открыть сообщение в отдельном Activity
 */
fun Context.openMessage(message: Message) {
    // The whole message and its id are both stored as extras, so the receiver can show it without
    // loading it again.
    val intent = Intent(this, MessageActivity::class.java)
        .putExtra("message", message)
        .putExtra("message_id", message.id)
    startActivity(intent)
}

/**
 * Compares every element through optString, so numbers match their text form: [1, "a"] contains
 * "1". The scan is linear and stops at the first match.
 */
fun JSONArray.jsonArrayContains(value: String): Boolean {
    for (i in 0 until length()) {
        if (optString(i) == value) {
            return true
        }
    }
    return false
}

/**
 * Works the same way as the sticker pack reader but uses the template categories key: empty gives
 * an empty list, and non-numeric entries become 0.
 */
fun Context.getPaidTemplateCategories(): java.util.ArrayList<Int> {
    val jsonArrString = PrefsHelper.getScopedString(this, "paid_templates_categories", "")
    return if (jsonArrString.isNullOrEmpty()) {
        java.util.ArrayList()
    } else {
        val arrList: java.util.ArrayList<Int> = java.util.ArrayList()
        val jsonArr = JSONArray(jsonArrString)
        for (i in 0 until jsonArr.length()) {
            val id: Int = jsonArr.optInt(i)
            arrList.add(id)
        }
        arrList
    }
}

/**
 * Its parameters have the same shape as DialogInterface.OnClickListener.onClick, so it can be
 * passed as a function reference that only closes the dialog.
 */
fun dismissDialog(di: DialogInterface, want: Int) {
    di.dismiss()
}

/**
 * A zero id or type counts as absent, and so does a null. isAdmin is written only when it is true,
 * and adminLevel only when it is positive. The receiving activity therefore has to supply its own
 * defaults for any key it does not find.
 */
fun Context.startNewPostActivity(userId: Int? = null, groupId: Int? = null, groupType: Int? = null, isAdmin: Boolean = false, adminLevel: Int = 0) {
    val intent = Intent(this, NewPostActivity::class.java)
    userId?.let {
        if (userId != 0)
            intent.putExtra("NewPostActivity.user_id", userId)
    }
    groupId?.let {
        if (groupId != 0)
            intent.putExtra("NewPostActivity.group_id", groupId)
    }
    groupType?.let {
        if (groupType != 0)
            intent.putExtra("NewPostActivity.group_type", groupType)
    }
    if (isAdmin)
        intent.putExtra("is_admin", isAdmin)
    if (adminLevel > 0)
        intent.putExtra("admin_level", adminLevel)
    startActivity(intent)
}

/**
 * Puts the text on the clipboard as a plain-text clip, which replaces the current primary clip.
 * The label defaults to "Copied Text".
 */
fun String.copyToClipboard(context: android.content.Context, label: String? = "Copied Text") {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
    val clip = android.content.ClipData.newPlainText(label, this)
    clipboard.setPrimaryClip(clip)
}

/**
 * Restores a PendingMessage with Gson. Its owner, VK attachment and keyboard attachment fields are
 * polymorphic, so each needs its own RuntimeTypeAdapterFactory.
 */
fun parsePendingMessage(jsonString: String): PendingMessage {
    // Each subtype label is the class's fully qualified name, read from the "owner_type" field.
    // Renaming or moving a class changes that label, so JSON written earlier will no longer match
    // it.
    val ownerTypeAdapterFactory = RuntimeTypeAdapterFactory.of(VKApiOwner::class.java, "owner_type")
        .registerSubtype(User::class.java, User::class.java.name)
        .registerSubtype(Group::class.java, Group::class.java.name)
    // Reading an "attach_type" label that is not registered here makes the factory throw during
    // parsing. Any new attachment class must be added to this list.
    val vkApiAttachmentTypeAdapterFactory = RuntimeTypeAdapterFactory.of(VKAttachments.VKApiAttachment::class.java, "attach_type")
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
    // The keyboard attachment types use their own field, "keyboard_attach_type", so they do not
    // clash with "attach_type" when one object carries both.
    val attachmentTypeAdapterFactory = RuntimeTypeAdapterFactory.of(Attachment::class.java, "keyboard_attach_type")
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
    val pendingMessage = GsonBuilder()
        .registerTypeAdapterFactory(ownerTypeAdapterFactory)
        .registerTypeAdapterFactory(vkApiAttachmentTypeAdapterFactory)
        .registerTypeAdapterFactory(attachmentTypeAdapterFactory)
        .create()
        .fromJson<PendingMessage>(jsonString, object : TypeToken<PendingMessage>() {}.type)
    // parseAttachments runs on the freshly deserialized object before it is handed back to the
    // caller.
    pendingMessage.parseAttachments()
    return pendingMessage
}

/**
 * When the permission is missing, this only sends the request. The photo is not kept, so the
 * caller must call this again after the permission is granted.
 */
fun Activity.savePhoto(photo: Photo) {
    if (hasStoragePermission()) {
        PhotoDownloadUtils.download(this, photo)
    } else {
        requestStoragePermission()
    }
}

fun Context.startNewPostFromShare(
    action: String? = null, type: String? = null,
    uri: Uri? = null, text: String? = null, imageUri: Uri? = null, imageUris: java.util.ArrayList<Parcelable>? = null
) {
    val intent = Intent(this, NewPostActivity::class.java)
    // An empty action is left out just like a null one. Each of the other values is added only
    // when it is not null.
    if (!action.isNullOrEmpty())
        intent.putExtra("action", action)
    uri?.let { intent.putExtra("data", uri) }
    type?.let { intent.putExtra("type", type) }
    text?.let { intent.putExtra("text", text) }
    imageUri?.let { intent.putExtra("imageUri", imageUri) }
    imageUris?.let { intent.putExtra("imageUris", imageUris) }
    startActivity(intent)
}

fun String.extractFileName(): String {
    // Extract file name from the path
    val lastSlashIndex = lastIndexOf('/')
    // With no slash, lastIndexOf returns -1 and the whole string is kept. So "a/b/pic.jpg?x=1"
    // becomes "pic.jpg", and "pic.jpg" stays "pic.jpg".
    var fileName = substring(lastSlashIndex + 1)

    // Remove query parameters (everything after '?' in the filename)
    val questionMarkIndex = fileName.indexOf("?")
    // The test uses > 0, so a name that starts with '?' is kept whole rather than cut down to an
    // empty string.
    if (questionMarkIndex > 0) {
        fileName = fileName.substring(0, questionMarkIndex)
    }

    return fileName
}

fun ClosedRange<Int>.randomInRange(): Int {
    // Both ends are included: for 3..7 this computes nextInt(5) + 3, giving 3 to 7. An empty range
    // such as 5..2 passes a bound that is not positive, and nextInt throws for that.
    return Random().nextInt(this.endInclusive + 1 - this.start) + this.start
}

/**
 * This is a getter, so every read builds a new array of new tab objects. The array order is the
 * tab order: VK photos, docs, videos, device photos, then camera.
 */
val attachmentTabs: Array<AttachmentTypeProvider.AttachmentType>
    get() = arrayOf(
        /**
         * Tab with [PhotosTabFragment]
         */
        object : AttachmentTypeProvider.AttachmentType(
            com.alsarex.kontakt.R.drawable.ic_image_24dp,
            com.alsarex.kontakt.R.string.keyboard_vk_photos
        ) {
            // Each call creates a new fragment instance rather than reusing an earlier one.
            override fun createFragment(): Fragment = PhotosTabFragment()
        },

        /**
         * Tab with [DocsTabFragment]
         */
        object : AttachmentTypeProvider.AttachmentType(
            com.alsarex.kontakt.R.drawable.ic_file_24dp, com.alsarex.kontakt.R.string.keyboard_vk_docs) {
            override fun createFragment(): Fragment = DocsTabFragment()
        },
        object : AttachmentTypeProvider.AttachmentType(
            com.alsarex.kontakt.R.drawable.outline_videocam_24, com.alsarex.kontakt.R.string.keyboard_vk_videos) {
            override fun createFragment(): Fragment = VideosTabFragment()
        },
        object : AttachmentTypeProvider.AttachmentType(
            com.alsarex.kontakt.R.drawable.ic_phone_android_24dp,
            com.alsarex.kontakt.R.string.attachment_photos
        ) {
            override fun createFragment(): Fragment = DevicePhotosFragment()
        },
        object : AttachmentTypeProvider.AttachmentType(
            com.alsarex.kontakt.R.drawable.ic_add_a_photo_24dp,
            com.alsarex.kontakt.R.string.attachment_camera
        ) {
            override fun createFragment(): Fragment = CameraFragment()
        }
    )

/**
 * Returns the first size whose type letter matches, or null when the list has none of that type.
 */
fun VKPhotoSizes.findPhotoSizeByType(type: Char): VKApiPhotoSize? {
    for (size in this) {
        if (size.type == type) {
            return size
        }
    }
    return null
}

fun <T> List<T>.secondOrNull(): T? {
    // Gives the element at index 1 only when there are at least two elements. [a] gives null and
    // [a, b, c] gives b.
    return if (this.isNotEmpty() && this.size >= 2) this[1] else null
}

fun Context.hideStickerPack(id: Int, isVk: Boolean) {
    // VK packs and the other packs are kept under separate preference keys.
    val pref = if (isVk) "hidden_vk_sticker_packs" else "hidden_k_sticker_packs"
    val hidden = this.getHiddenStickerPackIds(isVk).toMutableList()
    // Removes the first occurrence of the id value from the list. An id that is not in the list
    // leaves it unchanged.
    hidden.remove(id)
    // The ids are stored as strings in a set, so duplicates collapse. For example, stored {3, 8}
    // with id 3 writes {"8"}.
    val mutableSet: MutableSet<String> = hidden.mapTo(HashSet<String>()) { it.toString() }
    PrefsHelper.putScopedStringSet(this, pref, mutableSet)
}

fun buildIdKey(ownerId: Int, id: Int): String {
    // Negative owner ids keep their sign: (-5, 12) gives "-5_12".
    return "${ownerId}_${id}"
}

fun buildMixedKey(ownerId: Int, date: Long, id: Int): String {
    // (1, 1700, 4) gives "1_1700_4". The date is written as its full Long value.
    return "${ownerId}_${date}_${id}"
}

fun buildTripleIdKey(ownerId: Int, commentId: Int, itemId: Int): String {
    // The comment id sits in the middle, so (1, 2, 3) gives "1_2_3". The order of the arguments
    // matters for lookups.
    return "${ownerId}_${commentId}_${itemId}"
}

fun Context.getPreferences(name: String, mode: Int): SharedPreferences = getSharedPreferences(name, mode)

/**
 * Takes the first entry in src, in list order, whose type is one of s, m, x, y, z or w. Only when
 * none matches does it divide the photo's own width by its height. Because this is Double
 * division, a zero height gives infinity or NaN instead of throwing.
 */
fun Photo.getPhotoAspectRatio(): Double {
    for (size in src) {
        when (size.type) {
            's', 'm', 'x', 'y', 'z', 'w' ->
                return size.width.toDouble() / size.height
        }
    }
    // fallback
    return width.toDouble() / height
}

/**
 * Unlike the Photo version, the order here is fixed by type priority: an 's' size wins even if an
 * 'm' comes first in the list. A null or empty list, or one with none of these types, gives null.
 */
fun VKPhotoSizes?.getSizesAspectRatio(): Double? {
    if (this != null && this.size > 0) {
        this.findPhotoSizeByType('s')?.let { return it.width.toDouble() / it.height }
        this.findPhotoSizeByType('m')?.let { return it.width.toDouble() / it.height }
        this.findPhotoSizeByType('x')?.let { return it.width.toDouble() / it.height }
        this.findPhotoSizeByType('y')?.let { return it.width.toDouble() / it.height }
        this.findPhotoSizeByType('z')?.let { return it.width.toDouble() / it.height }
        this.findPhotoSizeByType('w')?.let { return it.width.toDouble() / it.height }
    }
    return null
}

fun Context.createPostView(invertedColors: Boolean = true, data: Post, layoutWidth: Int, horizontalMargin: Int): MessagePostView {
    val postView = MessagePostView(this)
    // The width and margin are set before bind, so they are already in place when binding runs.
    postView.layoutWidth = layoutWidth
    postView.horizontalMargin = horizontalMargin
    postView.bind(invertedColors, data)
    return postView
}

fun SwitchCompat.tintSwitch() {
    // Index 0 of each color array applies to the unchecked state and index 1 to the checked state.
    val trackStates = arrayOf(
        intArrayOf(-android.R.attr.state_checked), // unchecked
        intArrayOf(android.R.attr.state_checked)   // checked
    )
    val selectedColor = context.getSelectedColor()
    // The track uses the selected color with its alpha scaled by 0.5, while the thumb uses the
    // plain selected color.
    val selectedDarkened = AppUtils.scaleColorAlpha(context.getSelectedColor(), 0.5f)
    // Both entries are the same color, so the thumb and the track each look the same whether the
    // switch is checked or not.
    val thumbColors = intArrayOf(selectedColor, selectedColor)
    val trackColors = intArrayOf(selectedDarkened, selectedDarkened)

    DrawableCompat.setTintList(DrawableCompat.wrap(thumbDrawable), ColorStateList(trackStates, thumbColors))
    DrawableCompat.setTintList(DrawableCompat.wrap(trackDrawable), ColorStateList(trackStates, trackColors))
}

fun Context.startPostActivity(photo: Photo? = null, video: Video? = null, postComment: Comment? = null, product: Product? = null) {
    val intent = Intent(this, PostActivity::class.java)
    // Only one of photo, video or product is sent, checked in that order. The comment is added on
    // its own, independent of those three.
    if (photo != null)
        intent.putExtra("com.alsarex.kontakt.adapter.PostActivity.photo", photo)
    else if (video != null)
        intent.putExtra("com.alsarex.kontakt.adapter.PostActivity.video", video)
    else if (product != null)
        intent.putExtra("com.alsarex.kontakt.adapter.PostActivity.product", product)
    if (postComment != null)
        intent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.comment", postComment)
    startActivity(intent)
}

/**
 * Code 101 is the request code, so the activity's permission result callback must check for 101 to
 * see this answer.
 */
fun Activity.requestStoragePermission() = ActivityCompat.requestPermissions(
    this,
    arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    ),
    101
)

fun showAttachmentFragment(
    album_id: Int, photo_id: Int, access_key: String?, post: Post? = null,
    message: Message? = null, comment: Comment? = null, fragmentManager: FragmentManager) {
    // The fragment manager is handed to newInstance, and showSafely then displays the viewer built
    // from these ids and the optional post, message or comment.
    PhotoViewerFragment.newInstance(album_id, photo_id, access_key, post, message, comment, fragmentManager)
        .showSafely()
}
