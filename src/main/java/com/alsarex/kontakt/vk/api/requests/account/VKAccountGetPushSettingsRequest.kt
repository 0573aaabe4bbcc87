/*
 * Requests account.getPushSettings and builds AccountPushSettings from the reply's "response"
 * object. getJSONObject throws JSONException if that object is absent.
 */
package com.alsarex.kontakt.vk.api.requests.account

import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONException
import org.json.JSONObject

open class VKAccountGetPushSettingsRequest : VKRequest<AccountPushSettings>("account.getPushSettings") {

    @Throws(JSONException::class)
    override fun parse(r: JSONObject): AccountPushSettings {
        return AccountPushSettings(r.getJSONObject("response"))
    }

}
