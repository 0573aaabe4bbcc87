/*
 * Builds a database.getCities call from its arguments and wraps the reply JSON in
 * VKApiCitiesResponse.
 */
package com.alsarex.kontakt.vk.api.requests.database

import com.alsarex.kontakt.vk.api.model.VKApiCitiesResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKDatabaseGetCitiesRequest(
        countryId: Int,
        regionId: Int? = null,
        q: String?,
        needAll: Boolean = false,
        offset: Int = 0,
        count: Int = 100
) : VKRequest<VKApiCitiesResponse>("database.getCities") {
    init {
        addParam("country_id", countryId)
        // region_id is sent only when a region is given.
        regionId?.let { addParam("region_id", it) }
        // q is always sent, and a null query goes out as an empty string; need_all is sent as 1 or
        // 0.
        addParam("q", q ?: "")
        addParam("need_all", if(needAll) 1 else 0)
        addParam("offset", offset)
        addParam("count", count)
    }

    override fun parse(r: JSONObject): VKApiCitiesResponse {
        return VKApiCitiesResponse(r)
    }
}
