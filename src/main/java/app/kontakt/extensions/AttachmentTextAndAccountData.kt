/*
 * Top-level helpers shared by several screens: they build a preview string with coloured highlight
 * ranges for posts and comments that carry attachments, erase one account's stored data, tint
 * switches, format numbers and append attachment views to LinearLayoutCompat containers. The
 * functions keep no state of their own and instead read or reset app singletons such as
 * APIManager, UnreadCounters and the caches. clearAccountData is the heaviest path: it clears
 * per-account storage first and tears down the whole session only when the account is the active
 * one. The view helpers add children without removing any, so callers reusing a container must
 * empty it first.
 */
package app.kontakt.extensions

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentManager
import api.APIManager
import app.dialogs.StickersPackDialog
import progress.LoadingDialog
import app.settings.StoryViewerDialog
import app.ui.PostAudioView
import app.util.AppUtils
import app.util.PrefsHelper
import app.data.AccountCountersCache
import app.data.CacheManager
import app.data.CityCache
import app.data.ColorSettings
import app.data.ConversationsCache
import app.data.CountryCache
import app.data.FriendSectioner
import app.data.GroupSearch
import app.data.MessageShareManager
import app.data.NotificationHelper
import app.data.PendingList
import app.data.ProfileCache
import app.data.TokenStore
import app.data.UnreadCounters
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.LoginActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.SettingsActivity
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Answer
import com.alsarex.kontakt.model.Audio
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Sticker
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.receivers.ConstantOnlineReceiver
import com.alsarex.kontakt.services.LongPollService
import com.alsarex.kontakt.ui.view.ExpandableTextView
import com.alsarex.kontakt.ui.view.StickerView
import com.alsarex.kontakt.utils.KList
import com.bumptech.glide.RequestManager
import com.google.firebase.iid.FirebaseInstanceId
import com.vk.api.sdk.VK
import com.vk.sdk.api.model.VKList
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.callback.AccountCallback
import ui.callback.AttachmentListener
import ui.callback.VideoListener

/**
 * SettingsActivity gets the requested page through the "page_name" extra, and this starts it from
 * any Context.
 */
fun Context.openSettingsPage(pageName: String) {
    startActivity(Intent(this, SettingsActivity::class.java).apply {
        putExtra("page_name", pageName)
    })
}

/**
 * Returns a map with the keys "text", "mentions" and "highlights". The text is the original text
 * plus an attachment summary such as a count and a pluralized noun, and each highlight describes
 * the coloured range of that summary.
 */
