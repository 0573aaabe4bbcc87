/*
 * Builds a messages.getById call and parses the reply into VKApiMessagesResponse, passing it the
 * Context held in weakContext. If that Context has already been collected, the parser receives
 * null instead.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import android.content.Context

import com.alsarex.kontakt.vk.api.model.VKApiMessagesResponse
import com.vk.api.sdk.requests.VKRequest

import java.lang.ref.WeakReference

import org.json.JSONObject

open class VKMessagesGetByIdRequest(val weakContext: WeakReference<Context>, messageIds: List<Int>, previewLength: Int = 0,
                               extended: Boolean = true,
                               fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
                               groupId: Int = 0) :
        VKRequest<VKApiMessagesResponse>("messages.getById") {
    init {
        if (messageIds.isNotEmpty()) {
            addParam("message_ids", messageIds.joinToString(","))
        }
        // A zero or negative previewLength leaves preview_length out.
        if (previewLength > 0) {
            addParam("preview_length", previewLength)
        }
        addParam("extended", if (extended) 1 else 0)
        // Unlike the other optional values, fields reaches addParam without a null or empty check.
        // Its default names the user profile fields to return with extended results.
        addParam("fields", fields)
        if (groupId != 0) {
            addParam("group_id", groupId)
        }
    }

    override fun parse(r: JSONObject): VKApiMessagesResponse {
        return VKApiMessagesResponse(weakContext.get(), r)
    }
}
