/*
 * Asks for long-poll server connection data and copies ts, pts, server and key from the reply into
 * GetLongPollServerResponse. need_pts goes as 1 or 0, group_id only when non-zero, and lp_version
 * defaults to 3.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesGetLongPollServerRequest constructor(needPts: Boolean = true,
                                                     groupId: Int = 0,
                                                     lpVersion: Int = 3) :
        VKRequest<VKMessagesGetLongPollServerRequest.GetLongPollServerResponse>("messages.getLongPollServer") {


    init {
        addParam("need_pts", if (needPts) 1 else 0)
        if (groupId != 0) addParam("group_id", groupId)
        addParam("lp_version", lpVersion)
    }

    override fun parse(r: JSONObject): GetLongPollServerResponse {
        return GetLongPollServerResponse(r)
    }

    class GetLongPollServerResponse(jsonObject: JSONObject) {
        var tsNumber: Long = 0
        var ptsNumber: Long = 0
        var serverUrl: String? = null
        var key: String? = null

        init {
            val responseObj = jsonObject.getJSONObject("response")
            // Each field is read only if its key is present, so a missing key leaves ts or pts at
            // 0 and server or key at null; e.g. a reply without "pts" gives ptsNumber 0.
            tsNumber = if (responseObj.has("ts")) responseObj.optLong("ts") else 0
            ptsNumber = if (responseObj.has("pts")) responseObj.optLong("pts") else 0
            serverUrl = if (responseObj.has("server")) responseObj.optString("server") else null
            key = if (responseObj.has("key")) responseObj.optString("key") else null
        }
    }
}
