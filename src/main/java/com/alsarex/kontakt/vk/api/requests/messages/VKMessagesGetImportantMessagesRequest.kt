/*
 * Builds a messages.getImportantMessages call and parses its reply into
 * VKApiImportantMessagesResponse with a weakly held context and the caller's id. offset, count and
 * extended are sent every time; the other arguments are dropped when they hold their unset values.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import android.content.Context

import com.alsarex.kontakt.vk.api.model.VKApiImportantMessagesResponse
import com.vk.api.sdk.requests.VKRequest

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * extended has no default, so it must be passed; since it follows defaulted parameters, callers
 * use a named argument unless they pass every earlier one by position.
 */
open class VKMessagesGetImportantMessagesRequest constructor(val weakContext: WeakReference<Context>,
                                                        val myId: Int,
                                                        startMessageId: Int? = null,
                                                        previewLength: Int = 0,
                                                        offset: Int = 0,
                                                        count: Int = 20,
                                                        fields: String? = "first_name,photo_400_orig,photo_id,online," +
                                                                "online_mobile,last_seen," +
                                                                "photo_200,photo_100,photo_max,photo_max_orig,sex,city," +
                                                                "can_write_private_message,bdate," +
                                                                "is_hidden_from_feed,verified",
                                                        extended: Boolean,
                                                        groupId: Int = 0) :
        VKRequest<VKApiImportantMessagesResponse>("messages.getImportantMessages") {
    init {
        addParam("offset", offset)
        addParam("count", count)
        // Here both null and 0 mean no start message, unlike the history request where only null
        // does; e.g. startMessageId = 0 sends nothing.
        if (startMessageId != null && startMessageId != 0) {
            addParam("start_message_id", startMessageId)
        }
        // Only a positive previewLength is sent, so 0 or a negative value leaves preview_length
        // out.
        if (previewLength > 0) addParam("preview_length", previewLength)
        if (!fields.isNullOrEmpty()) addParam("fields", fields)
        addParam("extended", if (extended) 1 else 0)
        if (groupId != 0) addParam("group_id", groupId)
    }

    /**
     * weakContext.get() returns null once the context has been collected, and that null reaches
     * the model.
     */
    override fun parse(r: JSONObject): VKApiImportantMessagesResponse {
        return VKApiImportantMessagesResponse(weakContext.get(), myId, r)
    }
}