fun buildAttachmentText(
        text: String?,
        attachment: Any?,
        context: Context
): HashMap<String, Any?>? {
    // Only a null attachment yields null. Any other non-null object that is neither a Post nor a
    // Comment gets a map holding the unchanged text.
    if (attachment == null) return null

    var string = text ?: ""
    val highlights = arrayListOf<Answer.Highlight>()
    val mentions = arrayListOf<Any>()

    val attachments: Int
    val photos: Int
    val videos: Int
    val audios: Int
    val links: Int
    val docs: Int
    val stickers: Int
    val notes: Int

    // A Post adds notes but not stickers to its total, and a Comment adds stickers but not notes.
    // Types that are neither are counted as zero attachments.
    when (attachment) {
        is Post -> {
            attachments = attachment.photos.count + attachment.videos.count +
                    attachment.audios.count + attachment.links.count +
                    attachment.docs.count + attachment.notes.count + 0
            photos = attachment.photos.count
            videos = attachment.videos.count
            audios = attachment.audios.count
            links = attachment.links.count
            docs = attachment.docs.count
            stickers = 0
            notes = attachment.notes.count
        }
        is Comment -> {
            attachments = attachment.photos.count + attachment.videos.count +
                    attachment.audios.count + attachment.links.count +
                    attachment.docs.count + attachment.stickers.count + 0
            photos = attachment.photos.count
            videos = attachment.videos.count
            audios = attachment.audios.count
            links = attachment.links.count
            docs = attachment.docs.count
            stickers = attachment.stickers.count
            notes = 0
        }
        else -> {
            attachments = 0
            photos = 0
            videos = 0
            audios = 0
            links = 0
            docs = 0
            stickers = 0
            notes = 0
        }
    }

    var textAttachments = ""
    // With zero attachments no summary is built, and the returned text equals the input text or ""
    // when it is null.
    if (attachments > 0) {
        when {
            // Any mix of two or more attachments uses the generic plural label. Otherwise exactly
            // one attachment exists, and the first non-zero kind in this order names it. For
            // example, a Post with 2 photos and 1 doc gives 3 and the generic label, while a
            // Comment with a single sticker falls through to the sticker branch.
            attachments > 1 -> {
                textAttachments = "$attachments ${
                attachments.pluralize(
                        context.resources.getStringArray(R.array.number_attachments))
                }"
            }
            photos > 0 -> {
                textAttachments = "$photos ${
                photos.pluralize(
                        context.resources.getStringArray(R.array.number_photos))
                }"
            }
            videos > 0 -> {
                textAttachments = "$videos ${
                videos.pluralize(
                        context.resources.getStringArray(R.array.number_videos))
                }"
            }
            audios > 0 -> {
                textAttachments = "$audios ${
                audios.pluralize(
                        context.resources.getStringArray(R.array.number_audios))
                }"
            }
            links > 0 -> {
                textAttachments = "$links ${
                links.pluralize(
                        context.resources.getStringArray(R.array.number_links))
                }"
            }
            docs > 0 -> {
                textAttachments = "$docs ${
                docs.pluralize(
                        context.resources.getStringArray(R.array.number_docs))
                }"
            }
            notes > 0 -> {
                textAttachments = "$notes ${
                notes.pluralize(
                        context.resources.getStringArray(R.array.number_notes))
                }"
            }
            stickers > 0 -> {
                textAttachments = "$stickers ${
                stickers.pluralize(
                        context.resources.getStringArray(R.array.number_stickers))
                }"
            }
        }

        // The summary uses the user's selected colour when coloured links are on. Otherwise it
        // uses the theme's highlightLinkColor attribute, falling back to blue_500 when the theme
        // does not define it.
        val color = if (context.isColoredLinksEnabled())
            context.getSelectedColor()
        else {
            val attributes = context.theme.obtainStyledAttributes(intArrayOf(R.attr.highlightLinkColor))
            val linkColor = attributes.getColor(0, ContextCompat.getColor(context, R.color.blue_500))
            // A TypedArray must be recycled once read, and the colour was already copied into
            // linkColor.
            attributes.recycle()
            linkColor
        }

        if (textAttachments.isNotEmpty()) {
            // The highlight starts at the original text length, or 0 when text is null, and is
            // given the summary's length. For example, text "Hi" with a 12-character summary gives
            // Highlight(2, 12, color). The summary is appended directly, with no separator.
            highlights.add(Answer.Highlight(text?.length ?: 0, textAttachments.length, color))
            string = (text ?: "") + textAttachments
        }
    }

    return hashMapOf(
            Pair("text", string),
            Pair("mentions", mentions),
            Pair("highlights", highlights))
}

/**
 * Deletes cached watch lists, the stored token and per-account preferences for userId. If userId
 * is the signed-in account, it also wipes in-memory caches, stops background work and opens
 * LoginActivity. Otherwise it reports completion through accountCallback.
 */
