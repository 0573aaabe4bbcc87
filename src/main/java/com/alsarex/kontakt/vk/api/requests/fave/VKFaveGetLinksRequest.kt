/*
 * Pages through favourited links with fave.getLinks. offset and count are sent unchecked, and
 * parsing is delegated to VKApiListLinksResponse.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.alsarex.kontakt.vk.api.model.VKApiListLinksResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKFaveGetLinksRequest(offset: Int, count: Int) : VKRequest<VKApiListLinksResponse>("fave.getLinks") {

    init {
        addParam("count", count)
        addParam("offset", offset)
    }

    override fun parse(r: JSONObject) = VKApiListLinksResponse(r)

}
