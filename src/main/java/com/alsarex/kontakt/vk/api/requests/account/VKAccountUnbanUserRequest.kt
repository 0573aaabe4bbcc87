/*
 * Sends account.unban for one owner id and yields true only when the reply's response integer is
 * 1. A missing key throws JSONException.
 */
package com.alsarex.kontakt.vk.api.requests.account

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONException
import org.json.JSONObject

open class VKAccountUnbanUserRequest(ownerId: Int) : VKRequest<Boolean>("account.unban") {

    init {
        addParam("owner_id", ownerId)
    }

    @Throws(JSONException::class)
    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1
    }
}
