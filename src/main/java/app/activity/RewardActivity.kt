/*
 * Shows rewarded ads and grants the stored reward item. showRewardAd stores the item and
 * completion listener, then loadAndShowAd opens a progress dialog and asks AdManager for an ad. If
 * the ad arrives while the dialog is still added, the dialog is closed and the ad is shown with
 * adCallback. In adCallback, onBack grants the item and onShow reports the close. The rewarded
 * flag is shared by onBack and onShow, so it decides whether a close without a reward is reported
 * as error -3.
 */
package app.activity

import ads.model.AdError2
import ads.model.NoAdError
import android.os.Bundle
import app.data.AdManager
import app.data.InitializationManager
import app.kontakt.extensions.NavigationUtils
import app.stickers.menu.StickerMenuEvents
import app.stickers.menu.StickerMenuHost
import app.stickers.menu.StickerMenuItem
import app.stickers.menu.StickerMenuView
import app.ui.ProgressDialogFragment
import com.alsarex.kontakt.events.OnRewardedCategoryEvent
import com.alsarex.kontakt.events.OnRewardedStickerPackEvent
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

interface RewardAdHost {
    fun showRewardAd(reward: StickerMenuItem, loadListener: LoadListener, completionListener: CompletionListener?)

    interface LoadListener {
        fun onLoaded()
        fun onError(error: AdError2)
    }

    interface CompletionListener {
        fun onRewarded()
        fun onClosed()
    }
}

/**
 * Base activity that loads and shows a rewarded ad and grants the requested reward.
 */
abstract class RewardActivity : PinLockActivity(), RewardAdHost {

    /**
     * Stays null until an ad is actually shown, so adCallback errors that come before then reach
     * no listener.
     */
    private var loadListener: RewardAdHost.LoadListener? = null
    private var completionListener: RewardAdHost.CompletionListener? = null
    /**
     * Cleared by dismissLoadingDialog, which both the ad-arrival path and the dialog's
     * finishCallback call.
     */
    private var loadingDialog: ProgressDialogFragment? = null
    /**
     * Set by onBack and read, then cleared, by onShow.
     */
    private var rewarded: Boolean = false
    private var reward: StickerMenuItem? = null

    private val adCallback = object : StickerMenuEvents {
        override fun onShow() {
            if (!rewarded) {
                loadListener?.onError(NoAdError(-3, "failed to show ad"))
            }
            // Cleared so the next ad starts unrewarded.
            rewarded = false
            completionListener?.onClosed()
        }

        override fun onPackSelected(adError: AdError2) {
            // The error keeps its code and message but is rewrapped as NoAdError.
            loadListener?.onError(NoAdError(adError.code, adError.message))
        }

        override fun onDismiss() {}

        override fun onBack() {
            rewarded = true
            // A pack or category is both broadcast on EventBus and persisted through
            // NavigationUtils; any other item grants nothing.
            reward?.let { item ->
                if (item is StickerMenuItem.PackItem) {
                    EventBus.getDefault().post(OnRewardedStickerPackEvent(item.pack))
                    NavigationUtils.writeRewardedStickersPack(this@RewardActivity, item.pack)
                } else if (item is StickerMenuItem.CategoryItem) {
                    EventBus.getDefault().post(OnRewardedCategoryEvent(item.temp))
                    NavigationUtils.writeRewardedCategory(this@RewardActivity, item.temp)
                } else if (item == StickerMenuItem.UsersAppItem) {
                    // Nothing to grant for this item
                }
            }
            // Runs even when reward is null or nothing was granted.
            completionListener?.onRewarded()
        }
    }


    private fun dismissLoadingDialog() {
        loadingDialog?.completeLoading()
        // With the field null, any ad that arrives later is dropped by setCallback.
        loadingDialog = null
    }

    private fun loadAndShowAd(listener: RewardAdHost.LoadListener) {
        showLoadingDialog(listener)
        val callback = object : StickerMenuHost {
            override fun setPack(error: AdError2) {
                listener.onError(error)
            }

            // The ad is dropped unless the loading dialog is still held and added. onLoaded
            // fires in both cases.
            override fun setCallback(ad: StickerMenuView) {
                // Show the ad only while the loading dialog is still attached
                if (loadingDialog != null && loadingDialog!!.isAdded) {
                    dismissLoadingDialog()
                    // loadListener is assigned only here; setPack errors go directly to this
                    // request's listener.
                    loadListener = listener
                    ad.setListener(adCallback)
                    ad.show(this@RewardActivity)
                }
                listener.onLoaded()
            }
        }
        // The same adCallback is given to AdManager here and is also set on the shown ad.
        AdManager.loadRewardedAd(this, callback, adCallback)
    }

    private fun showLoadingDialog(listener: RewardAdHost.LoadListener) {
        val dialog = ProgressDialogFragment()

        // Reports error -1 for this request, and because the dialog is dismissed first, an ad that
        // arrives afterwards is not shown.
        dialog.finishCallback = {
            dismissLoadingDialog()
            listener.onError(NoAdError(-1, "failed to load ad"))

            if (reward == null) {
                // No reward item: run the reward and close callbacks directly
                adCallback.onBack()
                // onBack must run first: it sets rewarded, so onShow skips the -3 error and then
                // resets the flag.
                adCallback.onShow()
            }
        }
        loadingDialog = dialog
        dialog.show(supportFragmentManager, "loadingDialog")
    }

    override fun showRewardAd(
        reward: StickerMenuItem,
        loadListener: RewardAdHost.LoadListener,
        completionListener: RewardAdHost.CompletionListener?
    ) {
        // Stored before loading so onBack and finishCallback can read it; a second call overwrites
        // the item and listener of any pending request.
        this.reward = reward
        this.completionListener = completionListener
        loadAndShowAd(loadListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!InitializationManager.isInitialized()) {
            // The scope is not tied to the activity lifecycle, so onCreate returns without waiting
            // for initialization.
            val scope = CoroutineScope(Dispatchers.IO)
            scope.launch { MobileAds.initialize(this@RewardActivity) }
        }
    }
}
