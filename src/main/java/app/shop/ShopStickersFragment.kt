/*
 * Shows the user's owned VK sticker packs in a pull-to-refresh list. A pull sets the refreshing
 * flag and calls refresh(). A requestPage call with a null type then loads the packs on an IO
 * coroutine, passing that flag to the loader. It replaces the adapter's items on the main thread,
 * stores them with setPacks, and reports to the packs listener and the callback. onLoadComplete
 * clears the flag.
 */
package app.shop

import android.os.Bundle
import android.util.Log
import android.view.View
import api.APIManager
import app.adapter.StickersPackAdapter
import app.emoji.EmojiStickerPagerFragment
import com.alsarex.kontakt.model.KStickersPack
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShopStickersFragment : BaseStickersPackFragment() {

    companion object

    /**
     * Set true only by a pull-to-refresh and reset in onLoadComplete; sent as the second argument
     * to loadOwnedVkStickerPacks.
     */
    private var refreshing: Boolean = false

    override fun bindAdapterData() {
        // Nothing to bind in this fragment.
    }

    override fun onPackClicked(
        view: View,
        pack: KStickersPack
    ) {
        // Only VK packs are handled here.
        if (!pack.isVk) {
            return
        }

        val adapter = this.adapter as? StickersPackAdapter

        // Adapter lookups and notifications run on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            adapter?.notifyDataSetChanged()
            // Yields -1 when no item shares the clicked packId, or when the adapter is null; the
            // cast assumes every adapter item is a KStickersPack.
            val position =
                adapter?.items?.indexOfFirst { (it as KStickersPack).packId == pack.packId } ?: -1

            // With no matching row, the whole list is redrawn instead of one item.
            if (position == -1) {
                adapter?.notifyDataSetChanged()
                Log.d("ShopOrigStickers", "item not found")
            } else {
                adapter?.notifyItemChanged(position)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        refreshLayout.setOnRefreshListener { onRefreshRequested() }
    }

    override fun onLoadComplete() {
        super.onLoadComplete()

        refreshing = false
    }

    override fun requestPage(type: String?, callback: VKApiCallback<in String>?) {
        // Only a null type is handled; anything else fails.
        if (type != null) {
            // Any non-null type fails at once with code -7 and starts no load.
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "ShopOrigStickersFr.willRefresh",
                    false,
                    "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY
                )
            )
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            // A null context fails the request with code -5; the failure is delivered on the main
            // thread, like every callback call here.
            if (context == null) {
                withContext(Dispatchers.Main) {
                    callback?.fail(
                        VKApiExecutionException(
                            -5,
                            "ShopOrigStickersFr.willRefresh",
                            false,
                            "Произошла ошибка",
                            Bundle.EMPTY
                        )
                    )
                }
                return@launch
            }
            val repository =
                EmojiStickerPagerFragment.getApi()
            val items: VKList<KStickersPack> =
                repository.loadOwnedVkStickerPacks(
                    APIManager.userId,
                    refreshing
                )

            // An empty result fails with code -7, and the adapter's current items are left
            // unchanged.
            if (items.isEmpty()) {
                withContext(Dispatchers.Main) {
                    callback?.fail(
                        VKApiExecutionException(
                            -7,
                            "ShopOrigStickersFr.willRefreshOrLoadNextPageWithNextItem",
                            false,
                            "Данные уже загружаются или больше нет данных.",
                            Bundle.EMPTY
                        )
                    )
                }
                return@launch
            }

            val adapter = this@ShopStickersFragment.adapter as? StickersPackAdapter

            // An adapter that is not a StickersPackAdapter fails with code -5 before any item is
            // touched.
            if (adapter == null) {
                withContext(Dispatchers.Main) {
                    callback?.fail(
                        VKApiExecutionException(
                            -5,
                            "ShopOrigStickersFr.willRefresh",
                            false,
                            "Произошла ошибка",
                            Bundle.EMPTY
                        )
                    )
                }
                return@launch
            }

            // Clear and addAll run together on the main thread, so the adapter's list is replaced
            // in one step on the UI thread.
            withContext(Dispatchers.Main) {
                adapter.items.clear()
                adapter.items.addAll(items)
            }
            this@ShopStickersFragment.setPacks(items)

            withContext(Dispatchers.Main) {
                // The listener and the success callback run only after the adapter items and
                // setPacks hold the new packs.
                this@ShopStickersFragment.getPacksListener()?.onStickersLoaded(items)
                callback?.success("Success")
            }
        }
    }

    private fun onRefreshRequested() {
        // The flag is set before refresh(), so it is already true for any load that refresh()
        // starts.
        refreshing = true
        this.refresh()
    }
}
