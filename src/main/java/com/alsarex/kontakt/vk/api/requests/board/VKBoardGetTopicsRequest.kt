package com.alsarex.kontakt.vk.api.requests.board

import com.alsarex.kontakt.vk.api.model.VKApiTopicsResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKBoardGetTopicsRequest
// topic_ids ignores offset, count and order if not empty
/**
 * Constructor
 *
 * @param group_id      Group ID
 * @param topic_ids     IDs of topics to return
 * @param offset        Offset needed to return a specific subset of topics
 * @param count         Count
 * @param order         Order
 * @param extended      '1' to return additional 'profiles' and 'groups' fields
 * @param preview       Preview type
 * @param preview_length Preview length
 * @param fields        Fields of profiles to return
 */
(group_id: Int = 0, topic_ids: List<Int>? = null, offset: Int = 0, count: Int = 10, order: Int? = null,
 extended: Boolean = true, preview: Int, preview_length: Int,
 fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified") : VKRequest<VKApiTopicsResponse>("board.getTopics") {
    init {
        addParam("group_id", group_id)
        // A non-empty topic_ids list replaces paging, so offset, count and order are not sent. For
        // example [3, 7] is sent as "3,7".
        if (topic_ids != null && topic_ids.isNotEmpty()) {
            addParam("topic_ids", topic_ids.joinToString(","))
        } else {
            addParam("offset", offset)
            addParam("count", count)
            // A null order is left out.
            order?.let { addParam("order", it) }
        }
        addParam("extended", if (extended) 1 else 0)
        if (fields != null && !fields.isEmpty()) {
            addParam("fields", fields)
        }
        addParam("preview", preview)
        // preview_length is sent only when preview is non-zero.
        if (preview != 0) {
            addParam("preview_length", preview_length)
        }
    }

    override fun parse(r: JSONObject): VKApiTopicsResponse {
        return VKApiTopicsResponse(r)
    }

}
