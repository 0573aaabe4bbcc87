/*
 * Sends account.setPushSettings and returns the raw reply JSON.
 */
package com.alsarex.kontakt.vk.api.requests.account

import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKAccountSetPushSettingsRequest(
        settings: AccountPushSettings.PushNotificationsSettings? = null,
        key: String? = null,
        value: String? = null
) : VKRequest<JSONObject>("account.setPushSettings") {

    init {
        if (settings != null)
            // The whole settings object is sent as one JSON text.
            addParam("settings", settings.toJSONObject().toString())
        // Both key and value must be non-empty, and the key itself becomes the parameter name.
        if (!key.isNullOrEmpty() && !value.isNullOrEmpty())
            addParam(key, value)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }

}
