/*
 * Registers a device token through account.registerDevice and yields true only when the reply's
 * response is 1.
 */
package com.alsarex.kontakt.vk.api.requests.account

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONException
import org.json.JSONObject

open class VKAccountRegisterDeviceRequest(pushSettings: String, token: String) : VKRequest<Boolean>("account.registerDevice") {

    init {
        addParam("token", token)
        // An empty settings string is not sent at all.
        if (pushSettings.isNotEmpty())
            addParam("settings", pushSettings)
    }

    @Throws(JSONException::class)
    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1
    }

}
