/*
 * Calls status.set with the given text, adding group_id only when groupId is nonzero, and returns
 * the raw JSON reply unchanged.
 */
package com.alsarex.kontakt.vk.api.requests.status

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKStatusSetRequest(text: String, groupId: Int) : VKRequest<JSONObject>("status.set") {

    init {
        addParam("text", text)
        if (groupId != 0) {
            addParam("group_id", groupId)
        }
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
