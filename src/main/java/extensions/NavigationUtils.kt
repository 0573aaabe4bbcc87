package extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import app.data.ColorSettings
import app.ui.ForwardCountView
import app.util.DisplayUtils
import app.util.PrefsHelper
import app.vk.api.VKStories
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.AboutChatActivity
import com.alsarex.kontakt.activity.SelectConversationActivity
import com.alsarex.kontakt.activity.StoriesViewersActivity
import com.alsarex.kontakt.activity.UserObjectsActivity
import com.alsarex.kontakt.activity.VideoViewerActivity
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Chat
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.PlayingAudioMessage
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.ExpandableTextView
import com.alsarex.kontakt.ui.view.ForwardLinesView
import com.bumptech.glide.l_2
import collections.ListUtils
import java.lang.ref.WeakReference
import ui.callback.AttachmentListener
import ui.callback.ErrorSuccessCallback
import ui.callback.MessageClickListener
import ui.callback.MessageListener
import ui.callback.VideoListener

private fun onStoryMenuItemClick(
        activity: Activity,
        story: Story,
        photo: Photo?,
        view: View,
        video: Video?,
        callback: ErrorSuccessCallback?,
        item: MenuItem
): Boolean = item.run {
    when (itemId) {
        R.id.share -> {
            val intent = Intent(activity, SelectConversationActivity::class.java)
            intent.putExtra("text", "https://m.vk.com/story${story.owner_id}_${story.id}")
            activity.startActivity(intent)
        }
        R.id.download -> {
            photo?.let { photo ->
                savePhoto(activity, photo)
            }
        }
        // All five quality entries share this branch, and itemId is passed on so the callee can
        // tell which one was picked.
        R.id.downloadMp41080, R.id.downloadMp4720, R.id.downloadMp4480, R.id.downloadMp4360, R.id.downloadMp4240 -> {
            video?.let { video ->
                downloadVideo(activity, video, itemId)
            }
        }
        R.id.storyCopyLink -> {
            if (photo != null) {
                // Null when the photo has no sizes or the largest size has no src, which skips the
                // copy.
                val url: String? = photo.src?.let { vkApiPhotoSizes ->
                    return@let ListUtils.getLargestSize(vkApiPhotoSizes)?.src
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
            VKStories.deleteStory(story.owner_id, story.story_id, StoriesDeleteCallback(callback, activity))
        }
        R.id.openInApp -> {
            if (photo != null) {
                val url: String? = photo.src?.let { vkApiPhotoSizes ->
                    return@let ListUtils.getLargestSize(vkApiPhotoSizes)?.src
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
            // The ban call takes a list, so the single owner is wrapped.
            VKStories.banOwner(ListUtils.toList(story.owner_id), StoriesBannedCallback(callback, view))
        }
        R.id.storyWhoViewed -> {
            val intent = Intent(activity, StoriesViewersActivity::class.java)
            intent.putExtra("ownerId", story.owner_id)
            intent.putExtra("story", story)
            activity.startActivity(intent)
        }
    }

    // Every branch falls through to this, so the click is always reported as unhandled, even when
    // an action ran.
    return@run false
}

fun Context.openUserObjects(user: User, tab: Int) {
    val intent = Intent(this, UserObjectsActivity::class.java)
    // Both the user object and its id are sent, under keys prefixed with the activity's class
    // name.
    intent.putExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user", user)
    intent.putExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user_id", user.id)
    intent.putExtra("com.alsarex.kontakt.activity.UserObjectsActivity.tab", tab)
    startActivity(intent)
}

fun LinearLayoutCompat.addForwardedMessages(
        incoming: Boolean,
        parentMessage: Message,
        m: Message,
        level: Int,
        width: Int,
        startStartMargin: Int,
        endStartMargin: Int,
        messageMargins: Int,
        playingAudioMessage: PlayingAudioMessage?,
        compact: Boolean,
        glide: l_2,
        messageListener: WeakReference<MessageListener>?,
        photoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
        videoListener: WeakReference<VideoListener>?,
        attachmentListener: WeakReference<AttachmentListener>?,
        expandableTextListener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
        messageClickListener: WeakReference<MessageClickListener>?
) {
    val metrics = context.resources.displayMetrics
    // Height left after removing the edge margins, the status bar and the action bar sizes, handed
    // to each forwarded line view.
    val screenHeight = metrics.heightPixels - (context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + context.resources.getDimensionPixelSize(R.dimen.right_edge_margin) + DisplayUtils.getStatusBarHeight(context) + getActionBarSize(context) + DisplayUtils.getActionBarHeight(context))
    for (f in m.fwdMessages) {
        ForwardLinesView(context).apply {
            layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
            setScreenHeight(screenHeight)
            // Each level indents by endStartMargin plus a margin on both sides, e.g. width 1000,
            // level 2, endStartMargin 20, messageMargins 8 gives 1000 - (40 + 16) = 944.
            setLayoutWidth(width - (level * endStartMargin + messageMargins + messageMargins))
            // Uses the same indent as the width above, so the view shifts by exactly the space it
            // loses.
            setHorizontalMargin(startStartMargin + (level * endStartMargin + messageMargins + messageMargins))
            bind(incoming, parentMessage, f, level, compact, glide, playingAudioMessage, messageListener, photoClickListener, videoListener, attachmentListener, expandableTextListener, messageClickListener)
        }.run {
            this@addForwardedMessages.addView(this)
        }

        // From the fourth level on, deeper forwards are shown as a single counter view
        if (level + 1 >= 4 && f.fwdMessages.isNotEmpty()) {
            ForwardCountView(context).apply {
                layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
                bind(f, compact, level + 1, messageClickListener)
            }.run {
                this@addForwardedMessages.addView(this)
            }
        } else {
            // Recursion goes one level deeper only while level + 1 stays below 4 or the forward
            // has no nested forwards of its own, so the depth is bounded by the counter view
            // above.
            addForwardedMessages(incoming, parentMessage, f, level + 1, width, startStartMargin, endStartMargin, messageMargins, playingAudioMessage, compact, glide, messageListener, photoClickListener, videoListener, attachmentListener, expandableTextListener, messageClickListener)
        }
    }
}

fun Context.isColoredLinksEnabled(): Boolean {
    // The border colour value doubles as a cached flag: -1 means not read yet, then 1 or 0 is
    // stored from the "colored_links" preference, which defaults to true. Later calls skip the
    // preference lookup.
    if (ColorSettings.getBorderColor() == -1) ColorSettings.setBorderColor(if (PrefsHelper.getScopedBoolean(applicationContext, "colored_links", true)) 1 else 0)
    return ColorSettings.getBorderColor() == 1
}

fun Context.openAboutChat(chatId: Int, chat: Chat?) {
    // Either the id or the chat object is enough. A zero id is passed through when a chat is
    // given.
    if (chatId == 0 && chat == null) return
    val intent = Intent(this, AboutChatActivity::class.java)
    intent.putExtra("com.alsarex.kontakt.activity.AboutChatActivity.chat_id", chatId)
    chat?.let {
        intent.putExtra("com.alsarex.kontakt.activity.AboutChatActivity.chat", chat)
    }
    startActivity(intent)
}

fun Fragment.openVideoViewer(video: Video) {
    // A fragment that is not attached has no context, and then nothing is opened.
    context?.let { context ->
        val intent = Intent(context, VideoViewerActivity::class.java)
        intent.putExtra("VideoViewerFragment.is_admin", false)
        intent.putExtra("VideoViewerFragment.video", video)
        context.startActivity(intent)
    }
}
