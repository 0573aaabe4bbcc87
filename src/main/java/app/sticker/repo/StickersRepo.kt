/*
 * Supplies sticker data from three sources: a local pack loader, a Realm cache of each owner's VK
 * packs and recent stickers, and the VK store API. Loads from the local pack loader run on the IO
 * dispatcher. The owned-pack path reads the cache first, falls back to the network, and then
 * writes the fetched packs back to Realm. Recent stickers are written in a Realm transaction and
 * read back per owner.
 */
package app.sticker.repo

import android.content.Context
import android.util.Log
import app.data.RealmDatabaseManager
import app.kontakt.extensions.addStickerPacks
import app.kontakt.extensions.findStickersPack
import app.kontakt.extensions.getRecentStickers
import app.kontakt.extensions.loadStickerPackIds
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.saveRecentSticker
import app.kontakt.extensions.saveStickerPack
import app.stickers.StickerPackLoader
import app.vk.api.VKStore
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.vk.api.model.store.VKApiStoreGetStickerPackItemsResponse
import com.vk.sdk.api.model.VKList
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.callback.Result as SyncResponse

class StickersRepo {

    /**
     * Opens and closes a Realm on the calling thread with no dispatcher switch, so the caller
     * decides which thread does the read.
     */
    fun queryStickers(ownerId: Int): VKList<KSticker> {
        return openDefaultRealm().use { return@use it.getRecentStickers(ownerId) }
    }

    suspend fun loadKStickerPacks(context: Context): VKList<KStickersPack> {
        return withContext(Dispatchers.IO) {
            StickerPackLoader.getPacks(context)
        }
    }

    suspend fun loadKStickers(context: Context, packId: Int): VKList<KSticker> {
        return withContext(Dispatchers.IO) {
            StickerPackLoader.getStickers(context, packId)
        }
    }

    /**
     * Unless forceRefresh is set, returns the cached packs when at least one stored pack id
     * resolves to a pack; otherwise fetches from VK.
     */
    suspend fun loadOwnedVkStickerPacks(ownerId: Int, forceRefresh: Boolean = false): VKList<KStickersPack> {
        if (!forceRefresh) {
            val cachedPacks = withContext(Dispatchers.IO) {
                openDefaultRealm().use { realm ->
                    val packIds = realm.loadStickerPackIds(ownerId)
                    if (packIds.isEmpty()) {
                        // With no stored ids this yields null, which the elvis below turns into an
                        // empty list, so the network path runs.
                        return@use null
                    }

                    VKList<KStickersPack>().apply {
                        packIds.forEach { packId ->
                            val pack = realm.findStickersPack(
                                id = packId,
                                userId = ownerId
                            )

                            // Ids without a matching pack record are skipped, so a partly filled
                            // cache can return fewer packs than it has stored ids.
                            if (pack != null) {
                                add(pack)
                            }
                        }
                    }
                }
            } ?: VKList()

            if (cachedPacks.isNotEmpty()) {
                return cachedPacks
            }
        }

        val response = VKStore.getPurchasedStickers()
        // On failure nothing is written to the cache and an empty list is returned.
        if (response is SyncResponse.Failure) {
            Log.d("EmojiStickerPFragment", "failed to load stickers, " + (response.exception ?: response.error))
            return VKList()
        }
        val packs = (response as SyncResponse.Success<VKApiStoreGetStickerPackItemsResponse>).result.items
        // coroutineScope waits for both transactions before returning, so the id list and the pack
        // records are stored before the packs reach the caller.
        coroutineScope {
            launch {
                RealmDatabaseManager.runTransaction(Realm.Transaction { realm ->
                    realm.addStickerPacks(ownerId, packs.map { it.packId })
                })
            }
            launch {
                RealmDatabaseManager.runTransaction(Realm.Transaction { realm ->
                    for (pack in packs) {
                        realm.saveStickerPack(pack.packId, ownerId, pack)
                    }
                })
            }
        }
        return packs
    }

    suspend fun saveRecentSticker(sticker: KSticker, ownerId: Int) {
        // Moves the Realm write off the caller's thread.
        withContext(Dispatchers.IO) {
            RealmDatabaseManager.runTransaction(Realm.Transaction { realm ->
                realm.saveRecentSticker(sticker, ownerId)
            })
        }
    }
}
