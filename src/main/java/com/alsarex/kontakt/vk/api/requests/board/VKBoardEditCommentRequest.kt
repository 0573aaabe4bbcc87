package com.alsarex.kontakt.vk.api.requests.board

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKBoardEditCommentRequest
/**
 * Constructor.
 *
 * @param group_id          Group ID
 * @param topic_id          Topic ID
 * @param comment_id        Comment ID
 * @param message           Comment text
 * @param attachments       Attachments
 * @param from_group        Post on behalf of community
 * @param stickerId         Sticker ID
 * @param guid              Unique identifier
 */
(group_id: Int, topic_id: Int, comment_id: Int, message: String? = null, attachments: String? = null, from_group: Boolean = false, stickerId: Int? = null, guid: String? = null) : VKRequest<Boolean>("board.editComment") {
    init {
        addParam("group_id", group_id)
        addParam("topic_id", topic_id)
        addParam("comment_id", comment_id)
        // A null or empty message, attachments or guid is left out, not sent as an empty value.
        message?.let {
            if (!it.isEmpty()) {
                addParam("message", it)
            }
        }
        attachments?.let {
            if (!it.isEmpty()) {
                addParam("attachments", it)
            }
        }
        addParam("from_group", if (from_group) 1 else 0)
        // Any non-null stickerId is sent, including 0.
        stickerId?.let {
            addParam("sticker_id", it)
        }
        guid?.let {
            if (!it.isEmpty()) {
                addParam("guid", it)
            }
        }
    }

    override fun parse(r: JSONObject): Boolean {
        // True only when "response" is exactly 1. getInt throws JSONException if it is missing or
        // not numeric.
        return r.getInt("response") == 1
    }
}
