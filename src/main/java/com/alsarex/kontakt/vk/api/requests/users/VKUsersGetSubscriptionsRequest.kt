/*
 * Builds a users.getSubscriptions call. The init block adds parameters, and parse hands the whole
 * JSON reply to VKApiSubscriptionsResponse.
 */
package com.alsarex.kontakt.vk.api.requests.users

import com.alsarex.kontakt.vk.api.model.VKApiSubscriptionsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKUsersGetSubscriptionsRequest(
    userId: Int, extended: Boolean = true, offset: Int, count: Int, fields: String?
) : VKRequest<VKApiSubscriptionsResponse>("users.getSubscriptions") {
    override fun parse(r: JSONObject): VKApiSubscriptionsResponse {
        return VKApiSubscriptionsResponse(r)
    }

    init {
        // A userId of 0 leaves user_id out.
        if (userId != 0) addParam("user_id", userId)
        // The flag goes out as a number, so the default true sends extended=1 and false sends 0.
        addParam("extended", if (extended) 1 else 0)
        addParam("offset", offset)
        addParam("count", count)
        if (fields != null && !fields.isEmpty()) addParam("fields", fields)
    }
}
