/*
 * Extension functions that draw a message's attachments into a LinearLayoutCompat, end an account
 * session on logout, open screens and URLs, and pick plural forms and photo sizes. Both attachment
 * builders add child views in a fixed sequence, so the order of their calls sets the order of the
 * children. When isTop is set they also go one level deep into forwarded messages, and they add
 * the reply as a bubble at depth 1. logout clears shared singleton caches and API state, then sets
 * up the VK SDK again before moving to the login screen.
 */
package app.kontakt.extensions

import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import app.data.AccountCountersCache
import app.data.CityCache
import app.data.ColorSettings
import app.data.ConversationsCache
import app.data.CountryCache
import app.data.FriendSectioner
import app.data.GroupSearch
import app.data.LanguageManager
import app.data.MessageShareManager
import app.data.NotificationHelper
import app.data.PendingList
import app.data.ProfileCache
import app.data.TokenStore
import app.data.UnreadCounters
import app.util.AppUtils
import app.util.PrefsHelper
import app.vk.api.VkAccountApi
import api.APIManager
import com.alsarex.kontakt.LoginActivity
import com.alsarex.kontakt.MainActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.ManageGroupBanActivity
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage
import com.alsarex.kontakt.model.PlayingAudioMessage
import com.alsarex.kontakt.services.LongPollService
import com.alsarex.kontakt.ui.view.ExpandableTextView
import com.bumptech.glide.RequestManager
import com.google.firebase.iid.FirebaseInstanceId
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiConfig
import com.vk.api.sdk.VKDefaultValidationHandler
import com.vk.sdk.api.model.VKApiCommunityFull
import com.vk.sdk.api.model.VKApiPhotoSize
import com.vk.sdk.api.model.VKPhotoSizes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import ui.callback.AttachmentListener
import ui.callback.MessageClickListener
import ui.callback.MessageListener
import ui.callback.VideoListener

/**
 * Tears down the current session in a set order: in-memory caches, notifications, API identity,
 * background service and push registration, then the alarm. After that it writes the stored token
 * for accountId back into preferences, sets up the SDK and APIManager again, and opens the login
 * screen.
 */
internal fun logout(activity: Activity, accountId: Int) {
    MessageShareManager.clearPending()
    CityCache.cities.clear()
    AccountCountersCache.clear()
    CountryCache.countries.clear()
    CountryCache.priorityCountries.clear()
    ConversationsCache.clear()
    PendingList.clearPending()
    FriendSectioner.clear()
    NotificationHelper.clearCaches()
    UnreadCounters.resetAll()
    ColorSettings.resetDefaults()
    GroupSearch.clearGroups()
    ProfileCache.clear()
    // Clears every notification this app has posted, so nothing from the old account stays in the
    // shade.
    val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.cancelAll()
    // The user id, token, settings and session are reset before the SDK is set up again below, so
    // the later initialize call does not start from the old identity.
    APIManager.setUserId(0)
    APIManager.serverToken = ""
    APIManager.settings = null
    APIManager.clearSession()
    // The LongPollService is stopped through the application context; the activity is about to be
    // removed from the task, so its own context would not outlive it.
    if (activity.getApplicationContext() != null)
        activity.getApplicationContext().stopService(Intent(activity.getApplicationContext(),
                LongPollService::class.java))
    VkAccountApi.unregisterDevice()
    // Deleting the instance id does blocking work, so it runs on the IO dispatcher and does not
    // hold up the logout. A failure is only logged and the logout goes on.
    CoroutineScope(Dispatchers.IO).launch { try { FirebaseInstanceId.getInstance().deleteInstanceId() } catch (ex: Exception) { Log.e("KontactExt", ex.toString()) } }

    // Cancel any pending auto-online alarms
    val alarmMgr = activity.getSystemService(Context.ALARM_SERVICE) as? android.app.AlarmManager
    if (alarmMgr != null) {
        // AlarmManager.cancel only matches a PendingIntent with the same request code (0) and
        // target receiver as the one that was scheduled. On API 31 and up a mutability flag is
        // required, so FLAG_IMMUTABLE is added there.
        val pi = android.app.PendingIntent.getBroadcast(activity, 0,
            Intent(activity, com.alsarex.kontakt.receivers.ConstantOnlineReceiver::class.java),
            android.app.PendingIntent.FLAG_CANCEL_CURRENT or
                    (if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) android.app.PendingIntent.FLAG_IMMUTABLE else 0))
        alarmMgr.cancel(pi)
    }

    // Only a token whose userId equals accountId is written back. If none matches, the preferences
    // are left unchanged.
    val storedTokens = TokenStore.loadTokens(activity)
    val storedToken = storedTokens.firstOrNull { it.userId == accountId }
    if (storedToken != null) {
        val prefs = activity.getApplicationContext().getSharedPreferences(
            "com.vkontakte.android_pref_name", Context.MODE_PRIVATE)
        storedToken.saveToPrefs(prefs)
    }
    // The device's secure ANDROID_ID is read once here and handed to the SDK lazily as its
    // deviceId.
    val android_id = Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), "android_id")
    val appId = activity.getResources().getInteger(R.integer.com_vk_sdk_AppId)
    // The SDK config is rebuilt from the app's resource app id, the current language code and
    // APIManager.apiHost, so the next login uses those values.
    VK.setConfig(VKApiConfig(
            context = activity.getApplicationContext(),
            appId = appId,
            validationHandler = VKDefaultValidationHandler(activity.getApplicationContext()),
            deviceId = lazy { android_id },
            version = "5.92",
            lang = LanguageManager.getLanguageCode(),
            httpApiHost = APIManager.apiHost
    ))
    APIManager.initialize(activity.getApplicationContext(), null)
    val intent = Intent(activity.getApplicationContext(), LoginActivity::class.java)
    // NEW_TASK together with CLEAR_TASK clears the whole back stack, so Back from the login screen
    // cannot return to screens of the old account.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    activity.startActivity(intent)
}

