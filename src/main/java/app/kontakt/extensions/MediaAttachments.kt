/*
 * Builds the media area of a post, message or comment inside a LinearLayoutCompat, plus small
 * Context helpers used around it. addMediaAttachments looks at how many photos, videos and gif
 * documents there are and takes one of four paths: a single photo, a single video, a single
 * document, or an absolutely positioned grid built from precomputed layout sizes. The translucent
 * colour and the blurred-photo flag are read once and then cached in the shared ColorSettings and
 * UnreadCounters objects, so later calls reuse the stored value. The remaining helpers start the
 * chat and repost screens with extras, build comment attachment views, read the vibrate preference
 * and format durations.
 */
package app.kontakt.extensions

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import ui.callback.VideoListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.ChatActivity
import com.alsarex.kontakt.activity.SelectConversationActivity
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.CommentAttachment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Video
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList
import app.data.ColorSettings
import app.data.UnreadCounters
import app.ui.CommentAttachmentView
import app.ui.GifView
import app.ui.VideoThumbView
import app.util.AppUtils
import app.util.GlideHelper
import app.util.PrefsHelper
import java.lang.ref.WeakReference
import java.util.ConcurrentModificationException

fun LinearLayoutCompat.addMediaAttachments(data: java.util.ArrayList<Pair<VKAttachments.VKApiAttachment, Post.KLayoutSize>>?,
                        photos: VKList<Photo>,
                        videos: VKList<Video>,
                        gifs: VKList<Doc>,
                        isFullImg: Boolean,
                        glide: RequestManager,
                        itemMaxHeight: Int,
                        width: Int,
                        roundedCorners: Boolean = false,
                        post: Post? = null,
                        message: Message? = null,
                        comment: Comment? = null,
                        onPhotoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
                        onVideoClickListener: WeakReference<VideoListener>?) {
    // Declared without a value and assigned only inside the branch that needs it; each branch
    // creates fresh views and never reuses one from another branch.
    var photoView: ImageView
    var videoView: VideoThumbView

    // With no photos, videos or gifs the method returns before adding anything, so the receiver
    // keeps its existing children unchanged.
    if ((photos.size > 0 || videos.size > 0 || gifs.size > 0).not())
        return

    // This radius is used only by the grid branch; the single-photo branch asks GlideHelper for
    // its own radius instead.
    val radius = GlideHelper.getPhotosPlaceholderRadius(context)

    // Only the first matching case runs. If there is more than one attachment but data is null, no
    // case matches and nothing is added.
    when {
        // single photo
        videos.size == 0 && gifs.size == 0 && photos.size == 1 -> {
            val photo = photos.firstOrNull()
            if (photo != null) {
                photoView = ImageView(context)
                // Natural height at full width. For example, width 1080 and proportionWH 1.5 give
                // 1080 * (1 / 1.5) = 720.
                val heightFull = (width * (1.0 / photo.proportionWH)).toInt()
                val height: Int
                val leftMargin: Int
                val p: LinearLayoutCompat.LayoutParams
                val w: Int
                // A positive itemMaxHeight below the natural height caps the photo, and zero or a
                // negative value means no cap. With a cap of 600 and proportionWH 1.5, w = 600 *
                // 1.5 = 900 and leftMargin = (1080 - 900) / 2 = 90, which centres the narrower
                // image.
                if ((itemMaxHeight in 1..(heightFull - 1))) {
                    height = itemMaxHeight
                    w = (height / (1.0 / photo.proportionWH)).toInt()

                    leftMargin = (width - w) / 2

                    p = LinearLayoutCompat.LayoutParams(w, height)
                    p.setMargins(if (leftMargin > 0) leftMargin else 0, 0, 0, 0)
                } else {
                    w = width
                    height = heightFull

                    p = LinearLayoutCompat.LayoutParams(w, height)
                    p.setMargins(0, 0, 0, 0)
                }
                photoView.layoutParams = p
                // glide load image
                val thumbSize = photo.src.firstOrNull()
                // The if/else is an expression: each branch returns a Glide request, and load,
                // sizeMultiplier and the cross-fade are chained onto whichever one was built. The
                // rounded branch uses a drawable placeholder, and the other uses a placeholder
                // colour.
                if (roundedCorners) {
                    GlideHelper.withThumbnail(context, glide.asDrawable()
                            .transform(CenterCrop(), RoundedCorners(GlideHelper.getPhotoPlaceholderRadius(context).toInt()))
                            .placeholder(ContextCompat.getDrawable(context, R.drawable.photo_placeholder)),
                            thumbSize?.src, roundedCorners)
                } else {
                    GlideHelper.withThumbnail(context, glide.asDrawable()
                            .transform(CenterCrop())
                            .placeholder(GlideHelper.getPlaceholderColor(context)), thumbSize?.src, false)
                }.load(pickPhotoSize(width, photo.src)?.src)
                        .sizeMultiplier(GlideHelper.getSizeMultiplier(width))
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .into(photoView)

                // set post view action
                photoView.setOnClickListener {
                    // Clicks do nothing when no listener reference was passed, or when the
                    // referent has already been collected. The photo is reported as index 0 of
                    // photos.size.
                    val weakListener = onPhotoClickListener ?: return@setOnClickListener
                    if (message != null || comment != null || post != null)
                        weakListener.get()?.onClick(it, post, message, comment, 0, photos.size)
                }

                addView(photoView)
            }
        }

        // single video
        gifs.size == 0 && photos.size == 0 && videos.size == 1 -> {
            val video = videos.firstOrNull()
            if (video != null) {
                videoView = VideoThumbView(context)
                // The height follows a 16:9 frame of the given width, so 1080 gives 1080 * 9 / 16
                // = 607.5, truncated to 607.
                videoView.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (width * 9.0 / 16.0).toInt())
                (videoView.layoutParams as LinearLayoutCompat.LayoutParams).setMargins(0, if (childCount > 0) AppUtils.floatDpiToPx(2F, context) else 0, 0, 0)

                videoView.bindVideo(video, glide, roundedCorners, listener = onVideoClickListener)

                addView(videoView)
            }
        }

        // single document
        photos.size == 0 && videos.size == 0 && gifs.size == 1 -> if (isFullImg) {
            val gifFull = gifs.firstOrNull()
            if (gifFull != null) {
                var imgW = width
                var imgH = 0

                if (gifFull.photo != null && gifFull.photo.size > 0) {
                    val previewSize = pickPhotoSize(width, gifFull.photo)
                    if (previewSize != null) {
                        // The preview is scaled to the full width with integer division. A 320x240
                        // preview at width 1080 gives 240 * 1080 / 320 = 810. A zero preview width
                        // yields 0 instead of dividing by zero.
                        imgH = previewSize.width.takeIf { it != 0 }?.let { previewSize.height * width / previewSize.width } ?: 0
                        if (itemMaxHeight in 1..(imgH - 1)) {
                            // With itemMaxHeight 600 and the 810 height above, the width shrinks
                            // to 320 * 600 / 240 = 800 and the height becomes 600. Without a
                            // usable preview, imgW stays at width and imgH stays 0.
                            imgW = previewSize.height.takeIf { it != 0 }?.let { previewSize.width * itemMaxHeight / previewSize.height } ?: 0
                            imgH = itemMaxHeight
                        }
                    }
                }

                // Passes the layout size from the first data entry when there is one; otherwise
                // kLayout is null.
                val kLayout = data?.let { it.firstOrNull() }?.second

                val gifView = GifView(context)
                gifView.bindGifWithSize(gifFull, glide, imgW, roundedCorners, kLayout)

                val topMargin = if (childCount > 0) AppUtils.floatDpiToPx(2F, context) else 0
                val p = LinearLayoutCompat.LayoutParams(imgW, imgH)
                // The gif itself gets no margins; the enclosing FrameLayout carries the top gap
                // and the centring.
                p.setMargins(0, 0, 0, 0)
                gifView.layoutParams = p

                // String tags mark the cover, the frame and the spinner so they can be found among
                // the children by tag.
                gifView.tag = "video_cover"

                val frameLayout = FrameLayout(context)
                // Centres the frame: (1080 - 800) / 2 = 140 on each side.
                val sideMargin = (width - imgW) / 2
                val p2 = LinearLayoutCompat.LayoutParams(imgW, imgH)
                p2.setMargins(sideMargin, topMargin, sideMargin, 0)
                frameLayout.layoutParams = p2
                frameLayout.addView(gifView)
                frameLayout.tag = "video_frame_layout"
                frameLayout.setOnClickListener {
                    openGifPreview(this, gifFull, it)
                }
                // progress bar
                val progressBar = ProgressBar(context)
                val p3 = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                p3.gravity = Gravity.CENTER
                p3.setMargins(0, 0, 0, 0)
                progressBar.layoutParams = p3
                progressBar.isIndeterminate = true
                // indeterminateDrawable may be null, so the tint is applied with a safe call.
                // MULTIPLY mixes the selected colour into the spinner.
                progressBar.indeterminateDrawable?.setColorFilter(context.getSelectedColor(),
                        PorterDuff.Mode.MULTIPLY)
                progressBar.tag = "gif_progress_bar"
                frameLayout.addView(progressBar)
                addView(frameLayout)
            }
        } else {
            val gifView = GifView(context)

            val gifTmp = gifs.firstOrNull()
            if (gifTmp != null) {
                var imgW = width
                var imgH = 0

                if (gifTmp.photo != null && gifTmp.photo.size > 0) {
                    val previewSize = pickPhotoSize(width, gifTmp.photo)
                    if (previewSize != null) {
                        imgH = previewSize.width.takeIf { it != 0 }?.let { previewSize.height * width / previewSize.width } ?: 0
                        if (itemMaxHeight in 1..(imgH - 1)) {
                            imgW = previewSize.height.takeIf { it != 0 }?.let { previewSize.width * itemMaxHeight / previewSize.height } ?: 0
                            imgH = itemMaxHeight
                        }
                    }
                }

                // Unlike the framed path, this binds with corner rounding off. The view uses the
                // full width and the computed height, and imgW only goes to bindGif.
                gifView.bindGif(gifTmp, glide, imgW, false)

                val topMargin = if (childCount > 0) AppUtils.floatDpiToPx(2F, context) else 0
                val p = LinearLayoutCompat.LayoutParams(width, imgH)
                p.setMargins(0, topMargin, 0, 0)
                gifView.layoutParams = p
                addView(gifView)
            }
        }

        // grid
        photos.size + videos.size + gifs.size > 1 && data != null -> {
            val layout = FrameLayout(context)
            run {
                layout.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                try {
                    for (itm in data) {
                        val photo = itm.first
                        if (photo is Photo) {
                            photoView = AppCompatImageView(context)
                            // Each cell is placed absolutely. Top-left gravity plus the left and
                            // top margins from layoutCollage set its position inside the FrameLayout.
                            val p = FrameLayout.LayoutParams(itm.second.width, itm.second.height, Gravity.LEFT or Gravity.TOP)
                            p.setMargins(itm.second.leftMargin, itm.second.topMargin, 0, 0)
                            photoView.layoutParams = p

                            // glide load image
                            var glideRequest = glide.asDrawable()
                            // A blurred thumbnail from the first src entry is layered in only when
                            // the preference is on and the photo has at least one size.
                            if (context.isBlurredPhotosEnabled() && photo.src.isEmpty().not()) {
                                photo.src.let {
                                    glideRequest = GlideHelper.withThumbnail(context, glideRequest, it.first()?.src, roundedCorners, itm.second)
                                }
                            }
                            // The size is picked for the cell width, not the whole row, so small
                            // cells can load smaller images.
                            val photoUrl = pickPhotoSize(itm.second.width, photo.src)?.src
                            val rOptions = GlideHelper.buildRequestOptions(context, roundedCorners, itm.second, radius)
                            // A null or empty URL skips the load, leaving the cell with no image
                            // but still clickable.
                            if (photoUrl.isNullOrEmpty().not()) {
                                glideRequest.load(photoUrl)
                                        .apply(rOptions)
                                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                                        .into(photoView)
                            }

                            // set on-click action
                            photoView.setOnClickListener {
                                openPhotoFromCollage(message, comment, post, onPhotoClickListener, itm, photos, it)
                            }

                            layout.addView(photoView)

                        } else if (photo is Video) {
                            videoView = VideoThumbView(context)
                            val p = FrameLayout.LayoutParams(itm.second.width, itm.second.height, Gravity.LEFT or Gravity.TOP)
                            p.setMargins(itm.second.leftMargin, itm.second.topMargin, 0, 0)
                            videoView.layoutParams = p

                            // Unlike the single-video case, the grid passes the cell size and the
                            // shared radius to the video binding.
                            videoView.bindVideo(photo, glide, roundedCorners, itm.second, radius, onVideoClickListener)

                            layout.addView(videoView)

                        } else if (photo is Doc) {
                            val gifView = GifView(context)
                            gifView.bindGif(photo, glide, itm.second.width, roundedCorners)
                            val p = FrameLayout.LayoutParams(itm.second.width, itm.second.height, Gravity.LEFT or Gravity.TOP)
                            p.setMargins(itm.second.leftMargin, itm.second.topMargin, 0, 0)
                            gifView.layoutParams = p
                            layout.addView(gifView)
                        }
                    }
                } catch (exc: ConcurrentModificationException) {
                    exc.message?.let { if (it.isNotEmpty()) Log.e("KontactExtensions", it) }
                }
            }
            addView(layout)
        }
    }
}

