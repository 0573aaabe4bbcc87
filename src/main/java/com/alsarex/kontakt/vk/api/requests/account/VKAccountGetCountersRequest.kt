/*
 * Requests account.getCounters with the caller's filter string sent as given. It wraps the entire
 * reply, not just its "response" part, in VKApiAccountCountersResponse.
 */
package com.alsarex.kontakt.vk.api.requests.account

import com.alsarex.kontakt.vk.api.model.VKApiAccountCountersResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONException
import org.json.JSONObject

open class VKAccountGetCountersRequest(filter: String) : VKRequest<VKApiAccountCountersResponse>("account.getCounters") {

    init {
        addParam("filter", filter)
    }

    @Throws(JSONException::class)
    override fun parse(r: JSONObject): VKApiAccountCountersResponse {
        return VKApiAccountCountersResponse(r)
    }

}