/**
 * Linear scan for the entry with the least width. Because the comparison is strict, the earliest
 * one wins a tie. For example, widths [604, 130, 130] give the entry at index 1. An empty list
 * gives null.
 */
fun VKPhotoSizes.smallestPhotoSize(): VKApiPhotoSize? {
    if (size <= 0) return null

    var smallest = this.get(0)
    // Inside the loop, `size` is the loop item and hides the collection's size property.
    for (size in this) {
        if (smallest.width > size.width) {
            smallest = size
        }
    }
    return smallest
}

fun VKApiCommunityFull.Link.openCommunityLink(context: Context) {
    // A null url does nothing; otherwise the link opens through String.openUrl.
    this.url?.openUrl(context)
}

/**
 * A fragmentPosition of -1 means no tab was asked for. In that case the saved "welcome_section"
 * preference is used, or 0 if it is unset.
 */
fun Context.openMainActivity(fragmentPosition: Int = -1) {
    val intent = Intent(this, MainActivity::class.java).apply {
        // NEW_TASK lets this start from a non-activity Context, such as a service or the
        // application.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    var f = fragmentPosition
    if (f == -1) {
        f = PrefsHelper.getInt(applicationContext, "welcome_section", 0)
    }
    intent.putExtra("first_tab_key", f)
    startActivity(intent)
}

/**
 * Adds a sent message's attachments to this layout in a fixed order: media, albums, audio, links,
 * docs, notes, polls, the product, then stickers, gifts, voice messages, posts and comments.
 * Forwarded messages, the reply bubble and the place view come last.
 */
fun LinearLayoutCompat.addMessageAttachments(autoPlayGifs: Boolean,
                          parentMessage: Message,
                          message: Message,
                          isTop: Boolean,
                          playingAudio: PlayingAudioMessage?,
                          isOutgoing: Boolean,
                          glide: RequestManager,
                          itemMaxHeight: Int,
                          viewWidth: Int,
                          horizontalMargin: Int,
                          messageListener: WeakReference<MessageListener>?,
                          photoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
                          videoListener: WeakReference<VideoListener>?,
                          attachmentListener: WeakReference<AttachmentListener>?,
                          expandableTextListener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
                          messageClickListener: WeakReference<MessageClickListener>?) {
    addMediaAttachments(message.collage, message.photos, message.videos, message.gifs, autoPlayGifs, glide, itemMaxHeight, viewWidth, true, message = message, onPhotoClickListener = photoClickListener, onVideoClickListener = videoListener)

    addAlbumViews(message.albums, glide, viewWidth)
    addAudioViews(isOutgoing, message.audios)
    addLinkViews(this, isOutgoing, message.links, viewWidth, horizontalMargin, glide)
    addDocViews(isOutgoing, message.docs, glide, attachmentListener)
    addNotes(message.notes)
    addPollViews(message.polls)

    // The product view gets 1 for outgoing and 0 for incoming.
    addProductView(message.product, if (isOutgoing) 1 else 0, glide)

    for (sticker in message.stickers) {
        val stickerView = context.createStickerView(sticker, viewWidth, horizontalMargin, glide)
        // The tapped view is passed along with the sticker view so playStickerAnimation can play
        // the animation on it.
        stickerView.setOnClickListener {
            playStickerAnimation(stickerView, it)
        }
        addView(stickerView)
    }

    for (gift in message.gifts) {
        val giftView = context.createGiftView(gift, viewWidth, horizontalMargin, glide)
        addView(giftView)
    }

    for (audioMsg in message.audioMsgs) {
        val audioMsgView = context.createAudioMessageView(isOutgoing, parentMessage, message, audioMsg, playingAudio, viewWidth, horizontalMargin, attachmentListener)
        addView(audioMsgView)
    }

    for (post in message.posts) {
        val postView = context.createPostView(isOutgoing, post, viewWidth, horizontalMargin)
        postView.layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
        addView(postView)
    }

    for (item in message.comments) {
        val view = context.createCommentAttachmentView(isOutgoing, item, viewWidth, horizontalMargin)
        view.layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
        addView(view)
    }

    // The gaps are worked out in pixels from dp (6 dp vertical, 2 dp horizontal), so nested
    // bubbles keep the same spacing on every screen density.
    val topBottomGap = AppUtils.dpIntToPx(context, 6)
    val leftRightGap = AppUtils.dpIntToPx(context, 2)
    // Forwarded messages are only expanded at the top level, and always at depth 1, with this
    // message as both parent and source. A message drawn as a nested bubble therefore does not add
    // further forwarded levels through this path.
    if (isTop)
        addForwardedMessages(autoPlayGifs, message, message, 1, viewWidth, horizontalMargin, topBottomGap, leftRightGap,
                playingAudio, isOutgoing, glide, messageListener, photoClickListener, videoListener,
                attachmentListener, expandableTextListener, messageClickListener)

    // The reply is drawn whether or not isTop is set.
    if (message.reply_message != null)
        addMessageBubble(autoPlayGifs, message, message.reply_message!!, 1, viewWidth, horizontalMargin, topBottomGap,
                leftRightGap, playingAudio, isOutgoing, glide, messageListener, photoClickListener, videoListener,
                attachmentListener, expandableTextListener, messageClickListener)

    if(message.geo != null) {
        val view = context.createNewsPlaceView(isOutgoing,  message.geo)
        view.layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)

        addView(view)
    }
}

