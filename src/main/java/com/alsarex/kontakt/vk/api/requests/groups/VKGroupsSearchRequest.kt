/*
 * Builds a paged groups.search call. The nullable filters are sent only when set, and the reply is
 * parsed into VKApiGetGroupsResponse.
 */
package com.alsarex.kontakt.vk.api.requests.groups

import com.alsarex.kontakt.vk.api.model.VKApiGetGroupsResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKGroupsSearchRequest(
        query: String?,
        type: String?,
        countryId: Int? = null,
        cityId: Int? = null,
        future: Boolean? = null,
        market: Boolean? = null,
        sort: Int = 0,
        offset: Int,
        count: Int
) : VKRequest<VKApiGetGroupsResponse>("groups.search") {

    init {
        // q is always sent. The query is trimmed, so "  cats " becomes "cats", and a null query is
        // sent as an empty string.
        addParam("q", query?.trim() ?: "")
        if (!type.isNullOrEmpty()) {
            addParam("type", type)
        }
        countryId?.let {
            addParam("country_id", it)
        }
        cityId?.let {
            addParam("city_id", it)
        }
        // A null value sends nothing, while true and false become 1 and 0, so future = false still
        // sends future=0. market follows the same rule.
        future?.let {
            addParam("future", if (it) 1 else 0)
        }
        market?.let {
            addParam("market", if (it) 1 else 0)
        }

        // sort defaults to 0 and, like offset and count, is always sent.
        addParam("sort", sort)
        addParam("offset", offset)
        addParam("count", count)
    }

    override fun parse(r: JSONObject): VKApiGetGroupsResponse {
        return VKApiGetGroupsResponse(r)
    }
}
