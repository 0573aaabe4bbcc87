/*
 * Runs two store requests synchronously with VK.executeSync, which blocks the calling thread, and
 * wraps the outcome in a Result so callers get Success or Failure instead of an exception.
 */
package app.vk.api

import com.alsarex.kontakt.vk.api.model.VKApiProductGetResponse
import com.alsarex.kontakt.vk.api.requests.market.VKMarketDeleteRequest
import com.alsarex.kontakt.vk.api.requests.market.VKMarketGetByIdRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.exceptions.VKApiExecutionException
import ui.callback.Result

/**
 * work with store
 */
object MarketApi {

    fun deleteItem(ownerID: Int, itemId: Int): Result<Boolean> {
        return try {
            val response = VK.executeSync(VKMarketDeleteRequest(ownerID, itemId))
            Result.Success<Boolean>(response)
        } catch (e: Exception) {
            return Result.Failure(e.toString())
        }
    }

    fun getItemsById(itemIds: List<String>, extended: Boolean = true): Result<VKApiProductGetResponse> {
        return try {
            val response = VK.executeSync(
                VKMarketGetByIdRequest(
                    itemIds,
                    extended
                )
            )
            Result.Success(response)
        } catch (e: VKApiExecutionException) {
            Result.Failure("", e)
        } catch (e: Exception) {
            Result.Failure(e.toString())
        }
    }
}
