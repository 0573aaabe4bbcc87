/*
 * Keeps an in-memory index from keyword phrases to short sticker records and answers lookups from
 * it. The index is filled in one of two ways. initLocal parses a keywords record stored in Realm
 * for an owner. initNetwork asks the VK store for keywords of the allowed stickers in the given
 * packs, rebuilds the index from the reply and saves it back to Realm. Each successful init
 * replaces the whole index; a failed one leaves the previous index in place.
 */
package app.sticker.repo

import android.util.Log
import app.data.RealmDatabaseManager
import app.kontakt.extensions.findKeywordsStorage
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.saveKeywords
import app.vk.api.VKStore
import ui.callback.Result as SyncResponse
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.KStickerShortInfo
import com.alsarex.kontakt.model.KStickersKeywords
import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.vk.api.model.store.VKApiStoreGetStickersKeywordsResponse
import com.vk.sdk.api.model.VKList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class StickersSuggestionsRepo {

    private var keywords = KStickersKeywords()

    fun findStickers(phrase: String): List<KSticker> {
        // Any phrase over 30 characters, such as one with 31, returns an empty list without a
        // lookup.
        if(phrase.length > 30)
            return emptyList()
        val stickers = keywords[phrase]
        if (stickers.isNullOrEmpty())
            return emptyList()
        return stickers.map { it.toSticker() }
    }

    private fun KStickerShortInfo.toSticker(): KSticker =
        KSticker(stickerId, packId, isVk, hasAnimation)

    suspend fun initLocal(ownerId: Int): Boolean {
        return withContext(Dispatchers.IO) {
            val realm = openDefaultRealm()
            val kWords = realm.findKeywordsStorage(ownerId)
            // With no stored record for this owner, the realm is closed and false is returned, so
            // the current index is kept.
            kWords ?: run {
                if(!realm.isClosed)
                    realm.close()
                return@withContext false
            }
            // Stored text starting with "{" is parsed as a JSON object; any other text is parsed
            // as a JSON array.
            keywords = if (kWords.keywords.startsWith("{"))
                KStickersKeywords(JSONObject(kWords.keywords))
            else
                KStickersKeywords(JSONArray(kWords.keywords))
            if(!realm.isClosed)
                realm.close()
            true
        }
    }

    suspend fun initNetwork(ownerId: Int, packs: VKList<KStickersPack>): Boolean {
        val stickers = ArrayList<KSticker>()
        packs.forEach {
            stickers.addAll(it.stickersArray)
        }
        // Only allowed stickers are kept, keyed by id; if two packs hold the same id, associateBy
        // keeps the last one.
        val allowed = stickers.filter { it.isAllowed }.associateBy { it.stickerId }
        val stickersIds = allowed.keys.map { it.toString() }
        when (
            val result = VKStore.getStickersKeywords(
                stickersIds = stickersIds,
                aliases = true,
                allProducts = false,
                needStickers = false
            )
        ) {
            is SyncResponse.Failure -> {
                Log.d("StickersSuggestionsRepo", "error: ${result.error}")
            }
            else -> {
                val response = (result as SyncResponse.Success<VKApiStoreGetStickersKeywordsResponse>).result
                val kWords = response.items
                val keywords = mutableListOf<String>()
                kWords.forEach {
                    val words = it.words
                    keywords.addAll(words)
                }
                val complete = HashMap<String, List<KStickerShortInfo>>()
                // A keyword repeated across items is rebuilt to the same list and overwrites its
                // entry. For example, items A(words [hi, hello], stickers [1]) and B(words [hi],
                // stickers [2]) give hi→[1,2] and hello→[1].
                keywords.forEach { keyword ->
                    val localWords = kWords.filter { it.words.contains(keyword) }
                    val stickers = ArrayList<KStickerShortInfo>()
                    localWords.forEach {
                        val localStickers = it.stickers
                        localStickers.forEach { sticker ->
                            val stickerStorage = allowed[sticker.stickerId]
                            stickerStorage?.let {
                                // The animation flag is set on the reply's own sticker objects;
                                // stickers missing from allowed keep their flag.
                                sticker.hasAnimation = stickerStorage.animationUrl.isNullOrEmpty().not()
                            }
                        }
                        stickers.addAll(localStickers)
                    }
                    complete[keyword] = stickers
                }
                this.keywords = KStickersKeywords(complete)
                // supervisorScope suspends until the launched Realm save has finished, so true is
                // returned only after that save.
                supervisorScope {
                    launch {
                        RealmDatabaseManager.runTransaction({ realm ->
                            realm.saveKeywords(ownerId, this@StickersSuggestionsRepo.keywords)
                        })
                    }
                }
                return true
            }
        }

        // Reached only on Failure, which leaves the index unchanged.
        return false
    }

}
