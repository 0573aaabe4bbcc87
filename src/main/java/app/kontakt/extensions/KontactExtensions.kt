/*
 * Helpers for the chat screens: they open a chat or the forward picker, read cached on/off
 * settings, record bought template categories and sticker packs, pass clicks to weakly held
 * listeners, and fill view groups with notes, audio message views and photo grids. The setting
 * readers share int fields on UnreadCounters, where -1 means not read yet, so the first call loads
 * the preference and later calls reuse the cached 0 or 1. The photo layout reads only image bounds
 * from disk, sizes each ImageView itself and leaves the pixel loading to Glide.
 */
package app.kontakt.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.collection.SparseArrayCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import api.APIManager
import app.data.ConversationsCache
import app.data.UnreadCounters
import app.ui.AudioMessageView
import app.ui.NoteView
import app.util.AppUtils
import app.util.DisplayUtils
import app.util.GlideHelper
import app.util.PrefsHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.ChatActivity
import com.alsarex.kontakt.activity.SelectConversationActivity
import com.alsarex.kontakt.events.BuyTemplatesCategoryEvent
import com.alsarex.kontakt.model.AudioMessage
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Note
import com.alsarex.kontakt.model.PlayingAudioMessage
import com.alsarex.kontakt.model.TemplateCategory
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray

import java.io.File
import java.lang.ref.WeakReference

import ui.callback.AttachmentListener
import ui.callback.MessageListener
import kotlin.math.ceil

/**
 * The first usable argument decides the peer: a non-zero chatId wins over user, and user wins over
 * group. Chat 5 becomes peer 2000000005 and group 42 becomes peer -42. If every argument is null,
 * or chatId is 0 and the others are null, no peer id extra is added but the activity still starts.
 */
fun Context.openChat(chatId: Int? = null, user: User? = null, group: Group? = null) {
    val intent = Intent(this, ChatActivity::class.java)
    if (chatId != null && chatId != 0) {
        // chats are addressed by peer ids offset by 2000000000
        intent.putExtra("ChatActivity.peer_id", (chatId + 2000000000).toLong())
    } else if (user != null) {
        intent.putExtra("ChatActivity.peer_id", user.id.toLong())
        intent.putExtra("ChatActivity.user", user)
    } else if (group != null) {
        intent.putExtra("ChatActivity.peer_id", (-group.id).toLong())
        intent.putExtra("ChatActivity.group", group)
    }
    startActivity(intent)
}

/**
 * Keeps the ids as a JSON array string in preferences and appends an id only if it is not already
 * there. For example, a stored "[3,7]" stays the same for id 7 and becomes "[3,7,9]" for id 9. A
 * null or empty stored value starts a new one-element array, and stored text that is not valid
 * JSON makes the JSONArray constructor throw.
 */
fun Context.savePaidTemplatesCategory(categoryId: Int) {
    val saved = PrefsHelper.getString(this, "paid_templates_categories", "")
    if (!saved.isNullOrEmpty()) {
        val array = JSONArray(saved)
        var index = -1
        for (i in 0 until array.length()) {
            if (array.optInt(i) == categoryId) {
                index = i
                break
            }
        }
        if (index == -1) {
            array.put(categoryId)
        }
        PrefsHelper.putString(this, "paid_templates_categories", array.toString())
        return
    }
    val array = JSONArray()
    array.put(categoryId)
    PrefsHelper.putString(this, "paid_templates_categories", array.toString())
}

/**
 * Does nothing when the reference is null or the weakly held listener has already been collected.
 */
fun notifyMessageClick(listenerRef: WeakReference<MessageListener>?, message: Message, view: View) {
    listenerRef?.get()?.onMessageClick(view, message)
}

/**
 * The final true resolves references, so this returns the id that the attribute points to. It
 * returns 0 when the theme lacks the attribute or the attribute holds no resource reference.
 */
fun Context.getAttrResourceId(attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    return value.resourceId
}

/**
 * The preference is read from the application context only on the first call. Later changes reach
 * this method only if something resets UnreadCounters.fastSend to -1.
 */
fun Context.isFastSendEnabled(): Boolean {
    if (UnreadCounters.fastSend == -1) {
        UnreadCounters.fastSend = if (PrefsHelper.getScopedBoolean(applicationContext, "fast_send", false)) 1 else 0
    }
    return UnreadCounters.fastSend == 1
}

