/*
 * Fills one RecyclerView row with a Google native ad from a FeedAdmobAdSlot. bind registers the
 * media and asset views on the NativeAdView and fills or hides each asset depending on whether the
 * ad supplies it. It loads the icon through the injected Glide RequestManager and, for video ads,
 * shows a mute toggle whose icon and tint follow the controller's state. The ad is attached with
 * setNativeAd only after every asset view is set, and the disable link forwards clicks to a weakly
 * held listener.
 */
package ui.ads.holders

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.ads.FeedAdmobAdSlot
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.getTextSize
import java.lang.ref.WeakReference

/**
 * Row views are looked up once per holder, but bind may run many times on the same holder as rows
 * are recycled, so each call resets every asset to visible or hidden instead of keeping the
 * previous ad's state.
 */
class AdmobAdViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {
    private var nativeAdView: NativeAdView = itemView.findViewById(R.id.native_ad)
    private var disableAdView: TextView = itemView.findViewById(R.id.disable_ad)
    private var soundView: AppCompatImageView = itemView.findViewById(R.id.sound)

    /**
     * Set on the media view so that any ImageView added to it later keeps its aspect ratio through
     * adjustViewBounds; removals need no handling.
     */
    class ImageBoundsListener : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View, child: View) {
            if (child is ImageView) {
                child.adjustViewBounds = true
            }
        }

        override fun onChildViewRemoved(parent: View, child: View) {

        }
    }

    /**
     * Installed on each video controller, and only forwards onVideoEnd to the base class.
     */
    class VideoEndCallback : VideoController.VideoLifecycleCallbacks() {
        override fun onVideoEnd() {
            super.onVideoEnd()
        }
    }

    /**
     * Flips mute first and then reads isMuted again, so the icon shows the new state; the tint
     * comes from the theme's descriptionColor and falls back to getSelectedColor when the theme
     * lacks it.
     */
    private fun onSoundClicked(controller: VideoController, holder: AdmobAdViewHolder, view: View) {
        controller.mute(!controller.isMuted)
        val attrs = intArrayOf(
            R.attr.descriptionColor
        )
        val ta = holder.itemView.context.theme.obtainStyledAttributes(attrs)
        val defaultColorInt = holder.itemView.context.getSelectedColor()
        val colorInt = ta.getColor(0, defaultColorInt)
        when {
            controller.isMuted -> {
                holder.soundView.setImageResource(R.drawable.outline_volume_off_24)
                holder.soundView.setColorFilter(colorInt)
            }
            else -> {
                holder.soundView.setImageResource(R.drawable.outline_volume_up_24)
                holder.soundView.setColorFilter(colorInt)
            }
        }
        // The TypedArray must be recycled after reading, as at the matching step in bind.
        ta.recycle()
    }

    /**
     * Does nothing when no listener was passed or the referenced listener has been collected, so
     * the row never keeps its owner alive.
     */
    private fun onDisableClicked(
        weakEvent: WeakReference<View.OnClickListener>?,
        view: View
    ) {
        weakEvent
            ?.get()
            ?.onClick(view)
    }

    fun bind(
        slot: FeedAdmobAdSlot,
        onDisableClick: WeakReference<View.OnClickListener>?
    ) {
        val nativeAd = slot.nativeAd
        // Set the media view.

        nativeAdView.visibility = View.VISIBLE
        val mediaView = nativeAdView.findViewById<MediaView>(R.id.ad_media)
        nativeAdView.mediaView = mediaView
        // Visibility follows whether the ad has images or video.
        mediaView.visibility = when (nativeAd.images.isEmpty() && nativeAd.mediaContent?.videoController?.hasVideoContent() != true) {
            true -> View.GONE
            else -> View.VISIBLE
        }
        nativeAd.mediaContent?.let {
            mediaView.setMediaContent(it)
        }
        // Each asset view is registered on the NativeAdView before setNativeAd at the end of bind.
        nativeAdView.headlineView = (nativeAdView.findViewById(R.id.ad_headline))
        nativeAdView.bodyView = (nativeAdView.findViewById(R.id.ad_body))
        nativeAdView.callToActionView = (nativeAdView.findViewById(R.id.ad_call_to_action))
        nativeAdView.iconView = (nativeAdView.findViewById(R.id.ad_app_icon))
        nativeAdView.starRatingView = (nativeAdView.findViewById(R.id.ad_stars))
        nativeAdView.advertiserView = (nativeAdView.findViewById(R.id.ad_advertiser))
        mediaView.setOnHierarchyChangeListener(ImageBoundsListener())

        (nativeAdView.headlineView as TextView).text = nativeAd.headline

        if (nativeAd.body == null) {
            nativeAdView.bodyView?.visibility = View.GONE
        } else {
            nativeAdView.bodyView?.visibility = View.VISIBLE
            (nativeAdView.bodyView as TextView).setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                nativeAdView.context.getTextSize().toFloat()
            )
            (nativeAdView.bodyView as TextView).text = nativeAd.body
        }
        if (nativeAd.callToAction == null) {
            nativeAdView.callToActionView?.visibility = View.GONE
        } else {
            nativeAdView.callToActionView?.visibility = View.VISIBLE
            (nativeAdView.callToActionView as? Button)?.text = nativeAd.callToAction
        }
        // When the ad has no icon, the app's ad badge drawable is used instead; Glide shows a grey
        // placeholder meanwhile and crops the result to a circle.
        val nativeIcon = when {
            nativeAd.icon == null -> ContextCompat.getDrawable(
                itemView.context,
                R.drawable.ic_ad_badge
            )
            else -> nativeAd.icon?.drawable
        }
        glide.load(nativeIcon)
            .placeholder(R.color.grey_400)
            .transform(FitCenter(), CircleCrop())
            .into(nativeAdView.iconView as ImageView)
        // INVISIBLE rather than GONE keeps the rating's space, so the row layout stays the same
        // with or without stars.
        if (nativeAd.starRating == null) {
            nativeAdView.starRatingView?.visibility = View.INVISIBLE
        } else {
            (nativeAdView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            nativeAdView.starRatingView?.visibility = View.VISIBLE
        }
        // The advertiser line is always shown, using the ad string resource when the ad names no
        // advertiser.
        nativeAdView.advertiserView?.visibility = View.VISIBLE
        (nativeAdView.advertiserView as TextView).text =
            nativeAd.advertiser ?: itemView.context.getString(R.string.ad)
        val mediaController = nativeAd.mediaContent?.videoController
        // When hasVideo is true, mediaController is also known to be non-null, so the branch can
        // use it without safe calls.
        val hasVideo = mediaController?.hasVideoContent() == true
        if (hasVideo) {
            // mediaContent has video content.
            soundView.visibility = View.VISIBLE
            mediaController.setVideoLifecycleCallbacks(VideoEndCallback())
            val attrs = intArrayOf(R.attr.descriptionColor)
            val ta = itemView.context.theme.obtainStyledAttributes(attrs)
            val defaultColorInt = itemView.context.getSelectedColor()
            val colorInt = ta.getColor(0, defaultColorInt)
            if (mediaController.isMuted) {
                soundView.setImageResource(R.drawable.outline_volume_off_24)
            } else {
                soundView.setImageResource(R.drawable.outline_volume_up_24)
            }
            soundView.setColorFilter(colorInt)
            ta.recycle()
            // The listener captures this ad's controller, and a later bind replaces it.
            soundView.setOnClickListener {
                onSoundClicked(mediaController, this, it)
            }
        } else {
            soundView.visibility = View.GONE
        }

        // Called after all asset views are assigned and filled.
        nativeAdView.setNativeAd(nativeAd)
        disableAdView.setOnClickListener {
            onDisableClicked(onDisableClick, it)
        }
    }

}
