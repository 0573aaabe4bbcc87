package com.alsarex.kontakt.vk.api.requests.newsfeed

import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKNewsfeedGetRecommendedRequest : VKRequest<VKApiGetNewsfeedResponse> {
    /**
     * Returns a list of news items recommended to the current user.
     *
     * @param start_time earliest timestamp (in Unix time) of a news item to return
     * @param end_time latest timestamp (in Unix time) of a news item to return
     * @param max_photos maximum number of photos to return
     * @param start_from source ID returned if additional result is available
     * @param count number of news items to return (maximum 100)
     * @param fields Names of the fields to be returned
     */
    constructor(start_time: Long? = null, end_time: Long? = null, max_photos: Int? = null, start_from: String? = null, count: Int = 10,
                fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
    ) : super("newsfeed.getRecommended") {
        // Time bounds and max_photos are sent only when non-null. The bounds are Unix timestamps,
        // as the doc above says.
        if(start_time != null)
            addParam("start_time", start_time)
        if(end_time != null)
            addParam("end_time", end_time)
        if(max_photos != null)
            addParam("max_photos", max_photos)
        // Pass the start_from returned by an earlier response to continue from there. Null or
        // empty leaves it out.
        if (!start_from.isNullOrEmpty()) addParam("start_from", start_from)
        // count defaults to 10 and is always sent. Values above the documented 100 are passed on
        // unchecked.
        addParam("count", count)
        if (!fields.isNullOrEmpty()) addParam("fields", fields)
    }

    override fun parse(r: JSONObject): VKApiGetNewsfeedResponse {
        return VKApiGetNewsfeedResponse(r)
    }
}
