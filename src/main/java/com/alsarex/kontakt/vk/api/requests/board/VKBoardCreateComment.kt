package com.alsarex.kontakt.vk.api.requests.board

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKBoardCreateComment
/**
 * Constructor.
 *
 * @param groupId           Group ID
 * @param topicId           Topic ID
 * @param message           Message text
 * @param attachments       Attachments
 * @param fromGroup         Post on behalf of community
 * @param stickerId         Sticker ID
 * @param guid              Unique identifier
 * */
(groupId: Int, topicId: Int, message: String? = null, attachments: String? = null, fromGroup: Boolean = false, stickerId: Int? = null, guid: String? = null) : VKRequest<JSONObject>("board.createComment") {
    init {
        addParam("group_id", groupId)
        addParam("topic_id", topicId)
        // A null or empty message, attachments or guid is left out rather than sent blank.
        if (message != null && !message.isEmpty()) {
            addParam("message", message)
        }
        if (attachments != null && !attachments.isEmpty()) {
            addParam("attachments", attachments)
        }
        // from_group is always sent, as 0 when false.
        addParam("from_group", if (fromGroup) 1 else 0)
        if (stickerId != null) {
            addParam("sticker_id", stickerId)
        }
        if (guid != null && !guid.isEmpty()) {
            addParam("guid", guid)
        }
    }

    // Returns the raw reply without parsing it.
    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
