/*
 * Fills a RecyclerView row with a Yandex native ad from a FeedYandexAdSlot. bind builds a
 * NativeAdViewBinder over the row's views and adds the optional body, domain, rating and icon
 * views only when the ad carries those assets, hiding them otherwise. It then binds the ad, and a
 * binding failure hides the whole ad view. The disable link forwards clicks to a weakly held
 * listener.
 */
package ui.ads.holders

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.ads.FeedYandexAdSlot
import com.alsarex.kontakt.ui.view.MyYandexRatingView
import com.yandex.mobile.ads.nativeads.MediaView
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdException
import com.yandex.mobile.ads.nativeads.NativeAdView
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder
import java.lang.ref.WeakReference

class YandexAdViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    private val nativeAdView: NativeAdView = v.findViewById(R.id.native_ad)
    private val disableAdView: TextView = v.findViewById(R.id.disable_ad)

    /**
     * Looks the view up by id on each call, so a missing id would make findViewById return null
     * and this line throw.
     */
    private fun setShown(id: Int, shown: Boolean) {
        itemView.findViewById<View>(id).visibility = if (shown) View.VISIBLE else View.GONE
    }

    private fun readMediaAspectRatio(ad: NativeAd) {
        ad.adAssets.media?.aspectRatio
    }

    /**
     * Ignores a null or cleared reference, so the row never keeps its owner alive.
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
        slot: FeedYandexAdSlot,
        onDisableClick: WeakReference<View.OnClickListener>?
    ) {
        val nativeAd = slot.nativeAd
        // The required views are cast to fixed types, so a layout whose view types differ fails
        // with ClassCastException before binding.
        val viewBinder: NativeAdViewBinder = NativeAdViewBinder.Builder(nativeAdView)
            .setAgeView(itemView.findViewById<View>(R.id.age) as TextView)
            .setCallToActionView(itemView.findViewById<View>(R.id.call_to_action) as Button)
            .setFaviconView(itemView.findViewById<View>(R.id.favicon) as ImageView)
            .setFeedbackView(itemView.findViewById<View>(R.id.feedback) as ImageView)
            .setMediaView(itemView.findViewById<View>(R.id.media) as MediaView)
            .setSponsoredView(itemView.findViewById<View>(R.id.sponsored) as TextView)
            .setTitleView(itemView.findViewById<View>(com.alsarex.kontakt.R.id.title) as TextView)
            .setWarningView(itemView.findViewById<View>(R.id.warning) as TextView)
            .apply {
                // Visibility is reset on every bind, so a recycled row that showed a body for one
                // ad hides it for an ad without one; the view is handed to the binder only when
                // the asset exists.
                setShown(R.id.body, nativeAd.adAssets.body != null)
                if (nativeAd.adAssets.body != null)
                    setBodyView(itemView.findViewById<View>(R.id.body) as TextView)
                setShown(R.id.ad_advertiser, nativeAd.adAssets.domain != null)
                if (nativeAd.adAssets.domain != null)
                    setDomainView(itemView.findViewById<View>(R.id.ad_advertiser) as TextView)
                setShown(R.id.rating, nativeAd.adAssets.rating != null)
                if (nativeAd.adAssets.rating != null)
                    setRatingView(itemView.findViewById<View>(R.id.rating) as MyYandexRatingView)
                // Follows the same rule for the icon, written out without setShown.
                if (nativeAd.adAssets.icon != null) {
                    itemView.findViewById<View>(com.alsarex.kontakt.R.id.icon).visibility = View.VISIBLE
                    setIconView(itemView.findViewById<View>(com.alsarex.kontakt.R.id.icon) as ImageView)
                }
                else itemView.findViewById<View>(com.alsarex.kontakt.R.id.icon).visibility = View.GONE
            }
            .build()

        readMediaAspectRatio(nativeAd)
        // bindNativeAd can throw NativeAdException; the ad view is made visible only when binding
        // succeeds, otherwise it is hidden.
        try {
            nativeAd.bindNativeAd(viewBinder)
            nativeAdView.visibility = View.VISIBLE
        } catch (e: NativeAdException) {
            nativeAdView.visibility = View.GONE
            // Only a non-empty message is logged; the failure is otherwise swallowed and the row
            // stays in the list with its ad view gone.
            e.message?.let { message ->
                if (message.isNotEmpty()) {
                    Log.d("YandexAdViewHolder", message)
                }
            }
        }
        // Set after the try so the disable link still works when binding failed.
        disableAdView.setOnClickListener {
            onDisableClicked(onDisableClick, it)
        }
    }

}
