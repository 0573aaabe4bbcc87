/*
 * Builds a board.deleteTopic call from a group and topic ID; parse hands back the reply JSON
 * unchanged, so reading the result is left to the caller.
 */
package com.alsarex.kontakt.vk.api.requests.board

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKBoardDeleteTopicRequest(group_id: Int, topic_id: Int): VKRequest<JSONObject>("board.deleteTopic") {
    init {
        addParam("group_id", group_id)
        addParam("topic_id", topic_id)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
