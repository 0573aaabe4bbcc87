/*
 * Builds a messages.getHistoryAttachments call for one peer and wraps the raw JSON reply in
 * VKApiMessagesHistoryAttachmentsResponse. Optional arguments are sent only when set: null or
 * empty strings and a zero groupId are left out, while peer_id, count and the photo_sizes flag are
 * sent every time.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryAttachmentsResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesGetHistoryAttachmentsRequest constructor(peerId: Long, mediaType: String? = null,
        startFrom: String? = null, count: Int = 30, photoSizes: Boolean = true,
        fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen," +
                "photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message," +
                "bdate,is_hidden_from_feed,verified",
        groupId: Int = 0) : VKRequest<VKApiMessagesHistoryAttachmentsResponse>("messages.getHistoryAttachments") {
    init {
        addParam("peer_id", peerId)
        // An empty mediaType counts the same as null, so both "" and null leave media_type out of
        // the call.
        if (!mediaType.isNullOrEmpty()) addParam("media_type", mediaType)
        if (!startFrom.isNullOrEmpty()) addParam("start_from", startFrom)
        addParam("count", count)
        addParam("photo_sizes", if (photoSizes) 1 else 0)
        if (!fields.isNullOrEmpty()) addParam("fields", fields)
        if (groupId != 0) addParam("group_id", groupId)
    }

    override fun parse(r: JSONObject) = VKApiMessagesHistoryAttachmentsResponse(r)
}
