/*
 * Builds an apps.get call whose parameters are all fixed in init at construction, then wraps the
 * whole reply JSON in VKApiAppsGetResponse.
 */
package com.alsarex.kontakt.vk.api.requests.apps

import com.alsarex.kontakt.vk.api.model.apps.VKApiAppsGetResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKAppsGetRequest(appId: Long?, appIds: List<Long>?, platform: String, extended: Boolean, returnFriends: Boolean, fields: String, nameCase: String) : VKRequest<VKApiAppsGetResponse>("apps.get") {

    init {
        // At least one of appId and appIds must be non-null, or construction throws
        // IllegalArgumentException; when both are given, both are sent.
        require(appId != null || appIds != null)
        if (appId != null) {
            addParam("app_id", appId)
        }
        if (appIds != null) {
            addParam("app_ids", appIds)
        }
        addParam("platform", platform)
        addParam("extended", if (extended) 1 else 0)
        // fields and name_case are sent only together with return_friends.
        if (returnFriends) {
            addParam("return_friends", 1)
            addParam("fields", fields)
            addParam("name_case", nameCase)
        }
    }

    override fun parse(r: JSONObject): VKApiAppsGetResponse {
        return VKApiAppsGetResponse(r)
    }
}
