/*
 * Base for post feed screens, adding an in-app review prompt, native ads and a dialog to buy ad
 * removal. onViewCreated creates a ReviewManager only while the "review_shown" preference is
 * false. It shares that manager with the activity-scoped view model, and reviewClickListener then
 * runs the review flow through it or opens the app link instead. loadAds requests one native ad
 * when ads are not purchased. Each successful load inserts the ad into a FeedAdapter and requests
 * another while the adapter has room, or parks the ad in a list shared by all instances.
 * adsClickListener opens the purchase dialog, whose buy button starts the billing flow.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.data.AdManager
import dialogs.DialogHelper
import app.kontakt.extensions.openUrl
import tasks.ReviewLauncher
import app.util.PrefsHelper
import ads.model.NativeAdWrapper
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedAdapter
import com.alsarex.kontakt.model.Post
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import fragment.viewmodel.ReviewViewModel
import app.products.FirstFeatureProduct
import billing.FeatureFlags
import app.settings.BaseRecyclerFragment
import ui.callback.ErrorSuccessCallback

abstract class PostFeedFragment : BaseRecyclerFragment<Post>() {

    companion object {
        /**
         * Held in the companion, so every instance and subclass shares it for the life of the
         * process; it receives ads that arrive while the adapter is not a FeedAdapter.
         */
        private val nativeAds: MutableList<NativeAdWrapper> = ArrayList()
        @JvmStatic
        protected fun getNativeAds(): MutableList<NativeAdWrapper> = nativeAds
    }

    /**
     * Scoped to the activity, so fragments in the same activity share one review state.
     */
    private val viewModel: ReviewViewModel by activityViewModels()

    /**
     * Stays null once the review was shown or when there is no context, and requestReview then
     * opens the app link instead.
     */
    private var reviewManager: ReviewManager? = null

    private fun shouldShowAds(): Boolean {
        // Also checked again when an ad arrives, so a purchase made during loading stops further
        // insertion.
        return !FeatureFlags.isPurchased()
    }

    override fun onStart() {
        super.onStart()
        viewModel.preWarmReview()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let { ctx ->
            if (!PrefsHelper.getBoolean(ctx, "review_shown", false)) {
                val manager = ReviewManagerFactory.create(ctx)
                reviewManager = manager
                viewModel.reviewManager = manager
            }
        }
    }

    private fun requestReview(@Suppress("UNUSED_PARAMETER") view: View) {
        val manager = reviewManager
        if (manager == null) {
            getString(R.string.app_link).openUrl(context)
            return
        }

        // The block waits until the fragment is at least started before it runs.
        lifecycleScope.launchWhenStarted {
            // только пока фрагмент жив
            val ctx = context ?: return@launchWhenStarted

            val info = viewModel.obtainReviewInfo()
            // The flag is read again because it may have been set after the manager was created.
            val alreadyShown = PrefsHelper.getBoolean(ctx, "review_shown", false)

            if (info == null || alreadyShown) {
                getString(R.string.app_link).openUrl(ctx)
                return@launchWhenStarted
            }

            // Помечаем показанным и запускаем флоу
            PrefsHelper.putBoolean(ctx, "review_shown", true)
            // The flag is written before launching, so a launch that fails still counts as shown.
            ReviewLauncher.launch(
                manager,
                requireActivity(),
                info
            )

            viewModel.disableReview()
        }
    }

    protected fun loadAds() {
        // Does nothing while the fragment is not attached to an activity.
        val activity = this.activity?: return
        if (shouldShowAds()) {
            AdManager.loadNativeAd(activity, adLoadCallback)
        }
        // The tip slot is added on each call while the scoped "tipRate" flag is false, whether or
        // not ads are shown.
        if (!PrefsHelper.getScopedBoolean(activity, "tipRate", false)) {
            (adapter as? FeedAdapter)?.addTipSlot()
        }
    }

    // region Reviews
    protected val reviewClickListener = View.OnClickListener { v ->
        requestReview(v)
    }
    // endregion

    // region Native Ad Map
    private val adLoadCallback: ErrorSuccessCallback<NativeAdWrapper> = object : ErrorSuccessCallback<NativeAdWrapper>() {
        override fun onSuccess(result: NativeAdWrapper) {
            Log.d("YandexNativeAdLoader", "native ad loaded, add it to ")
            if (!shouldShowAds()) return
            if (adapter is FeedAdapter) {
                (adapter as FeedAdapter).apply {
                    addAd(result)
                    // Each success inserts one ad and starts the next load, so ads fill in one by
                    // one until hasRoomForAd returns false.
                    if (hasRoomForAd()) {
                        loadAds()
                    }
                }
            } else {
                getNativeAds().add(result)
            }
        }

        override fun onError(error: String) {
            Log.d("KNativeAd", error)
        }
    }

    /**
     * The setter is private, so subclasses can attach this listener but cannot replace it.
     */
    protected var adsClickListener = View.OnClickListener { v -> showDisableAdsDialog(v) }
        private set

    private fun showDisableAdsDialog(anchor: View) {
        val featureTitle = getString(R.string.settings_adv_disable)
        val baseDescription = getString(R.string.purchases_no_ads_description)
        val product = FirstFeatureProduct
        // With a price, the title reads title, "buy for" text, then price, separated by spaces;
        // with an empty price, only the title is shown.
        val priceSuffix = if (product.price.isNotEmpty()) {
            " " + getString(R.string.purchases_buy_for) + " " + product.price
        } else ""
        DialogHelper.showTwoButtonDialog(
            anchor.context,
            featureTitle + priceSuffix,
            baseDescription,
            getString(R.string.purchases_buy),
            getString(R.string.cancel),
            DialogInterface.OnClickListener { dialog, which ->
                purchaseNoAds(dialog, which)
            },
            DialogInterface.OnClickListener { dialog, which ->
                dismissDialog(dialog, which)
            }
        )
    }

    private fun purchaseNoAds(@Suppress("UNUSED_PARAMETER") dialog: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) {
        // Needs the application to be App, because that class holds the billing manager.
        val ctx = activity?.application as? App ?: return
        // A billing manager that is not ready gets a toast rather than a purchase attempt, and an
        // existing purchase is reported instead of bought again.
        if (ctx.billingManager.isReady) {
            if (FeatureFlags.isPurchased()) {
                Toast.makeText(ctx, R.string.already_purchased, Toast.LENGTH_SHORT).show()
            } else {
                val activity = this.activity as? Activity ?: return
                ctx.billingManager.launchPurchaseFlow(activity, FirstFeatureProduct.id, FirstFeatureProduct.productType)
            }
        } else {
            Toast.makeText(ctx, R.string.purchases_no_init, Toast.LENGTH_SHORT).show()
        }
    }

    private fun dismissDialog(dialog: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) { dialog.dismiss() }
// endregion
}
