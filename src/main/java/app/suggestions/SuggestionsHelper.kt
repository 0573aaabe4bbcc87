package app.suggestions

import api.APIManager
import app.sticker.repo.StickersRepo
import app.sticker.repo.StickersSuggestionsRepo
import com.vk.api.sdk.VK
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Loads the sticker suggestion keywords for the signed-in account's sticker packs. With clear, the
 * cached packs are passed over and read from the network again. load answers whether the keywords
 * came back; with no account signed in it asks nothing and answers false.
 */
class SuggestionsHelper(private val dispatcher: CoroutineDispatcher) {

    suspend fun load(clear: Boolean): Boolean = withContext(dispatcher) {
        if (!VK.isLoggedIn()) return@withContext false
        val ownerId = APIManager.getUserId()
        val packs = StickersRepo().loadOwnedVkStickerPacks(ownerId, forceRefresh = clear)
        StickersSuggestionsRepo().initNetwork(ownerId, packs)
    }
}
