/*
 * Builds a utils.checkLink call for one URL and returns the link string found in the reply.
 */
package com.alsarex.kontakt.vk.api.requests.utils

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONException
import org.json.JSONObject

class VKUtilsCheckLinkRequest(link: String) : VKRequest<String>("utils.checkLink") {
    @Throws(JSONException::class)
    override fun parse(r: JSONObject): String {
        // getJSONObject and getString throw JSONException when response or link is missing.
        return r.getJSONObject("response").getString("link") ?: ""
    }

    init {
        addParam("url", link)
    }
}