fun clearAccountData(activity: Activity, userId: Int, progressDialog: LoadingDialog, accountCallback: AccountCallback?) {
    CacheManager.deleteCachedFile(activity, "watching_users_friends",
            userId.toString())
    CacheManager.deleteCachedFile(activity, "watching_list_active",
            userId.toString())

    TokenStore.removeToken(activity, userId)

    // The loading dialog is dismissed before the remaining cleanup, so the caller must have shown
    // it beforehand.
    progressDialog.dismiss()

    // Every removal passes userId with its key, so preferences of other stored accounts are left
    // alone.
    PrefsHelper.removeScopedEntry(activity, userId, "server_token")
    PrefsHelper.removeScopedEntry(activity, userId, "paid_stickers_packs")
    PrefsHelper.removeScopedEntry(activity, userId, "paid_templates_categories")
    PrefsHelper.removeScopedEntry(activity, userId, "title_news")
    PrefsHelper.removeScopedEntry(activity, userId, "title_magazines")
    PrefsHelper.removeScopedEntry(activity, userId, "title_stories")
    PrefsHelper.removeScopedEntry(activity, userId, "title_recommend")
    PrefsHelper.removeScopedEntry(activity, userId, "title_photos")
    PrefsHelper.removeScopedEntry(activity, userId, "title_friends")
    PrefsHelper.removeScopedEntry(activity, userId, "title_groups")
    PrefsHelper.removeScopedEntry(activity, userId, "title_newsfeeds")
    PrefsHelper.removeScopedEntry(activity, userId, "stories_in_newsfeed")
    PrefsHelper.removeScopedEntry(activity, userId, "dont_mark_as_read")
    PrefsHelper.removeScopedEntry(activity, userId, "hide_typing")
    PrefsHelper.removeScopedEntry(activity, userId, "fast_send")
    PrefsHelper.removeScopedEntry(activity, userId, "be_offline")
    PrefsHelper.removeScopedEntry(activity, userId, "disableIncognitoPopup")
    PrefsHelper.removeScopedEntry(activity, userId, "disableOnlineAndPopup")
    PrefsHelper.removeScopedEntry(activity, userId, "disableIncognitoToast")

    // Message and chat notification switches for this account.
    PrefsHelper.removeScopedEntry(activity, userId, "msg_vibrate")
    PrefsHelper.removeScopedEntry(activity, userId, "msg_sound")
    PrefsHelper.removeScopedEntry(activity, userId, "msg_banners")
    PrefsHelper.removeScopedEntry(activity, userId, "chat_vibrate")
    PrefsHelper.removeScopedEntry(activity, userId, "chat_sound")
    PrefsHelper.removeScopedEntry(activity, userId, "chat_banners")
    PrefsHelper.removeScopedEntry(activity, userId, "generate_new_link")

    // Appearance settings. The colour keys appear in both snake_case and camelCase spellings, and
    // each spelling is removed.
    PrefsHelper.removeScopedEntry(activity, userId, "theme")
    PrefsHelper.removeScopedEntry(activity, userId, "wallpaper")
    PrefsHelper.removeScopedEntry(activity, userId, "wallpaper_blur")
    PrefsHelper.removeScopedEntry(activity, userId, "compressImages")
    PrefsHelper.removeScopedEntry(activity, userId, "autoPlayGifs")
    PrefsHelper.removeScopedEntry(activity, userId, "loadBlurredPhotos")
    PrefsHelper.removeScopedEntry(activity, userId, "colored_links")
    PrefsHelper.removeScopedEntry(activity, userId, "navigation_bar_colored")
    PrefsHelper.removeScopedEntry(activity, userId, "translucent")
    PrefsHelper.removeScopedEntry(activity, userId, "text_size")
    PrefsHelper.removeScopedEntry(activity, userId, "selected_color")
    PrefsHelper.removeScopedEntry(activity, userId, "selected_color_main")
    PrefsHelper.removeScopedEntry(activity, userId, "selected_toolbar_color")
    PrefsHelper.removeScopedEntry(activity, userId, "selected_toolbar_color_main")
    PrefsHelper.removeScopedEntry(activity, userId, "selectedColor")
    PrefsHelper.removeScopedEntry(activity, userId, "selectedColorMain")
    PrefsHelper.removeScopedEntry(activity, userId, "selectedToolbarColor")
    PrefsHelper.removeScopedEntry(activity, userId, "selectedToolbarColorMain")
    PrefsHelper.removeScopedEntry(activity, userId, "wallpaper")

    // Security and ad settings are cleared last, before the active-account check.
    PrefsHelper.removeScopedEntry(activity, userId, "secureEntrance")
    PrefsHelper.removeScopedEntry(activity, userId, "no_ads")

    // The removed account is the active one: drop its session and go back to login
    if (APIManager.getUserId() == userId) {
        // In-memory caches and counters are emptied so the next login does not see the removed
        // account's data.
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
        (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancelAll()
        // The API identity is reset only after notifications are cancelled. clearSession then
        // follows.
        APIManager.setUserId(0)
        APIManager.serverToken = ""
        APIManager.settings = null

        APIManager.clearSession()
        // Stopping LongPollService here ends message polling for the removed session.
        activity.applicationContext?.stopService(Intent(activity.applicationContext, LongPollService::class.java))

        VkAccountApi.unregisterDevice()

        // Delete firebase instance
        CoroutineScope(Dispatchers.IO).launch {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId()
            } catch (e: Exception) {
                Log.e("KontactExt", e.toString())
            }
        }
        (activity.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.apply {
            // AlarmManager.cancel removes alarms whose Intent matches this one by
            // Intent.filterEquals, so the ConstantOnlineReceiver component must match the one used
            // when scheduling. Android 12 (S) and later require an explicit mutability flag, which
            // is why FLAG_IMMUTABLE is added there.
            cancel(PendingIntent.getBroadcast(activity, 0,
                    Intent(activity, ConstantOnlineReceiver::class.java),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                    else PendingIntent.FLAG_CANCEL_CURRENT))
        }

        // The VK SDK is logged out only when it reports a logged-in state.
        if (VK.isLoggedIn())
            VK.logout()

        // CLEAR_TASK together with NEW_TASK drops the whole back stack, so no screen of the
        // removed account stays reachable with Back.
        activity.startActivity(Intent(activity.applicationContext, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
    } else {
        // The callback runs only for a non-active account. On the active path the activity stack
        // is replaced instead, and the callback is never invoked.
        accountCallback?.onComplete()
    }
}

/**
 * UnreadCounters.friendsSortType acts as a lazy cache, with -1 meaning not loaded. The first call
 * reads "friends_sort_type" (default 0), and later calls return the cached value, so a change
 * written only to preferences is not seen until the field is reset to -1.
 */
fun Context.getFriendsSortType(): Int {
    if (UnreadCounters.friendsSortType == -1) {
        UnreadCounters.friendsSortType = PrefsHelper.getScopedInt(applicationContext, "friends_sort_type", 0)
    }
    return UnreadCounters.friendsSortType
}

/**
 * Builds two-state tint lists for the dark style. A checked switch uses the selected colour for
 * the thumb and that colour with alpha scaled by 0.5 for the track. An unchecked switch uses the
 * theme's uncheckedColor attribute, falling back to grey_700, scaled the same way for the track.
 */
fun SwitchCompat.applySwitchTintDark() = context.run {
    // ColorStateList picks the first matching state set, and -state_checked matches only unchecked
    // switches, so index 0 of each colour array is the unchecked colour.
    val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked))

    val thumbSelectedColor = getSelectedColor()
    val trackSelectedColor = AppUtils.scaleColorAlpha(getSelectedColor(), 0.5f)

    val attributes = theme.obtainStyledAttributes(intArrayOf(R.attr.uncheckedColor))
    val thumbUncheckedColor = attributes.getColor(0, ContextCompat.getColor(this, R.color.grey_700))
    val trackUncheckedColor = AppUtils.scaleColorAlpha(
            attributes.getColor(0, ContextCompat.getColor(this, R.color.grey_700)), 0.5f)

    val thumbColors = intArrayOf(thumbUncheckedColor, thumbSelectedColor)
    val trackColors = intArrayOf(trackUncheckedColor, trackSelectedColor)

    DrawableCompat.setTintList(DrawableCompat.wrap(thumbDrawable), ColorStateList(states, thumbColors))
    DrawableCompat.setTintList(DrawableCompat.wrap(trackDrawable), ColorStateList(states, trackColors))
    // The TypedArray is recycled only after both reads of the uncheckedColor attribute.
    attributes.recycle()
}

/**
 * The pack travels to the dialog inside a Bundle under "StickersPackFragment.stickers_pack".
 * showNow commits synchronously, so it must run on the main thread and before the FragmentManager
 * saves its state.
 */
fun showStickersPack(stickersPack: KStickersPack, fragmentManager: FragmentManager) {
    val args = Bundle()
    args.putParcelable("StickersPackFragment.stickers_pack", stickersPack)

    val stickersPackDialogFragment: StickersPackDialog = StickersPackDialog.newInstance(args)
    stickersPackDialogFragment.showNow(fragmentManager, stickersPackDialogFragment.tag)
}

/**
 * A null or empty list adds nothing. Otherwise each audio gets its own full-width PostAudioView,
 * appended in list order after any existing children.
 */
fun LinearLayoutCompat.addAudioViews(
        invertedColors: Boolean,
        audios: VKList<Audio>?
) {
    if (audios != null && !audios.isEmpty()) {
        for (audio in audios) {
            val view = PostAudioView(context)
            view.layoutParams = LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            view.bind(invertedColors, audio)
            addView(view)
        }
    }
}

/**
 * Formats with US rules but swaps the grouping separator for a space, so 1234567 becomes "1 234
 * 567" and -1500 becomes "-1 500". A new formatter is built on every call, so changing its symbols
 * affects no other formatter.
 */
fun Int.formatNumber(): String {
    val formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat
    val symbols = formatter.decimalFormatSymbols
    symbols.groupingSeparator = ' '
    formatter.decimalFormatSymbols = symbols
    return formatter.format(this)
}

/**
 * The width and margin are assigned before bindSticker runs, so they are already set during
 * binding.
 */
fun Context.createStickerView(sticker: Sticker, layoutWidth: Int, horizontalMargin: Int, requestManager: RequestManager): StickerView {
    val stickerView = StickerView(this)
    stickerView.layoutWidth = layoutWidth
    stickerView.horizontalMargin = horizontalMargin
    stickerView.bindSticker(sticker, requestManager)
    return stickerView
}

/**
 * Light variant with fixed colours. A checked switch has a white thumb and a white track at 0.75
 * alpha scale, and an unchecked switch has a grey_300 thumb and a grey_300 track at 0.25. The
 * state order matches the dark variant, with unchecked first.
 */
fun SwitchCompat.applySwitchTintLight() = context.run {
    val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked))

    val thumbSelectedColor = ContextCompat.getColor(this, R.color.white)
    val trackSelectedColor = AppUtils.scaleColorAlpha(ContextCompat.getColor(this, R.color.white), 0.75f)
    val attributes = theme.obtainStyledAttributes(intArrayOf(R.attr.uncheckedColor))
    val thumbUncheckedColor = ContextCompat.getColor(this, R.color.grey_300)
    val trackUncheckedColor = AppUtils.scaleColorAlpha(ContextCompat.getColor(this, R.color.grey_300), 0.25f)

    val thumbColors = intArrayOf(thumbUncheckedColor, thumbSelectedColor)
    val trackColors = intArrayOf(trackUncheckedColor, trackSelectedColor)

    DrawableCompat.setTintList(DrawableCompat.wrap(thumbDrawable), ColorStateList(states, thumbColors))
    DrawableCompat.setTintList(DrawableCompat.wrap(trackDrawable), ColorStateList(states, trackColors))
    attributes.recycle()
}

