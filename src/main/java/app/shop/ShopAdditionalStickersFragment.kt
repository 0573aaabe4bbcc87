/*
 * Shop tab for paid sticker packs. When refresh asks for the first page, it loads packs from
 * StickersRepo on an IO coroutine and puts them into the adapter on the main thread. It then
 * stores them with setPacks and passes them to the parent listener. The adapter gets the paid pack
 * ids from the context and a buy-block flag from FeatureFlags. While the fragment is started, it
 * receives EventBus events: a rewarded-pack event marks the pack as paid and redraws the list, and
 * a purchase update of type 2 recomputes the buy block.
 */
package app.shop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import app.activity.RewardActivity
import app.adapter.StickersPackAdapter
import app.kontakt.extensions.addPaidStickerPack
import app.kontakt.extensions.getPaidStickerPacks
import app.sticker.repo.StickersRepo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.events.OnRewardedStickerPackEvent
import com.alsarex.kontakt.events.PurchasesUpdateEvent
import com.alsarex.kontakt.model.KStickersPack
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import billing.FeatureFlags
import org.greenrobot.eventbus.ThreadMode

class ShopAdditionalStickersFragment : BaseStickersPackFragment() {
    /**
     * Created on first use, which is the first requestPage call.
     */
    private val repository: StickersRepo by lazy {
        StickersRepo()
    }

    override fun bindAdapterData() {
        // The hard cast holds because the base class calls bindAdapterData only right after it
        // assigns a new StickersPackAdapter.
        val adapter = adapter as StickersPackAdapter
        // Without a context the list is empty, so no pack is treated as paid.
        val list = context?.getPaidStickerPacks() ?: arrayListOf()
        adapter.paidPackIds = list
        adapter.setBuyBlockEnabled(FeatureFlags.isStickersBuyEnabled())
    }

    override fun onPackClicked(view: View, pack: KStickersPack) {
        (activity?.application as? App)?.showStickersPack(
            pack,
            activity as? RewardActivity
        )
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, where the adapter changes and the
     * Toast take place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRewardedKStickersPack(event: OnRewardedStickerPackEvent) {
        val kStickersPack = event.pack
        context?.let {
            APIManager.logEvent(
                "PACK.PURCHASED",
                mapOf("kstickers_pack_id" to "${kStickersPack.packId}")
            )
            // The paid list is read back after the id is stored, so the adapter sees the new id
            // together with any ids recorded earlier.
            it.addPaidStickerPack(kStickersPack.packId)
            (adapter as? StickersPackAdapter)?.paidPackIds = it.getPaidStickerPacks()
            (adapter as? StickersPackAdapter)?.setBuyBlockEnabled(FeatureFlags.isStickersBuyEnabled())
            adapter?.notifyDataSetChanged()
            Toast.makeText(it, R.string.paid_successfully, Toast.LENGTH_SHORT).show()
            Log.e("ShopAdditionalStickers", "onRewardedKStickersPack${kStickersPack.id}")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdatePurchases(event: PurchasesUpdateEvent) {
        // Only events of type 2 are handled; all other types are ignored.
        if (event.type == 2) {
            (adapter as? StickersPackAdapter)?.setBuyBlockEnabled(FeatureFlags.isStickersBuyEnabled())
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Only the first page, with a null offset, loads data. Any non-null offset fails at once with
     * code -7, so the list never loads more than one page.
     */
    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        if (offset != null) {
            callback?.fail(VKApiExecutionException(-7, "ShopAdditionalStickers.willRefresh", false,
                "Данные уже загружаются или больше нет данных.",
                Bundle.EMPTY))
            return
        }
        // Loading runs on the IO dispatcher. Every adapter change and every callback call is
        // switched to the main dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            context?.let {
                repository.loadKStickerPacks(it)
                    .also { packs ->
                        val adapter = adapter as? StickersPackAdapter
                        // An empty result and a missing adapter both fail with code -5, and the
                        // adapter keeps its previous items.
                        if (packs.isEmpty() || adapter == null) {
                            withContext(Dispatchers.Main) {
                                callback?.fail(VKApiExecutionException(-5, "ShopAdditionalStickers.willRefresh", false,
                                    "Произошла ошибка",
                                    Bundle.EMPTY))
                            }
                            return@launch
                        }

                        // The items are replaced as a whole, so a refresh never adds duplicates on
                        // top of old packs.
                        withContext(Dispatchers.Main) {
                            adapter.items.clear()
                            adapter.items.addAll(packs)
                        }
                        setPacks(packs)

                        withContext(Dispatchers.Main) {
                            // The parent gets the packs now, and setUserVisibleHint sends the
                            // stored list again when the tab becomes visible later.
                            getPacksListener()?.onStickersLoaded(packs)
                            callback?.success("Success")
                        }
                    }
            } ?: run {
                // Reached when the fragment has no context, for example after detaching. The
                // callback still receives the same -5 failure, so the refresh finishes instead of
                // waiting.
                withContext(Dispatchers.Main) {
                    callback?.fail(VKApiExecutionException(-5, "ShopAdditionalStickers.willRefresh", false,
                        "Произошла ошибка",
                        Bundle.EMPTY))
                }
            }
        }
    }

    companion object
}
