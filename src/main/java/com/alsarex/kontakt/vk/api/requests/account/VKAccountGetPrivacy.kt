/*
 * Requests account.getPrivacySettings and returns the reply JSON unchanged, leaving its reading to
 * the caller.
 */
package com.alsarex.kontakt.vk.api.requests.account

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

/**
 * VKRequest for getting privacy info
 */
class VKAccountGetPrivacy : VKRequest<JSONObject>("account.getPrivacySettings") {

    override fun parse(r: JSONObject): JSONObject {
        return r
    }

}
