package app.kontakt.extensions

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast
import app.data.UnreadCounters
import app.ui.AttachmentView
import app.util.AppUtils
import app.util.PrefsHelper
import app.vk.api.GroupsApi
import app.vk.api.VKUsers
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.model.Album
import com.alsarex.kontakt.model.Audio
import com.alsarex.kontakt.model.AudioMessage
import com.alsarex.kontakt.model.CommentAttachment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Graffiti
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Note
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Poll
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiGroupsResponse
import com.bumptech.glide.l_2
import com.quavito.flexinput.fragment.FlexInputFragment
import com.quavito.flexinput.model.KeyboardVKDoc
import com.quavito.flexinput.model.KeyboardVKPhoto
import com.quavito.flexinput.model.KeyboardVKVideo
import com.quavito.flexinput.model.KeyboardVkAlbum
import com.quavito.flexinput.model.KeyboardVkAudio
import com.quavito.flexinput.model.KeyboardVkGif
import com.quavito.flexinput.model.KeyboardVkLink
import com.quavito.flexinput.model.KeyboardVkNote
import com.quavito.flexinput.model.KeyboardVkPoll
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import java.lang.ref.WeakReference
import ui.callback.AttachmentListener
import ui.callback.ErrorSuccessCallback

private const val AUTO_PLAY_GIFS_DEFAULT = true

fun Context.openUserProfile(user: User) {
    startActivityWithParcelables(UserActivity::class.java, mapOf("com.alsarex.kontakt.adapter.user" to user))
}

fun ViewGroup.addDocViews(
        isSelectable: Boolean = false,
        list: VKList<Doc>?,
        glide: l_2,
        reference: WeakReference<AttachmentListener>?
) {
    // A null or empty list adds no views.
    if (list.isNullOrEmpty())
        return

    // Each doc gets its own AttachmentView, appended in list order.
    for (item in list) {
        val view = AttachmentView(context).apply {
            bindDocument(isSelectable, item, glide, reference)
        }
        addView(view)
    }
}

