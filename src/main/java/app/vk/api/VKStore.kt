/*
 * Wraps the store's products and sticker-keyword requests as suspend functions. Each one builds a
 * request, runs it on Dispatchers.IO through awaitCommand, and returns a Result. Any exception
 * thrown while building or running the request is caught and turned into Result.Failure, so
 * callers receive a value and never need to catch anything.
 */
package app.vk.api

import app.kontakt.extensions.awaitCommand
import com.alsarex.kontakt.vk.api.model.store.VKApiStoreGetStickerPackItemsResponse
import com.alsarex.kontakt.vk.api.model.store.VKApiStoreGetStickersKeywordsResponse
import com.alsarex.kontakt.vk.api.requests.store.VKStoreGetProductsRequest
import com.alsarex.kontakt.vk.api.requests.store.VKStoreGetStickersKeywordsRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.callback.Result

object VKStore {

    /**
     * Purchased sticker packs: type "stickers", filters "purchased", with extended set to true.
     */
    suspend fun getPurchasedStickers(): Result<VKApiStoreGetStickerPackItemsResponse> =
        getProducts("stickers", "purchased", true)

    /**
     * Only type and filters are required. The request class receives every argument unchanged,
     * except that the first two swap places. For example, getProducts("stickers", "purchased")
     * sends extended as false along with the default merchant, section and ids.
     */
    suspend fun getProducts(type: String,
                            filters: String,
                            extended: Boolean = false,
                            merchant: String = "",
                            section: String = "",
                            ids: List<String> = listOf()): Result<VKApiStoreGetStickerPackItemsResponse> {
        return try {
            // Both building and awaiting the request happen inside the IO context, so the work
            // runs on the IO dispatcher and the response comes back to the caller's coroutine
            // context.
            val response = withContext(Dispatchers.IO) {
                // The request takes filters before type, the reverse of this function's parameter
                // order.
                val request = VKStoreGetProductsRequest(filters, type, extended, merchant, section, ids)
                request.awaitCommand()
            }
            Result.Success(response)
        } catch (e: Exception) {
            // Only the exception's string form survives into the Failure; the exception object and
            // its stack trace are not kept.
            Result.Failure(e.toString())
        }
    }

    /**
     * Unlike getProducts, the arguments pass to the request in the order declared here. The
     * defaults ask for aliases and stickers but not all products, with empty id lists.
     */
    suspend fun getStickersKeywords(stickersIds: List<String> = listOf(),
                                    productsIds: List<String> = listOf(),
                                    aliases: Boolean = true,
                                    allProducts: Boolean = false,
                                    needStickers: Boolean = true):
            Result<VKApiStoreGetStickersKeywordsResponse> {

        return try {
            val response = withContext(Dispatchers.IO) {
                val request = VKStoreGetStickersKeywordsRequest(stickersIds,
                        productsIds, aliases, allProducts, needStickers)
                request.awaitCommand()
            }
            Result.Success(response)
        } catch (e: Exception) {
            Result.Failure(e.toString())
        }
    }
}