/**
 * The first call stores the selected colour at 75% alpha and sets translucentSelectedColorLoaded
 * as the cached flag. Later calls return translucentSelectedColor without recomputing, and so
 * does any call made after translucentSelectedColorLoaded was set to true elsewhere.
 */
fun Context.getTranslucentSelectedColor(): Int {
    val settings = ColorSettings
    if (!settings.isTranslucentSelectedColorLoaded()) {
        settings.setTranslucentSelectedColor(AppUtils.scaleColorAlpha(getSelectedColor(), 0.75f))
        settings.setTranslucentSelectedColorLoaded(true)
    }
    // Returns the cached value every time; it is recomputed only if the loaded flag is cleared.
    return settings.getTranslucentSelectedColor()
}

fun Context.isBlurredPhotosEnabled(): Boolean {
    // A value of -1 in UnreadCounters.loadBlurredPhotos means not yet read. Otherwise it holds the
    // preference as 1 or 0, with a default of on. After the first read, preference changes are not
    // seen until the value is reset to -1.
    return UnreadCounters.loadBlurredPhotos.takeIf { it != -1 }
            ?: (if (PrefsHelper.getScopedBoolean(applicationContext, "loadBlurredPhotos", true)) 1 else 0).also {
                UnreadCounters.loadBlurredPhotos = it
            } == 1
}