/**
 * The dialog receives this FragmentManager together with the selected story and the nested story
 * lists, and it shows itself through showDialog.
 */
fun FragmentManager.showStory(story: Story, stories: KList<KList<Story>>) {
    StoryViewerDialog
            .newInstance(story, stories, this)
            .showDialog()
}

/**
 * Appends a comment's content in a fixed order: text, media, albums, audio, links, docs, notes and
 * polls. Existing children are kept, so a reused container needs clearing first.
 */
fun LinearLayoutCompat.bindCommentView(
        isEditable: Boolean,
        comment: Comment,
        requestManager: RequestManager,
        linkColumns: Int,
        mediaColumns: Int,
        mediaSpacing: Int,
        expandableViewListener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
        photoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
        videoClickListener: WeakReference<VideoListener>?,
        attachmentListener: WeakReference<AttachmentListener>?
) {
    // An empty comment text produces no text view. Attachments are still added below.
    if (comment.text.isNotEmpty()) {
        val expandableView = ExpandableTextView(context)
        expandableView.setComment(comment, true)
        expandableView.text = comment.text
        expandableView.layoutParams = LinearLayoutCompat.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        expandableView.listener = expandableViewListener
        expandableView.isEnabled = true
        // The text is made selectable, focusable and long-clickable, so users can copy from it. It
        // also gets a click listener of its own.
        expandableView.setTextIsSelectable(true)
        expandableView.isFocusable = true
        expandableView.isLongClickable = true
        expandableView.setOnClickListener { onNoOpClick(it) }
        addView(expandableView)
    }
    // Only the media helper receives isEditable and the comment itself. The photo and video
    // listeners stay wrapped in WeakReferences as passed in.
    addMediaAttachments(comment.collage, comment.photos, comment.videos, comment.gifs,
            isEditable, requestManager, linkColumns, mediaColumns, comment = comment,
            onPhotoClickListener = photoClickListener, onVideoClickListener = videoClickListener)
    addAlbumViews(comment.albums, requestManager, mediaColumns)
    // Audio rows in comments are always bound without inverted colours.
    addAudioViews(false, comment.audios)
    addLinkViews(this, false, comment.links, mediaColumns, mediaSpacing, requestManager)
    addDocViews(list = comment.docs, glide = requestManager, reference = attachmentListener)
    addNotes(comment.notes)
    addPollViews(comment.polls)
}
