/*
 * Builds a newsfeed.getComments call from optional filters and paging values, and wraps the JSON
 * result in VKApiAnswerCommentsResponse.
 */
package com.alsarex.kontakt.vk.api.requests.newsfeed

import com.alsarex.kontakt.vk.api.model.VKApiAnswerCommentsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKNewsfeedGetCommentsRequest : VKRequest<VKApiAnswerCommentsResponse> {

    constructor(
        count: Int = 30,
        filters: String? = null,
        reposts: Int? = null,
        start_time: Long? = null,
        end_time: Long? = null,
        last_comments_count: Int? = null,
        start_from: String? = null,
        fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
    ) : super("newsfeed.getComments") {
        // count is always sent, 30 by default. Each nullable argument is added only when non-null,
        // and each string only when non-empty.
        addParam("count", count)
        if (!filters.isNullOrEmpty()) addParam("filters", filters)
        if (reposts != null) addParam("reposts", reposts)
        if (start_time != null) addParam("start_time", start_time)
        if (end_time != null) addParam("end_time", end_time)
        if (last_comments_count != null) addParam("last_comments_count", last_comments_count)
        if (!start_from.isNullOrEmpty()) addParam("start_from", start_from)
        // The default fields list is sent unless the caller passes null or an empty string.
        if (!fields.isNullOrEmpty()) addParam("fields", fields)

        // photo_size is fixed at 1, and the caller cannot change it.
        addParam("photo_size", 1)
    }

    override fun parse(r: JSONObject): VKApiAnswerCommentsResponse {
        return VKApiAnswerCommentsResponse(r)
    }
}
