/*
 * Serves Yandex native ads from a prefetch queue and falls back to one on-demand load when the
 * queue is empty. loadAds fills adQueue, using NativeAdLoader for a single ad and
 * NativeBulkAdLoader for several. requestCount holds ads requested but not yet delivered or
 * failed, and it caps new batches. requestAd takes a queued ad, which also triggers a one-ad
 * refill. The on-demand path reports through YandexLoadListener and never touches the queue. No
 * gate decides whether ads may load.
 */
package app.ads.nativead

import android.content.Context
import android.util.Log
import ads.model.NativeAdWrapper
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration
import com.yandex.mobile.ads.nativeads.NativeBulkAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeBulkAdLoader
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.atomic.AtomicInteger

class YandexNativeAdLoader : NativeAdLoader2 {

    /**
     * Prefetched ads still in flight. loadAds refuses new batches while this is above 5.
     */
    private val requestCount = AtomicInteger(0)

    /**
     * Capacity is 16, and loadAds stops refilling once 10 ads are queued.
     */
    private val adQueue: BlockingQueue<NativeAd> =
        ArrayBlockingQueue(16)

    /**
     * Asks for a one-ad refill, which loadAds may skip, before taking an ad. It returns null on an
     * empty queue.
     */
    private fun pollQueuedAd(context: Context): NativeAd? {
        return if (!adQueue.isEmpty()) {
            loadAds(context, 1)
            adQueue.take()
        } else {
            null
        }
    }

    /**
     * Built by ConfigProvider on the first read of requestConfig and reused afterwards. NONE mode
     * takes no lock around that first build.
     */
    private val configLazy = lazy(mode = LazyThreadSafetyMode.NONE, ConfigProvider)

    private val requestConfig: NativeAdRequestConfiguration
        get() {
            return configLazy.value
        }


    /**
     * On every outcome, both the single and the bulk path subtract exactly the count they added to
     * requestCount.
     */
    private fun loadAds(context: Context, count: Int) {
        // Skip when the queue is nearly full or too many requests are pending
        if (adQueue.size >= 10)
            return


        if (count > 5)
            return


        if (requestCount.get() > 5)
            return


        requestCount.getAndAdd(count)

        // A single ad uses the plain loader, whose listener frees its one slot on success or on
        // failure.
        if (count == 1) {
            NativeAdLoader(context).apply {
                setNativeAdLoadListener(object : NativeAdLoadListener {
                    override fun onAdFailedToLoad(error: AdRequestError) {
                        Log.e(
                            "YandexNativeAdLoader",
                            "Failed to load native ad. Code = ${error.code}, message = ${error.description}",
                        )
                        requestCount.getAndDecrement()
                    }

                    override fun onAdLoaded(nativeAd: NativeAd) {
                        Log.d(
                            "YandexNativeAdLoader",
                            "ad loaded successfully, store it in adsQueue"
                        )
                        adQueue.put(nativeAd)
                        requestCount.getAndDecrement()
                    }
                })
                loadAd(requestConfig)
            }
        } else {
            val nativeBulkAdLoader = NativeBulkAdLoader(context).apply {
                setNativeBulkAdLoadListener(object : NativeBulkAdLoadListener {
                    override fun onAdsFailedToLoad(error: AdRequestError) {
                        Log.e(
                            "YandexNativeAdLoader",
                            "Failed to load a bucket of native ads. " +
                                    "Code = ${error.code}, message = ${error.description}"
                        )
                        // A failed bulk load frees all count slots at once.
                        requestCount.getAndAdd(-count)
                    }

                    override fun onAdsLoaded(nativeAds: List<NativeAd>) {
                        Log.d(
                            "YandexNativeAdLoader",
                            "ads (${nativeAds.size}) loaded successfully, store it in adsQueue"
                        )
                        // Example: count 4 with 3 ads delivered subtracts 3 here and then 4 - 3 =
                        // 1 below, which brings requestCount back to its value before the batch.
                        nativeAds.forEach {
                            adQueue.put(it)
                            requestCount.getAndDecrement()
                        }
                        // Slots for ads that were not delivered are released here.
                        requestCount.getAndAdd(-(count - nativeAds.size))
                    }

                })
            }
            nativeBulkAdLoader.loadAds(requestConfig, count)
        }


    }

    /**
     * On-demand path: the result goes only to the callback, through YandexLoadListener. adQueue
     * and requestCount are untouched.
     */
    private fun loadSingleAd(
        context: Context,
        callback: NativeAdLoadCallback?
    ) {
        NativeAdLoader(context).apply {
            setNativeAdLoadListener(YandexLoadListener(callback, this@YandexNativeAdLoader))
            loadAd(requestConfig)
        }

    }

    /**
     * Used by both the queue path and YandexLoadListener, so every Yandex ad is wrapped as
     * YandexNativeAd.
     */
    internal fun wrapAd(nativeAd: NativeAd): NativeAdWrapper = NativeAdWrapper.YandexNativeAd(nativeAd)

    /**
     * A loadCount above 5 makes loadAds do nothing, and there is no other check.
     */
    override fun initialize(applicationContext: Context, loadCount: Int) {
        loadAds(applicationContext, loadCount)
        Log.d("YandexNativeAdLoader", "initialized")
    }

    override fun requestAd(context: Context, callback: NativeAdLoadCallback?) {
        Log.d("YandexNativeAdLoader", "requested native ad")
        // A hit triggers a one-ad refill inside pollQueuedAd before the ad is returned.
        val queued = pollQueuedAd(context)
        if (queued != null) {
            Log.d("YandexNativeAdLoader", "gets from pull")
            callback?.onLoaded(wrapAd(queued))
            return
        }

        loadSingleAd(context, callback)
    }
}
