/*
 * Builds a database.getCountries call from its arguments and parses the reply into
 * VKApiCountriesResponse.
 */
package com.alsarex.kontakt.vk.api.requests.database

import com.alsarex.kontakt.vk.api.model.VKApiCountriesResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKDatabaseGetCountriesRequest(
        needAll: Boolean = false,
        code: String? = null,
        offset: Int = 0,
        count: Int = 100
) : VKRequest<VKApiCountriesResponse>("database.getCountries") {
    init {
        addParam("need_all", if(needAll) 1 else 0)
        // code is sent only when it is neither null nor empty; otherwise the parameter is left out
        // entirely.
        code?.let { if(it.isNotEmpty()) addParam("code", code) }
        addParam("offset", offset)
        addParam("count", count)
    }

    override fun parse(r: JSONObject): VKApiCountriesResponse = VKApiCountriesResponse(r)
}