/* navigation */

fun Context.shareProductToChat(text: String, product: Product) {
    // Opens the chat directly instead of the conversation picker, using the product owner's id,
    // converted to Long, as the peer, with the repost flag, the text and the product as extras.
    startActivity(Intent(this, ChatActivity::class.java)
            .putExtra("com.alsarex.kontakt.activity.SelectConversationActivity.is_repost", true)
            .putExtra("ChatActivity.peer_id", product.owner_id.toLong())
            .putExtra("text", text)
            .putExtra("SelectConversationActivity.repost_product", product))
}

fun Context.createCommentAttachmentView(isOUT: Boolean, commentAttachment: CommentAttachment, width: Int, horizontalMargin: Int): CommentAttachmentView {
    // The width and margin are assigned before bind is called, so they are already set when bind
    // runs.
    return CommentAttachmentView(this).apply {
        this.layoutWidth = width
        this.horizontalMargin = horizontalMargin
        bind(isOUT, commentAttachment)
    }
}

fun Context.isMessageVibrateEnabled(): Boolean {
    // Returns true when the preference has never been stored. Unlike the blur flag, it is read
    // fresh on every call.
    return PrefsHelper.getScopedBoolean(applicationContext, "msg_vibrate", true)
}

/**
 * The repost flag is always set, while each non-null item adds its own extra. Several items can be
 * passed together, and null ones are left out.
 */