/**
 * peerId is passed on as given. The runtime type of owner decides whether it goes in the user
 * extra or the group extra. A conversation is put into ConversationsCache before the activity is
 * started.
 */
fun Context.openChatByPeer(peerId: Long? = null, owner: VKApiOwner? = null, conversation: Conversation? = null) {
    val intent = Intent(this, ChatActivity::class.java)
    intent.putExtra("ChatActivity.peer_id", peerId)
    if (owner is User) {
        intent.putExtra("ChatActivity.user", owner)
    } else if (owner is Group) {
        intent.putExtra("ChatActivity.group", owner)
    }
    if (conversation != null) {
        ConversationsCache.put(conversation)
    }
    startActivity(intent)
}

/**
 * The category is saved locally and the user id is read on the calling thread before any network
 * work. The action then runs on the IO dispatcher, and the toast and the event follow on Main only
 * after execute returns. If execute throws, neither the toast nor the event happens.
 */
fun Activity.writeRewardedCategory(category: TemplateCategory) {
    savePaidTemplatesCategory(category.categoryId)
    val userId = APIManager.getUserId()
    CoroutineScope(Dispatchers.Main).launch {
        withContext(Dispatchers.IO) {
            WriteRewardedCategoryAction(category, userId).execute()
        }
        Toast.makeText(
                this@writeRewardedCategory,
                this@writeRewardedCategory.getString(R.string.paid_successfully),
                Toast.LENGTH_SHORT
        ).show()
        EventBus.getDefault().post(BuyTemplatesCategoryEvent(category))
    }
}

/**
 * Always returns false, so a long-click listener that returns this result reports the event as not
 * consumed.
 */
fun notifyMessageLongClick(listenerRef: WeakReference<MessageListener>?, message: Message, view: View): Boolean {
    listenerRef?.get()?.onMessageLongClick(view, message)
    return false
}

/**
 * The tag joins the message id and the mp3 link, for example "audio_msg12-" followed by the link.
 * The sizes are set before bind is called.
 */
fun Context.createAudioMessageView(
        isOut: Boolean,
        parentMessage: Message,
        message: Message,
        audioMessage: AudioMessage,
        playingAudioMessage: PlayingAudioMessage?,
        layoutWidth: Int,
        horizontalMargin: Int,
        listenerRef: WeakReference<AttachmentListener>?
): AudioMessageView {
    val view = AudioMessageView(this)
    view.tag = "audio_msg" + message.id + "-" + audioMessage.link_mp3
    view.layoutWidth = layoutWidth
    view.horizontalMargin = horizontalMargin
    view.bind(isOut, parentMessage, message, audioMessage, playingAudioMessage, listenerRef)
    return view
}

/**
 * Uses the same -1 cache pattern as isFastSendEnabled, here on UnreadCounters.focusChatKeyboard.
 */
fun Context.isFocusChatKeyboardEnabled(): Boolean {
    if (UnreadCounters.focusChatKeyboard == -1) {
        UnreadCounters.focusChatKeyboard =
                if (PrefsHelper.getScopedBoolean(applicationContext, "focus_chat_keyboard", false)) 1 else 0
    }
    return UnreadCounters.focusChatKeyboard == 1
}

/**
 * Unlike writeRewardedCategory, there is no background call: the pack id is handed to
 * addPaidStickerPack and the toast shows right away.
 */
fun Activity.writeRewardedStickersPack(pack: KStickersPack) {
    addPaidStickerPack(pack.packId)
    Toast.makeText(this, R.string.paid_successfully, Toast.LENGTH_SHORT).show()
}

/**
 * Appends one NoteView per note in list order after any existing children. A null or empty list
 * adds nothing.
 */
fun ViewGroup.addNotes(notes: VKList<Note>?) {
    if (notes == null || notes.isEmpty())
        return
    for (note in notes) {
        val noteView = NoteView(context)
        noteView.bind(note)
        addView(noteView)
    }
}

/**
 * Returns the first user with a matching id, or null when there is none.
 */
fun List<User>.findUserById(id: Int): User? = firstOrNull { it.id == id }

/**
 * Unlike the other setting readers, this one passes this context instead of applicationContext to
 * the preference lookup.
 */
fun Context.isHideTypingEnabled(): Boolean {
    if (UnreadCounters.hideTyping == -1) {
        UnreadCounters.hideTyping = if (PrefsHelper.getScopedBoolean(this, "hide_typing", false)) 1 else 0
    }
    return UnreadCounters.hideTyping == 1
}

