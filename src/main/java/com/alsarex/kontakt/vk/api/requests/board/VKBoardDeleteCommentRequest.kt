/*
 * Builds a board.deleteComment call for one comment in a group topic and returns the raw reply
 * JSON without parsing it.
 */
package com.alsarex.kontakt.vk.api.requests.board

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKBoardDeleteCommentRequest(group_id: Int, topic_id: Int, comment_id: Int) : VKRequest<JSONObject>("board.deleteComment") {
    init {
        addParam("group_id", group_id)
        addParam("topic_id", topic_id)
        addParam("comment_id", comment_id)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