fun Context.startRepostActivity(post: Post? = null, photo: Photo? = null, video: Video? = null, product: Product? = null) {
    startActivity(
        Intent(this, SelectConversationActivity::class.java).apply {
            putExtra("com.alsarex.kontakt.activity.SelectConversationActivity.is_repost", true)
            post?.let { putExtra("com.alsarex.kontakt.activity.SelectConversationActivity.repost", post) }
            photo?.let { putExtra("SelectConversationActivity.repost_photo", photo) }
            video?.let { putExtra("SelectConversationActivity.repost_video", video) }
            product?.let { putExtra("SelectConversationActivity.repost_product", product) }
        }
    )
}

fun formatDuration(duration: Int): String {
    // The duration is in seconds. 3725 gives h = 1, m = 2, s = 5, and 125 gives h = 0, m = 2, s =
    // 5.
    val h = duration / 3600
    val m = (duration / 60) % 60
    val s = duration % 60

    // Hours are shown only when non-zero, so 3725 becomes "01:02:05" and 125 becomes "02:05".
    // Hours are not wrapped, so 90000 becomes "25:00:00".
    return String.format(if (h > 0) "%02d:%02d:%02d" else "%02d:%02d", *if (h > 0) arrayOf(h, m, s) else arrayOf(m, s))
}
