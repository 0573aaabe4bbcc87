/*
 * Serves AdMob native ads from a prefetch queue, or loads one directly when the queue is empty,
 * and only when CanLoadAdmobAdsDecider allows it. initialize, and each queue hit, calls
 * loadNativeAd. loadNativeAd requests up to five ads, and their results go into adQueue.
 * requestCount holds prefetched ads that were requested but are not yet delivered or released, and
 * it caps new batches. requestAd hands out a queued ad when one exists. Otherwise it loads a
 * single ad straight to the caller's callback, and that direct path never touches the queue or the
 * counter.
 */
package app.ads.nativead

import android.content.Context
import android.util.Log
import ads.model.AdmobError
import ads.model.NativeAdWrapper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.atomic.AtomicInteger

class AdmobNativeAdLoader(
    private val canLoadAdmobAdsDecider: CanLoadAdmobAdsDecider
) : NativeAdLoader2 {
    /**
     * Prefetched ads still in flight. loadNativeAd refuses new batches while this is above 5.
     */
    private val requestCount = AtomicInteger(0)

    /**
     * Prefetched ads waiting to be handed out. The capacity is 16, but loadNativeAd stops
     * refilling once 10 are queued.
     */
    private val adQueue: BlockingQueue<NativeAd> =
        ArrayBlockingQueue(16)

    private fun createAdLoaderBuilder(context: Context): AdLoader.Builder {
        return AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
    }

    /**
     * Asks for a one-ad refill, which loadNativeAd may skip, before taking an ad. It returns null
     * on an empty queue so that requestAd falls back to a direct load.
     */
    private fun pollQueuedAd(context: Context): NativeAd? {
        return if (!adQueue.isEmpty()) {
            loadNativeAd(context, 1)
            adQueue.take()
        } else {
            null
        }
    }

    private fun buildAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    private fun loadNativeAd(context: Context, count: Int) {
        // Skip when the queue is nearly full or too many requests are pending
        if (adQueue.size >= 10)
            return
        if (count > 5)
            return
        // Example: with 4 queued ads and requestCount 5, a batch of 5 passes every check, because
        // 5 > 5 is false. requestCount rises to 10 and blocks further batches until ads arrive.
        if (requestCount.get() > 5)
            return


        requestCount.getAndAdd(count)
        // Counts this batch's undelivered ads, so that releasePending returns only the remainder
        // to requestCount.
        val pending = AtomicInteger(count)
        // lateinit is needed because the forNativeAd callback reads loader. That callback runs
        // only after loadAds, and by then loader is assigned.
        lateinit var loader: AdLoader

        val builder: AdLoader.Builder = createAdLoaderBuilder(context).forNativeAd { nativeAd ->
            pending.getAndDecrement()
            handleLoadedAd(nativeAd)
            // Once the SDK stops loading, the batch's undelivered ads are released. Example: count
            // 3 with two ads delivered gives +3, then -2 in handleLoadedAd, then -1 here, for a
            // net of 0.
            if (!loader.isLoading) releasePending(pending)
        }

        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()

        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
            .build()

        loader = builder
            .withNativeAdOptions(adOptions)
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.e(
                        "AdmobNativeAdLoader",
                        "Failed to load native ad. Code = ${adError.code}, message = ${adError.message}"
                    )
                    // On failure, whatever the batch still has pending goes back to requestCount.
                    releasePending(pending)
                }
            })
            .build()

        loader.loadAds(buildAdRequest(), count)
    }

    /**
     * Queues the ad and frees one requestCount slot. The caller decrements pending separately.
     */
    private fun handleLoadedAd(nativeAd: NativeAd) {
        adQueue.put(nativeAd)
        requestCount.getAndDecrement()
    }

    /**
     * getAndSet(0) means a second release for the same batch subtracts nothing, so slots are never
     * returned twice.
     */
    private fun releasePending(pending: AtomicInteger) {
        requestCount.getAndAdd(-pending.getAndSet(0))
    }

    private fun loadAdWithCallback(
        context: Context,
        callback: NativeAdLoadCallback?
    ) {

        // The gate is checked again here as well as in requestAd. A refusal reaches the callback
        // with code 0.
        if (!canLoadAdmobAdsDecider.canLoadAds()) {
            callback?.onFailed(
                AdmobError(
                    0,
                    "AdManager returned can't load ads"
                )
            )
            return
        }

        // Direct path: the ad goes straight to the callback, bypassing adQueue and requestCount.
        // Failures reach the callback through AdmobAdListener.
        val builder: AdLoader.Builder = createAdLoaderBuilder(context).forNativeAd { nativeAd ->
            notifyAdLoaded(callback, nativeAd)
        }

        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()

        // Unlike the prefetch path, no AdChoices placement is set here.
        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()

        val loader: AdLoader = builder
            .withNativeAdOptions(adOptions)
            .withAdListener(AdmobAdListener(callback))
            .build()

        loader.loadAd(buildAdRequest())
    }

    private fun notifyAdLoaded(callback: NativeAdLoadCallback?, ad: NativeAd) {
        callback?.onLoaded(NativeAdWrapper.AdmobNativeAd(ad))
        Log.d("AdmobNativeAdLoader", "loaded native ad")
    }

    /**
     * Returns silently without prefetching when the decider refuses. loadNativeAd also ignores a
     * loadCount above 5.
     */
    override fun initialize(applicationContext: Context, loadCount: Int) {
        if (!canLoadAdmobAdsDecider.canLoadAds())
            return

        loadNativeAd(applicationContext, loadCount)
        Log.d("AdmobNativeAdLoader", "initialized")
    }

    override fun requestAd(context: Context, callback: NativeAdLoadCallback?) {
        if (!canLoadAdmobAdsDecider.canLoadAds()) {
            callback?.onFailed(
                AdmobError(
                    0,
                    "AdManager returned can't load ads"
                )
            )
            return
        }


        Log.d("AdmobNativeAdLoader", "requested native ad")

        // A queued ad is wrapped as AdmobNativeAd and delivered synchronously. Otherwise one ad is
        // loaded on demand.
        val queuedAd = pollQueuedAd(context)
        if (queuedAd != null) {
            callback?.onLoaded(NativeAdWrapper.AdmobNativeAd(queuedAd))
        } else {
            loadAdWithCallback(context, callback)
        }
    }
}
