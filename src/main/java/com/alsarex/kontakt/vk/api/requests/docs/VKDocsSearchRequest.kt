/*
 * Builds a docs.search call and wraps the reply in VKApiGetDocsResponse, the same type docs.get
 * uses.
 */
package com.alsarex.kontakt.vk.api.requests.docs

import com.alsarex.kontakt.vk.api.model.VKApiGetDocsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKDocsSearchRequest(
        q: String,
        searchOwn: Boolean = false,
        count: Int,
        offset: Int
) : VKRequest<VKApiGetDocsResponse>("docs.search") {
    init {
        // An empty query leaves q out instead of sending it blank; search_own goes out as 1 or 0.
        if (q.isNotEmpty()) {
            addParam("q", q)
        }
        addParam("search_own", if (searchOwn) 1 else 0)
        addParam("count", count)
        addParam("offset", offset)
    }

    override fun parse(r: JSONObject): VKApiGetDocsResponse = VKApiGetDocsResponse(r)
}
