package com.alsarex.kontakt.vk.api.requests.board

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKBoardRestoreCommentRequest
/**
 * Constructor.
 *
 * @param group_id          Group ID
 * @param topic_id          Topic ID
 * @param comment_id        Comment ID
 */
(group_id: Int = 0, topic_id: Int, comment_id: Int) : VKRequest<JSONObject>("board.restoreComment") {
    init {
        // group_id is sent even when it keeps its default of 0.
        addParam("group_id", group_id)
        addParam("topic_id", topic_id)
        addParam("comment_id", comment_id)
    }

    // Returns the raw reply unchanged.
    override fun parse(r: JSONObject): JSONObject {
        return r
    }

}
