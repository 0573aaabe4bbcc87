/*
 * Fetches short app info for the given ids synchronously on the calling thread, returning
 * Result.Success with the response or Result.Failure with the caught exception's text.
 */
package app.vk.api

import com.alsarex.kontakt.vk.api.requests.apps.VKAppsGetShortRequest
import com.vk.api.sdk.VK
import ui.callback.Result

object AppsShortLoader {

    fun getShortApps(list: List<Int>): Result<VKAppsGetShortRequest.VKAppsGetShortResponse> {
        return try {
            val response = VK.executeSync(VKAppsGetShortRequest(list, "web", true, "online,photo_50,photo_100,photo_200", "nom"))
            Result.Success(response)
        } catch (e: Exception) {
            Result.Failure(e.toString())
        }
    }
}
