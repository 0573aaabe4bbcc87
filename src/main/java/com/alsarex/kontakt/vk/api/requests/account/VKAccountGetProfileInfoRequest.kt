/*
 * Requests account.getProfileInfo with no parameters and passes the full reply JSON to
 * VKApiProfileInfoResponse for reading.
 */
package com.alsarex.kontakt.vk.api.requests.account

import com.alsarex.kontakt.vk.api.model.VKApiProfileInfoResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKAccountGetProfileInfoRequest : VKRequest<VKApiProfileInfoResponse>("account.getProfileInfo") {

    override fun parse(r: JSONObject): VKApiProfileInfoResponse {
        return VKApiProfileInfoResponse(r)
    }

}