/**
 * Adds the given photos to this layout: a single photo is fitted to [targetWidth] and the free
 * screen height, several photos are split into rows of equal height.
 *
 * @param[photos] image files to show.
 * @param[glideRequests] Glide request manager that loads the images.
 * @param[targetWidth] width that the images should fill.
 * @param[isSizeReductionEnabled] whether a single photo gets rounded corners.
 */
fun LinearLayoutCompat.layoutPhotos(
        photos: List<File>?,
        glideRequests: RequestManager,
        targetWidth: Int,
        isSizeReductionEnabled: Boolean
) {
    if (photos.isNullOrEmpty())
        return

    // Ratio keys are width over height times 100, rounded, so photos with nearly the same shape
    // share a key.
    val divider = 100
    // Every cell in the multi-photo grid has this fixed height.
    val photoHeightPx = AppUtils.floatDpiToPx(130f, context)

    val displayMetrics = resources.displayMetrics
    val layoutMaxHeight = displayMetrics.heightPixels
    // The sum of the two edge margins. It is subtracted from the screen height in the single-photo
    // case.
    val layoutMaxWidth = resources
            .getDimensionPixelSize(R.dimen.left_edge_margin) +
            resources
                    .getDimensionPixelSize(R.dimen.right_edge_margin)

    when {
        photos.size == 1 -> {
            val photo = photos[0]
            val imageView = ImageView(context)
            var statusBarHeight = DisplayUtils.getStatusBarHeight(context)
            val actionBarHeight = context.getActionBarSize()
            val chatInputHeight = DisplayUtils.getActionBarHeight(context)
            statusBarHeight += actionBarHeight + chatInputHeight + layoutMaxWidth
            // Free height is the screen height minus status bar, action bar size,
            // getActionBarHeight and the margin sum. For example, 2000 - (60+140+140+80) = 1580.
            var computedHeight = layoutMaxHeight - statusBarHeight
            var ratio = 1.0
            var leftMargin = 0
            val layoutParams: LinearLayoutCompat.LayoutParams

            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(photo.absolutePath, options)

            // ratio becomes height over width. An 800x1200 photo gives 1.5, so at targetWidth 600
            // fittedHeight is 900.
            ratio /= options.outWidth.toFloat() / options.outHeight
            val fittedHeight = (targetWidth * ratio).toInt()

            // Example: with computedHeight 700 and fittedHeight 900, width = 700/1.5 = 466 and
            // leftMargin = (600-466)/2 = 67. A computedHeight of 0 or less falls through to the
            // full-width branch.
            if (computedHeight in 1 until fittedHeight) {
                // the photo is taller than the free height: shrink it and center it horizontally
                val width = (computedHeight / ratio).toInt()
                leftMargin = (targetWidth - width) / 2
                if (leftMargin <= 0) {
                    leftMargin = 0
                }
                layoutParams = LinearLayoutCompat.LayoutParams(
                        width, computedHeight
                )
            } else {
                computedHeight = fittedHeight
                layoutParams = LinearLayoutCompat.LayoutParams(
                        targetWidth, computedHeight
                )
            }

            layoutParams.setMargins(leftMargin, 0, 0, 0)

            imageView.layoutParams = layoutParams
            var request = glideRequests
                    .load(Uri.fromFile(photo))
                    .placeholder(GlideHelper.getPlaceholderColor(context))
            // Only the single photo makes rounded corners optional; grid cells below always get
            // them.
            if (isSizeReductionEnabled) {
                request = request.transform(RoundedCorners(
                        GlideHelper.getPhotoPlaceholderRadius(context).toInt()
                ))
            }
            request.into(imageView)

            addView(imageView)
        }

        photos.size > 1 -> {
            // ratioKeys keeps each photo's key in input order. photoParts and ratioKeyIndexes
            // hold, per key, the files and their original indices as FIFO lists.
            val ratioKeys = IntArray(photos.size)
            val photoParts = SparseArrayCompat<ArrayList<File>>()
            val ratioKeyIndexes = SparseArrayCompat<ArrayList<Int>>()

            var photoWidthSum = 0
            for (idx in photos.indices) {
                val photo = photos[idx]

                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(photo.absolutePath, options)

                // Example: with a 390 px row height, a 1200x800 photo scales to width 585, giving
                // key round(585*100/390) = 150.
                val photoWidth = (photoHeightPx * (options.outWidth.toFloat() / options.outHeight)).toInt()
                val ratioKey = Math.round(photoWidth.toDouble() * divider / photoHeightPx).toInt()

                ratioKeys[idx] = ratioKey
                photoWidthSum += photoWidth

                val parts = photoParts.get(ratioKey, ArrayList())
                parts.add(photo)
                photoParts.put(ratioKey, parts)

                val indices = ratioKeyIndexes.get(ratioKey, ArrayList())
                indices.add(idx)
                ratioKeyIndexes.put(ratioKey, indices)
            }

            // The number of rows is the scaled total width divided by the target width, rounded
            // up. For example, a total of 1500 at 600 gives 3 rows.
            val rowCount = ceil(photoWidthSum.toDouble() / targetWidth).toInt()
            val rows = AppUtils.splitSequence(ratioKeys, rowCount)

            val rowMarginPx = AppUtils.dpIntToPx(context, 2)

            for (gridPart in rows.indices) {
                val row = rows[gridPart]
                // Rows with no keys produce no row layout.
                if (row.isEmpty())
                    continue

                val rowLayout = LinearLayoutCompat(context)
                rowLayout.orientation = LinearLayoutCompat.HORIZONTAL
                val rowLayoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                      ViewGroup.LayoutParams.WRAP_CONTENT)
                // Only a row added after an existing child of this layout gets a top margin.
                // Children added before this call count too.
                if (this.childCount > 0)
                    rowLayoutParams.setMargins(0, rowMarginPx, 0, 0)
                rowLayout.layoutParams = rowLayoutParams

                // The first pass only peeks at the head file of each key's bucket to add up the
                // row's natural width.
                var rowWidthSum = 0
                for (ratioKey in row) {
                    val bitmapFile = photoParts.get(ratioKey, ArrayList())[0]
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(bitmapFile.absolutePath, options)
                    rowWidthSum += (photoHeightPx * (options.outWidth.toFloat() / options.outHeight)).toInt()
                }
                // The spare width is shared equally among the cells. For 600 px, two photos of 250
                // and a 6 px margin, each cell gains (600-500-6)/2 = 47. A row that is too wide
                // gives a negative share and narrows every cell.
                val leftSpace = (targetWidth - rowWidthSum - (row.size - 1) * rowMarginPx) / row.size

                for (ratioKey in row) {
                    // Removing the head means photos with the same key are used in their original
                    // order across rows.
                    val bitmapFile = photoParts.get(ratioKey, ArrayList()).removeAt(0)

                    val imageView = AppCompatImageView(context)
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(bitmapFile.absolutePath, options)

                    val scaledWidth = (photoHeightPx * (options.outWidth.toFloat() / options.outHeight)).toInt()
                    val cellWidth = scaledWidth + leftSpace
                    val imageViewLayoutParams = LinearLayoutCompat.LayoutParams(cellWidth, photoHeightPx)
                    if (rowLayout.childCount > 0)
                        imageViewLayoutParams.setMargins(rowMarginPx, 0, 0, 0)
                    imageView.layoutParams = imageViewLayoutParams
                    ratioKeyIndexes.get(ratioKey, ArrayList()).removeAt(0)
                    val radiusPx = GlideHelper.getPhotoPlaceholderRadius(context).toInt()
                    val loadingPlaceholder = ContextCompat.getDrawable(context, R.drawable.photo_placeholder)
                    glideRequests
                            .load(Uri.fromFile(bitmapFile))
                            .placeholder(
                                    loadingPlaceholder
                            )
                            .transform(RoundedCorners(
                                    radiusPx
                            ))
                            .into(imageView)

                    rowLayout.addView(imageView)
                }

                this.addView(rowLayout)
            }
        }
    }
}

/**
 * super.updateDrawState applies the default link styling, then the underline is turned off. A null
 * listener makes the click do nothing.
 */
fun createClickableSpan(listener: View.OnClickListener?): ClickableSpan {
    return object : ClickableSpan() {
        override fun onClick(view: View) {
            listener?.onClick(view)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }
}

/**
 * Returns false while the fragment has no context, for example when it is not attached.
 */
fun Fragment.isPrefsOptionEnabled(): Boolean {
    val context = context
    return if (context != null) PrefsHelper.isEnabledInApp(context) else false
}

/**
 * The extra marks the picker as opened to forward a message.
 */
fun Context.openForwardConversationPicker() {
    val intent = Intent(this, SelectConversationActivity::class.java)
    intent.putExtra("is_forward_message", true)
    startActivity(intent)
}
