/*
 * Shows a sticker pack's banner image and opens that pack when the image is tapped. The pack is
 * looked up in StickerCache by an int id stored under the key "BannerFragment.pack_id", taken from
 * arguments or saved state. onCreate and onCreateView restore it from saved state only while it is
 * still null, and onViewCreated lets arguments replace it. bindBanner loads the image with Glide
 * and runs from both onCreateView and onViewCreated, so it must stay safe to repeat.
 */
package app.shop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.data.StickerCache
import app.kontakt.extensions.isNightTheme
import app.kontakt.extensions.showStickersPack
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.KStickersPack
import com.bumptech.glide.Glide

class BannerFragment : Fragment() {
    private var pack: KStickersPack? = null
    /**
     * Assigned in onCreateView; bindBanner and resolveBannerUrl read it, so neither may run before
     * inflation.
     */
    private lateinit var photoView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (pack == null && savedInstanceState != null) {
            pack = StickerCache.getStickerPacks()[savedInstanceState.getInt("BannerFragment.pack_id")]
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.banner_view, container, false)
        photoView = layout.findViewById<View>(R.id.photo) as ImageView
        if (this.pack == null && savedInstanceState != null) {
            this.pack = StickerCache.getStickerPacks()[savedInstanceState.getInt("BannerFragment.pack_id")]
        }
        // First bind; onViewCreated binds again after arguments may have replaced the pack.
        this.bindBanner()
        return layout
    }

    private fun bindBanner() {
        // Returns early when the fragment is not attached to a host.
        if (!this.isAdded) {
            return
        }
        val requestBuilder = Glide.with(this)
            .load(resolveBannerUrl(pack?.bannerUri))
            .dontTransform()
            .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
        requestBuilder.into(photoView)
        // The pack is read when the click happens, so a later replacement is the one that opens.
        photoView.setOnClickListener { view ->
            val pack = pack
            if (pack != null) {
                showStickersPack(pack, childFragmentManager)
            }
        }
        // Falls back to grey_100 when the theme lacks mainBackgroundColor; recycle releases the
        // TypedArray.
        context?.let { context ->
            context.theme.obtainStyledAttributes(intArrayOf(R.attr.mainBackgroundColor)).run {
                photoView.setBackgroundColor(
                    getColor(0, ContextCompat.getColor(context, R.color.grey_100))
                )
                recycle()
            }
        }
    }

    // Animated packs on vk.com get the "b" variant of the banner in the night theme
    private fun resolveBannerUrl(source: String?): String? {
        // Example: an animated first sticker, the night theme and a source ending in "vk.com/1"
        // give a result ending in "vk.com/1b".
        if (source == null) {
            return null
        }
        val pack = pack ?: return source
        val firstSticker = pack.stickersArray.firstOrNull()
        // Only the first sticker decides; a null or empty animationUrl counts as static.
        val hasAnimation = !firstSticker?.animationUrl.isNullOrEmpty()
        if (firstSticker == null || !hasAnimation) {
            return source
        }
        return if (!source.contains("vk.com/")) {
            source
        } else if (photoView.context.isNightTheme()) {
            "${source}b"
        } else {
            source
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // An id of 0 stands for no pack and is not written.
        val packId = pack?.packId ?: 0
        if (packId != 0) {
            outState.putInt("BannerFragment.pack_id", packId)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = arguments
        if (arguments != null && arguments.containsKey("BannerFragment.pack_id")) {
            val packId = arguments.getInt("BannerFragment.pack_id")
            pack = StickerCache.getStickerPacks()[packId]
        }
        if (pack == null) {
            if (savedInstanceState != null) {
                val packId = savedInstanceState.getInt("BannerFragment.pack_id")
                pack = StickerCache.getStickerPacks()[packId]
            }
        }
        bindBanner()
    }

    companion object
}
