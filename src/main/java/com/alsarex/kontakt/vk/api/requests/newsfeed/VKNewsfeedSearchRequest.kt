package com.alsarex.kontakt.vk.api.requests.newsfeed

import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKNewsfeedSearchRequest : VKRequest<VKApiGetNewsfeedResponse> {
    /**
     * Returns search results by statuses.
     *
     * @param q search query string.
     * @param extended 1 — to return additional fields for users and communities. Default 0.
     * @param count number of news items to return (maximum 100)
     * @param latitude geographical latitude point (in degrees, -90 to 90) within which to search
     * @param longitude geographical longitude point (in degrees, -180 to 180) within which to search
     * @param start_time earliest timestamp (in Unix time) of news item to return
     * @param end_time latest timestamp(in Unix time) of news item to return
     * @param start_from offset required to get the next part of the results
     * @param fields Names of the fields to be returned
     */
    constructor(q: String, extended: Boolean = false, count: Int = 30,
                latitude: Double? = null, longitude: Double? = null, start_time: Long? = null, end_time: Long? = null, start_from: String? = null, fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
    ) : super("newsfeed.search") {
        // q is always sent, even when it is an empty string.
        addParam("q", q)
        addParam("extended", if (extended) 1 else 0)
        addParam("count", count)
        // latitude and longitude are checked separately, so one can be sent without the other.
        if(latitude != null)
            // The value is sent as Double.toString text, so 55.75 becomes "55.75". Very small
            // magnitudes use exponent form, such as "1.0E-5".
            addParam("latitude", latitude.toString())
        if(longitude != null)
            addParam("longitude", longitude.toString())
        if(start_time != null)
            addParam("start_time", start_time)
        if(end_time != null)
            addParam("end_time", end_time)
        if(!start_from.isNullOrEmpty())
            addParam("start_from", start_from)
        if(!fields.isNullOrEmpty())
            addParam("fields", fields)
    }

    override fun parse(r: JSONObject): VKApiGetNewsfeedResponse {
        return VKApiGetNewsfeedResponse(r)
    }
}
