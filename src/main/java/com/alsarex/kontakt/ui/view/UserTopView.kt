/*
 * Shows the header of a user profile: a cover image inside a ViewSwitcher, the name, online
 * status, verification mark, and a subscribe button whose label and tint follow the friend status.
 * Construction inflates the layout and sets fade animations on the switcher. bind fills every view
 * from a User and its photo list and loads the cover through Glide. The coverShown flag is shared
 * between bind and the Glide callback, so the switcher moves from the preview to the cover only
 * once. Clicks go to a weakly held UserTopViewListener, except send message, which opens the chat
 * directly.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.GlideException
import com.google.android.material.button.MaterialButton
import com.vk.sdk.api.model.VKList
import com.bumptech.glide.request.RequestListener
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.openChat
import app.kontakt.extensions.pickPhotoSize
import java.lang.ref.WeakReference
import app.util.AppUtils
import app.util.DisplayUtils
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class UserTopView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * These are callbacks for the header's buttons. The view holds the implementer only through
     * the weak listener field, so the owner must keep its own strong reference.
     */
    interface UserTopViewListener {
        fun onSubscribeClick(view: View)
        fun onSettingsClick(view: View)
        fun onPhotoClick(view: View, photos: VKList<Photo>, current: Photo?)
        fun onInfoClick(view: View)
        fun onSendMessageClick(view: View)
    }

    private val coverPreview: ImageView
    private val cover: ImageView
    private val name: TextView
    private val type: TextView
    private val sendMessage: ImageView
    private val settings: ImageView
    private val info: ImageView
    private val verified: ImageView
    private val subscribe: MaterialButton
    private val viewSwitcher: ViewSwitcher
    private val coverForeground: ConstraintLayout
    /**
     * Becomes true once the switcher has moved to the loaded cover. bind resets it only when there
     * is nothing to build a cover from.
     */
    private var coverShown = false
    var listener: WeakReference<UserTopViewListener>? = null

    init {
        View.inflate(context, R.layout.view_user_top, this)
        coverPreview = findViewById(R.id.coverPreview)
        viewSwitcher = findViewById(R.id.viewSwitcher)
        cover = findViewById(R.id.cover)
        subscribe = findViewById(R.id.subscribe)
        name = findViewById(R.id.name)
        type = findViewById(R.id.type)
        sendMessage = findViewById(R.id.sendMessage)
        verified = findViewById(R.id.verified)
        settings = findViewById(R.id.settings)
        info = findViewById(R.id.info)
        coverForeground = findViewById(R.id.coverForeground)
        // The incoming view fades in over 300 ms while the outgoing one fades out over 900 ms, so
        // the preview lingers behind the new cover.
        val inAnimation = AlphaAnimation(0.0f, 1.0f)
        val outAnimation = AlphaAnimation(1.0f, 0.0f)
        inAnimation.duration = 300
        outAnimation.duration = 900
        viewSwitcher.inAnimation = inAnimation
        viewSwitcher.outAnimation = outAnimation
    }

    fun bind(user: User?, photos: VKList<Photo>, glide: RequestManager) {
        // Info and settings are wired to onClick before the null check, so they respond even when
        // bind gets no user.
        for (v in arrayOf(info, settings)) {
            v.setOnClickListener(this)
        }
        user ?: return
        // An empty photo list with no crop_photo resets the flag, so the next cover that loads
        // flips the switcher again. Otherwise a cover already shown is replaced in place.
        if (photos.isEmpty() && user.crop_photo == null) coverShown = false
        // Fallback: blurred large profile photo shown in the preview
        val loadBlur = {
            glide.load(user.largePhoto)
                .skipMemoryCache(true)
                .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), app.glide.BlurTransformation(15))
                .into(coverPreview)
        }
        // The cover source is crop_photo first, then the first photo in the list. With neither,
        // only the blurred preview is loaded.
        val cropPhoto = user.crop_photo
        if (cropPhoto == null && photos.isEmpty()) {
            loadBlur()
        } else {
            val deviceWidth = context.resources.displayMetrics.widthPixels
            val photo = cropPhoto ?: photos.first()
            // pickPhotoSize chooses a size for the screen width. A null size or an empty src falls
            // back to the blurred preview.
            val size = pickPhotoSize(deviceWidth, photo.src)
            val src = size?.src
            if (src.isNullOrEmpty()) {
                loadBlur()
            } else {
                // The cover is requested at the screen width by 250 dp converted to pixels, and it
                // skips the memory cache like the blur does.
                glide.load(src).skipMemoryCache(true)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerInside()
                    .override(deviceWidth, DisplayUtils.dpToPx(context, 250f).toInt())
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: com.bumptech.glide.request.target.Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false lets Glide handle the failure on the target as
                            // usual. The switcher is not advanced, so the preview stays visible.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: com.bumptech.glide.request.target.Target<Drawable>?,
                            dataSource: com.bumptech.glide.load.DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning true below tells Glide the resource was handled, so the
                            // drawable is set here by hand. Example: the first successful load
                            // calls showNext and sets coverShown. A later bind with another photo
                            // only swaps the drawable.
                            cover.setImageDrawable(resource)
                            if (!coverShown) {
                                viewSwitcher.showNext()
                                coverShown = true
                            }
                            return true
                        }
                    })
                    .into(cover)
            }
        }

        // Both cover views report the whole photo list, with crop_photo as the current photo,
        // which may be null.
        cover.setOnClickListener { onCoverClick(photos, user, it) }
        coverPreview.setOnClickListener { onCoverPreviewClick(photos, user, it) }
        name.text = user.fullName()
        type.text = user.onlineOrLastSeenString(context)
        verified.visibility = if (user.verified) View.VISIBLE else View.GONE
        // The button is made visible on every bind because the unknown-status branch below makes
        // it INVISIBLE, and a reused view must show it again.
        subscribe.visibility = View.VISIBLE
        subscribe.setOnClickListener { onSubscribeClick(it) }
        // On the user's own profile, the subscribe button becomes the edit-profile button in the
        // selected color, and settings takes the place of send message.
        if (user.isMe()) {
            sendMessage.visibility = View.GONE
            settings.visibility = View.VISIBLE
            subscribe.text = context.getString(R.string.profile_edit)
            subscribe.setBackgroundColor(context.getSelectedColor())
        } else {
            settings.visibility = View.GONE
            sendMessage.visibility = if (user.can_write_private_message) View.VISIBLE else View.GONE
            // Send message bypasses the listener and opens the chat through the openChat
            // extension.
            sendMessage.setOnClickListener { onSendMessageClick(user, it) }
            // Each friend_status value picks a label and a background treatment. Statuses 1 to 3
            // and unknown values multiply a color filter onto the existing background, while 0
            // replaces it with a solid green_300 color.
            subscribe.text = when (user.friend_status) {
                1 -> {
                    // Uses grey_500 with its alpha scaled by 0.85 through
                    // AppUtils.scaleColorAlpha. Status 3 and unknown values use 0.65.
                    subscribe.background.setColorFilter(
                        AppUtils.scaleColorAlpha(
                            ContextCompat.getColor(
                                context,
                                R.color.grey_500
                            ), .85f
                        ), PorterDuff.Mode.MULTIPLY
                    )
                    context.getString(R.string.profile_requested)
                }
                2 -> {
                    subscribe.background.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.green_300
                        ), PorterDuff.Mode.MULTIPLY
                    )
                    // An unread friend request takes precedence over the sex-based labels.
                    if (user.isUnreadFriendRequest)
                        context.getString(R.string.profile_answer_request)
                    else if (user.sex == 1)
                        context.getString(R.string.profile_she_subscribed)
                    else
                        context.getString(R.string.profile_he_subscribed)
                }
                3 -> {
                    subscribe.background.setColorFilter(
                        AppUtils.scaleColorAlpha(
                            ContextCompat.getColor(
                                context,
                                R.color.grey_500
                            ), .65f
                        ), PorterDuff.Mode.MULTIPLY
                    )
                    context.getString(R.string.profile_in_friends)
                }
                0 -> {
                    subscribe.setBackgroundColor(ContextCompat.getColor(context, R.color.green_300))
                    context.getString(R.string.profile_add_to_friends_short)
                }
                else -> {
                    subscribe.background.setColorFilter(
                        AppUtils.scaleColorAlpha(
                            ContextCompat.getColor(
                                context,
                                R.color.grey_500
                            ), .65f
                        ), PorterDuff.Mode.MULTIPLY
                    )
                    // INVISIBLE rather than GONE hides the button but keeps its space in the
                    // layout.
                    subscribe.visibility = View.INVISIBLE
                    ""
                }
            }
        }
    }

    /**
     * Advances the switcher without touching coverShown. If the flag is still false, a later
     * successful load will flip it again.
     */
    fun flipCover() {
        viewSwitcher.showNext()
    }

    /**
     * Matches the clicked view against the held references. Views that are not matched are
     * ignored.
     */
    override fun onClick(v: View?) {
        when (v) {
            sendMessage -> listener?.get()?.onSendMessageClick(sendMessage)
            settings -> listener?.get()?.onSettingsClick(settings)
            info -> listener?.get()?.onInfoClick(info)
        }
    }

    private fun onCoverClick(photos: VKList<Photo>, user: User, view: View) {
        listener?.get()?.onPhotoClick(view, photos, user.crop_photo)
    }

    private fun onCoverPreviewClick(photos: VKList<Photo>, user: User, view: View) {
        listener?.get()?.onPhotoClick(view, photos, user.crop_photo)
    }

    private fun onSubscribeClick(view: View) {
        listener?.get()?.onSubscribeClick(subscribe)
    }

    private fun onSendMessageClick(user: User, view: View) {
        context?.openChat(user = user)
    }
}
