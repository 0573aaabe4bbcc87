/*
 * Calls notifications.markAsViewed with no parameters and returns the raw JSON reply unchanged.
 */
package com.alsarex.kontakt.vk.api.requests.notifications

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKNotificationsMarkAsViewedRequests : VKRequest<JSONObject>("notifications.markAsViewed") {
    override fun parse(r: JSONObject): JSONObject = r
}