// Picks a plural form: endings[0] for 1, endings[1] for 2..4, endings[2] otherwise (and for 11..19)
fun Int.pluralize(endings: Array<String>): String {
    // Works on the last two digits, so 111 acts like 11. Example: 21 gives 21, which is outside
    // 11..19, and 21 % 10 = 1, so endings[0]; 112 gives 12, so endings[2]. A negative count leaves
    // a negative remainder and always lands on endings[2].
    return when (val sw = this % 100) {
        in 11..19 -> endings[2]
        else -> {
            when (sw % 10) {
                1 -> endings[0]
                in 2..4 -> endings[1]
                else -> endings[2]
            }
        }
    }
}

fun String.openUrl(context: Context?) {
    try {
        if (!TextUtils.isEmpty(this)) {
            val url: String = if (this.startsWith("http://") || this.startsWith("https://"))
                this else "http://" + this
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // With a null context nothing is started and no error is shown.
            context?.startActivity(i)
        }
    } catch (e: ActivityNotFoundException) {
        if (context != null) {
            Toast.makeText(context, R.string.no_web_browser, Toast.LENGTH_LONG).show()
        }
        Log.e("KontactExtensions", e.message ?: e.toString())
    }
}

/**
 * Opens the ban management screen. can_edit is passed under the "is_admin" key, so the receiving
 * screen reads it by that name.
 */
