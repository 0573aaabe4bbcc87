package com.alsarex.kontakt.vk.api.requests.account

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONException
import org.json.JSONObject

open class VKAccountChangePasswordRequest(oldPassword: String, newPassword: String) : VKRequest<String>("account.changePassword") {

    init {
        addParam("old_password", oldPassword)
        addParam("new_password", newPassword)
    }

    @Throws(JSONException::class)
    override fun parse(r: JSONObject): String {
        // The new token stands in the reply's "response". A missing key throws JSONException.
        return r.getJSONObject("response").getString("token")
    }

}