/**
 * The ellipsis comes on top of maxLength, so "abcdef" with 4 gives "abcd..." (7 chars). Strings no
 * longer than maxLength come back unchanged. A negative maxLength makes substring throw.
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
    // The preference is read only while unreadMessages is -1; the answer is true only when
    // unreadMessages holds 1.
    if (UnreadCounters.unreadMessages == -1) {
        val autoPlay = PrefsHelper.getScopedBoolean(
            applicationContext,
            "autoPlayGifs",
            AUTO_PLAY_GIFS_DEFAULT
        )
        // Stored as 1 or 0 rather than a Boolean.
        UnreadCounters.unreadMessages = if (autoPlay) 1 else 0
    }
    return UnreadCounters.unreadMessages == 1
}

fun Activity.showStoryMenu(
        anchorView: View,
        story: Story,
        callback: ErrorSuccessCallback<Int>?
) {

    val popupMenu = PopupMenu(anchorView.context, anchorView)
    popupMenu.inflate(R.menu.story_menu)

    // findItem returns null for ids the menu lacks, hence the safe calls below.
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

    // Viewers and delete appear only on the current user's own stories; hide appears only on other
    // people's.
    whoViewed?.isVisible = APIManager.getUserId() == story.owner_id
    delete?.isVisible = APIManager.getUserId() == story.owner_id
    hide?.isVisible = APIManager.getUserId() != story.owner_id

    val photo: Photo? = story.photo
    val video: Video? = story.video

    // A photo takes precedence over a video. Only the photo download item is ever made visible
    // here.
    if (photo != null) {
        photoDl?.isVisible = true
        videoDlMp41080?.isVisible = false
        videoDlMp4720?.isVisible = false
        videoDlMp4480?.isVisible = false
        videoDlMp4360?.isVisible = false
        videoDlMp4240?.isVisible = false
    } else if (video != null) {
        photoDl?.isVisible = false
        videoDlMp41080?.isVisible = false
        videoDlMp4720?.isVisible = false
        videoDlMp4480?.isVisible = false
        videoDlMp4360?.isVisible = false
        videoDlMp4240?.isVisible = false
    } else {
        photoDl?.isVisible = false
        videoDlMp41080?.isVisible = false
        videoDlMp4720?.isVisible = false
        videoDlMp4480?.isVisible = false
        videoDlMp4360?.isVisible = false
        videoDlMp4240?.isVisible = false
    }

    popupMenu.setOnMenuItemClickListener { item ->
        onStoryMenuItemClick(this, story, photo, anchorView, video, callback, item)
    }
    popupMenu.show()
}

fun Context.showOwnerInfo(ownerId: Int, tab: Int, groupTab: Int) {
    // The sign of ownerId picks the lookup: positive ids are users, negative ids are groups, and 0
    // does nothing.
    if (ownerId > 0) {
        VKUsers.getByIds(
            listOf(ownerId),
            callback = object : VKApiCallback<List<User>> {
                override fun success(result: List<User>) {
                    // An empty result shows a toast and opens nothing.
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

fun FlexInputFragment.addAttachmentsToInput(
        ctx: Context?,
        fwdMessages: VKList<Message>,
        posts: VKList<Post>,
        comments: VKList<CommentAttachment>,
        photos: VKList<Photo>,
        videos: VKList<Video>,
        docs: VKList<Doc>,
        audios: VKList<Audio>,
        gifs: VKList<Doc>,
        polls: VKList<Poll>,
        links: VKList<Link>,
        albums: VKList<Album>,
        notes: VKList<Note>,
        audioMessages: VKList<AudioMessage>,
        graffities: VKList<Graffiti>,
        graffitiesDocs: VKList<Doc>
) {
    // With no context, nothing is added to the input.
    ctx ?: return

    val width = AppUtils.dpToPx(ctx, resources.getDimension(R.dimen.photo_attachment_preview_height))

    fwdMessages.forEach { q4(it) }
    posts.forEach { r4(it) }

    photos.forEach {
        // If no size is picked, the photo gets an empty URL.
        val photoUrl = pickPhotoSize(width, it.src)?.src ?: ""
        s4(KeyboardVKPhoto(it.id.toLong(), photoUrl, it))
    }
    videos.forEach {
        // Thumbnail preference is 320, then 130, then 640; if all are empty, the video icon
        // resource is used.
        val videoUrl = when {
            it.photo_320.isNotEmpty() -> it.photo_320
            it.photo_130.isNotEmpty() -> it.photo_130
            it.photo_640.isNotEmpty() -> it.photo_640
            else -> null
        }
        val uri = videoUrl?.let { url -> Uri.parse(url) } ?: AppUtils.resourceUri(R.drawable.icon_file_video)
        s4(KeyboardVKVideo(it.id.toLong(), uri, it))
    }
    docs.forEach {
        val correctPhoto = it.correctPhoto
        // Docs with a non-empty preview show it; the others get an icon chosen by file extension.
        val uri = if (correctPhoto?.isNotEmpty() == true) {
            Uri.parse(correctPhoto)
        } else {
            val resourceId = getFileIconRes(it.ext)
            AppUtils.resourceUri(resourceId)
        }
        val attach = KeyboardVKDoc(it.id.toLong(), uri, it).apply { i(it.size) }
        s4(attach)
    }
    audios.forEach { s4(KeyboardVkAudio(it.id.toLong(), it.title, it.artist, "", it)) }
    gifs.forEach {
        // pickPhotoSize is called only when the gif has at least one photo size; otherwise the gif
        // icon is used.
        val gifUrl = if (it.photo?.size ?: 0 > 0) pickPhotoSize(
                width,
                it.photo
        ) else null
        val uri = gifUrl?.let { size -> Uri.parse(size.src) }
                ?: AppUtils.resourceUri(R.drawable.icon_file_gif)
        s4(KeyboardVkGif(it.id.toLong(), uri, it))
    }
    polls.forEach { s4(KeyboardVkPoll(it.id.toLong(), "", it)) }
    links.forEach { s4(KeyboardVkLink(it.id.toLong(), it.url, "", "", it)) }
    albums.forEach { s4(KeyboardVkAlbum(it.id.toLong(), "", it)) }
    notes.forEach { s4(KeyboardVkNote(it.id.toLong(), "", it)) }
}

private const val SHIFT = 2000000000L

/**
 * True only for ids above SHIFT: 2000000001 gives true, while 2000000000 and every smaller id give
 * false.
 */
fun isChatPeerId(peerId: Long): Boolean = (peerId - SHIFT) > 0