fun Context.openManageGroupBan(groupId: Int, ownerId: Int, can_edit: Boolean, admin_level: Int) {
    val intent = Intent(this, ManageGroupBanActivity::class.java)
    intent.putExtra("group_id", groupId)
    intent.putExtra("owner_id", ownerId)
    intent.putExtra("is_admin", can_edit)
    intent.putExtra("admin_level", admin_level)
    startActivity(intent)
}

/**
 * Does the same as addMessageAttachments for a message that has not been sent yet. It adds the
 * previews of local photo and document files after the remote attachments. Stickers, gifts and
 * voice messages are not drawn here. Posts and comments fill the full width.
 */
fun LinearLayoutCompat.addPendingMessageAttachments(
        autoPlayGifs: Boolean,
        pendingMessage: PendingMessage,
        isTop: Boolean,
        playingAudio: PlayingAudioMessage?,
        isOutgoing: Boolean,
        glide: RequestManager,
        itemMaxHeight: Int,
        viewWidth: Int,
        horizontalMargin: Int,
        messageListener: WeakReference<MessageListener>?,
        photoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
        videoListener: WeakReference<VideoListener>?,
        attachmentListener: WeakReference<AttachmentListener>?,
        expandableTextListener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
        moreFwdListener: WeakReference<MessageClickListener>) {
    addMediaAttachments(pendingMessage.collage, pendingMessage.photos, pendingMessage.videos, pendingMessage.gifs, autoPlayGifs, glide, itemMaxHeight, viewWidth, isOutgoing, onPhotoClickListener = photoClickListener, onVideoClickListener=videoListener)

    addAlbumViews(pendingMessage.albums, glide, viewWidth)
    addAudioViews(isOutgoing, pendingMessage.audios)
    addLinkViews(this, isOutgoing, pendingMessage.links, viewWidth, horizontalMargin, glide)
    addDocViews(isOutgoing, pendingMessage.docs, glide, attachmentListener)
    addNotes(pendingMessage.notes)
    addPollViews(pendingMessage.polls)

    // Local photo files are laid out as a photo group the width of the view, followed by previews
    // of local document files.
    layoutPhotos(pendingMessage.photosFiles, glide, viewWidth, true)
    addFilePreviews(isOutgoing, pendingMessage.docsFiles)

    Message().isOut = true
    for (post in pendingMessage.posts) {
        val postView = context.createPostView(isOutgoing, post, viewWidth, horizontalMargin)
        postView.layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
        addView(postView)
    }

    for (item in pendingMessage.comments) {
        val view = context.createCommentAttachmentView(isOutgoing, item, viewWidth, horizontalMargin)
        view.layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
        addView(view)
    }

    // The wrapped Message can be null. Forwarded messages and the place view then need both a
    // message and isTop, and the reply needs only a message.
    val message = pendingMessage.message
    val topBottomGap = AppUtils.dpIntToPx(context, 6)
    val leftRightGap = AppUtils.dpIntToPx(context, 2)
    if (message != null && isTop) {
        addForwardedMessages(autoPlayGifs, message, message, 1, viewWidth, horizontalMargin, topBottomGap, leftRightGap,
                playingAudio, isOutgoing, glide, messageListener, photoClickListener, videoListener,
                attachmentListener, expandableTextListener, moreFwdListener)

        addPlaceView(this, true, message.geo)
    }

    val reply = message?.reply_message
    if (reply != null)
        addMessageBubble(autoPlayGifs, message, reply, 1, viewWidth, horizontalMargin, topBottomGap, leftRightGap,
                playingAudio, isOutgoing, glide, messageListener, photoClickListener, videoListener,
                attachmentListener, expandableTextListener, moreFwdListener)
}

// Returns the first size at least viewWidth wide that is narrower than the last size, else the last size
fun pickPhotoSize(viewWidth: Int, photos: VKPhotoSizes?): VKApiPhotoSize? {
    // Because the loop returns on the first match, the result depends on list order. For example,
    // widths [130, 604, 807, 1280] with viewWidth 700 give 807, while viewWidth 2000 finds no
    // match and falls back to 1280.
    if (photos == null) return null
    if (photos.size <= 0) return null

    var photoSize = photos[photos.size - 1]
    for (photo in photos) {
        if (viewWidth <= photo.width && photo.width < photoSize.width) {
            return photo
        }
    }
    return photoSize
}
