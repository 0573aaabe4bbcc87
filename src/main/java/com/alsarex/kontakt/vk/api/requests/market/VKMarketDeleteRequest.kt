/*
 * Builds a market.delete call and overrides onExecute to send it at its own fixed API version,
 * with parse turning a response of 1 into true.
 */
package com.alsarex.kontakt.vk.api.requests.market

import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

/**
 * Удаляет товар из сообщества.
 * ПАРАМЕТРЫ
 * owner_id	идентификатор владельца товара.	(Integer)	Да	-
 * item_id	идентификатор товара.	(Integer)	Да	-
 */
open class VKMarketDeleteRequest(ownerId: Int = 0, itemId: Int) : VKRequest<Boolean>("market.delete") {

    companion object {
        private const val VK_API_VERSION = "5.120"
    }

    init {
        if (ownerId != 0)
            addParam("owner_id", ownerId)

        addParam("item_id", itemId)
    }

    /**
     * Any integer other than 1 gives false, and a missing or non-integer response makes getInt
     * throw.
     */
    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1
    }

    override fun onExecute(manager: VKApiManager): Boolean {
        val apiConfig = manager.config
        // lang, device_id and v go into params before the call is built, so they travel with
        // owner_id and item_id, and v matches the builder's version.
        params["lang"] = apiConfig.lang

        params["device_id"] = apiConfig.deviceId.value

        params["v"] = VK_API_VERSION

        val call = VKMethodCall.Builder()
            .args(params)
            .method(method)
            .version(VK_API_VERSION)
            .build()

        return manager.execute(call, this)
    }
}
