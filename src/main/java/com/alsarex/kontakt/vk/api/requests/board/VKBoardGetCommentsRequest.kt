package com.alsarex.kontakt.vk.api.requests.board

import com.alsarex.kontakt.vk.api.model.VKApiTopicCommentsResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKBoardGetCommentsRequest
/**
 * Constructor.
 *
 * @param group_id          Group ID
 * @param topic_id          Topic ID
 * @param need_likes        '1' to return likes information
 * @param start_comment_id  Comment ID
 * @param offset            Offset needed to return a specific subset of comments
 * @param count             Count
 * @param extended          '1' to return information about users and community
 * @param fields            Fields of users and community to return
 * @param sort              Sort order
 */
(group_id: Int = 0, topic_id: Int, need_likes: Boolean = true, start_comment_id: Int? = null, offset: Int = 0, count: Int = 20, extended: Boolean = true,
 fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
 sort: String) : VKRequest<VKApiTopicCommentsResponse>("board.getComments") {
    init {
        // group_id is sent even when it keeps its default of 0.
        addParam("group_id", group_id)
        addParam("topic_id", topic_id)
        // When need_likes is false the parameter is left out, not sent as 0.
        if (need_likes) {
            addParam("need_likes", 1)
        }
        // A null or 0 start_comment_id means no anchor comment, so the parameter is left out.
        // offset and count are still sent.
        if (start_comment_id != null && start_comment_id != 0) {
            addParam("start_comment_id", start_comment_id)
        }
        addParam("offset", offset)
        addParam("count", count)
        addParam("extended", if (extended) 1 else 0)
        // A null or empty fields is left out entirely.
        if (fields != null && !fields.isEmpty()) {
            addParam("fields", fields)
        }
        // sort has no default and is always sent.
        addParam("sort", sort)
    }

    override fun parse(r: JSONObject): VKApiTopicCommentsResponse {
        return VKApiTopicCommentsResponse(r)
    }
}
