/*
 * Sends account.ban with the given owner id and parses the reply to true only when its "response"
 * integer is 1. A missing key throws JSONException.
 */
package com.alsarex.kontakt.vk.api.requests.account

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONException
import org.json.JSONObject

open class VKAccountBanUserRequest(ownerId: Int) : VKRequest<Boolean>("account.ban") {

    init {
        addParam("owner_id", ownerId)
    }


    @Throws(JSONException::class)
    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1
    }

}
