/*
 * Builds a utils.resolveScreenName call and parses the reply into a pair of type and numeric id.
 */
package com.alsarex.kontakt.vk.api.requests.utils

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONException
import org.json.JSONObject

open class VKUtilsResolveScreenNameRequest(screenName: String) :
    VKRequest<Pair<String, Int>>("utils.resolveScreenName") {
    @Throws(JSONException::class)
    override fun parse(r: JSONObject): Pair<String, Int> {
        val response = r.getJSONObject("response")
        // A response of {"type":"user","object_id":1} gives Pair("user", 1). A missing key throws
        // JSONException.
        return Pair<String, Int>(response.getString("type"), response.getInt("object_id"))
    }

    init {
        addParam("screen_name", screenName)
    }
}
