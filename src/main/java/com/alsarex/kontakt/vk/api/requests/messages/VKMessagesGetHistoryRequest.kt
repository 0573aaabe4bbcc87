/*
 * Builds a messages.getHistory call and hands the JSON reply, with the caller's context and own
 * user id, to VKApiMessagesHistoryResponse. The context is held through a WeakReference, so the
 * request does not keep it alive; if it has been collected by the time parse runs, null is passed
 * on instead.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import android.content.Context

import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import com.vk.api.sdk.requests.VKRequest

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * myId is not sent to the server; it is kept only so parse can give it to the response model,
 * while the other arguments exist just for the init block.
 */
open class VKMessagesGetHistoryRequest constructor(val weakContext: WeakReference<Context>,
                                              val myId: Int,
                                              offset: Int? = null,
                                              count: Int = 20,
                                              peerId: Long,
                                              startMessageId: Int? = null,
                                              rev: Boolean = false,
                                              extended: Boolean = true,
                                              fields: String? = "first_name,photo_400_orig," +
                                                      "photo_id,online,online_mobile,last_seen," +
                                                      "photo_200,photo_100,photo_max,photo_max_orig," +
                                                      "sex,city,can_write_private_message,bdate," +
                                                      "is_hidden_from_feed,verified",
                                              groupId: Int = 0) :
    VKRequest<VKApiMessagesHistoryResponse>("messages.getHistory") {
    init {
        // offset and startMessageId use null rather than zero as their unset value, so an explicit
        // 0 is still sent, e.g. offset = 0 adds offset=0.
        if (offset != null) addParam("offset", offset)
        addParam("count", count)
        addParam("peer_id", peerId)
        if (startMessageId != null) addParam("start_message_id", startMessageId)
        // Booleans become 1 or 0, and rev and extended are sent even when false.
        addParam("rev", if (rev) 1 else 0)
        addParam("extended", if (extended) 1 else 0)
        if (!fields.isNullOrEmpty()) addParam("fields", fields)
        if (groupId != 0) addParam("group_id", groupId)
    }

    override fun parse(r: JSONObject): VKApiMessagesHistoryResponse {
        return VKApiMessagesHistoryResponse(weakContext.get(), myId, r)
    }
}
