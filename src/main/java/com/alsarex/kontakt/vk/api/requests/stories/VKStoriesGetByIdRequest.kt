/*
 * Loads stories by their identifiers through stories.getById. Its onExecute writes language,
 * device id and a pinned API version into the parameters, then hands an explicitly built method
 * call to the manager. The reply is parsed into a VKApiStoriesGetByIdResponse.
 */
package com.alsarex.kontakt.vk.api.requests.stories

import com.alsarex.kontakt.vk.api.model.stories.VKApiStoriesGetByIdResponse
import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKStoriesGetByIdRequest(
    stories: ArrayList<String>,
    extended: Boolean = true,
    fields: String = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
) : VKRequest<VKApiStoriesGetByIdResponse>("stories.getById") {

    init {
        addParam("stories", stories)
        // extended is always sent as 1 or 0, whereas fields is left out when empty.
        addParam("extended", if (extended) 1 else 0)
        if (fields.isNotEmpty())
            addParam("fields", fields)
    }

    // Sets lang, device id and a fixed API version before executing
    override fun onExecute(manager: VKApiManager): VKApiStoriesGetByIdResponse {
        val config = manager.config
        params["lang"] = config.lang
        params["device_id"] = config.deviceId.value
        params["v"] = VK_API_VERSION

        return manager.execute(VKMethodCall.Builder()
            .args(this.params)
            .method(this.method)
            .version(VK_API_VERSION)
            .build(), this)
    }

    override fun parse(r: JSONObject): VKApiStoriesGetByIdResponse {
        return VKApiStoriesGetByIdResponse(r)
    }

    companion object {
        /**
         * The constant is public and pinned to 5.120, unlike the 5.130 used by the store requests,
         * so this call runs against its own API version.
         */
        const val VK_API_VERSION = "5.120"
    }
}
