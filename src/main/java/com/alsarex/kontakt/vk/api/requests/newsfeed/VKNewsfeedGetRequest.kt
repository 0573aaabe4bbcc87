package com.alsarex.kontakt.vk.api.requests.newsfeed

import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKNewsfeedGetRequest : VKRequest<VKApiGetNewsfeedResponse> {
    /**
     * Returns data required to show newsfeed for the current user.
     *
     * @param filters filters to apply: post — new post by friends, photo — new photo, photo_tag — photo tag, friend — new friend, note — note by friend, and wall_photo.
     * @param returnBanned include banned sources in response
     * @param start_time earliest timestamp (in Unix time) of a news item to return
     * @param end_time latest timestamp (in Unix time) of a news item to return
     * @param max_photos maximum number of photos to return
     * @param source_ids IDs of news sources to return news from; true — all sources
     * @param start_from source ID returned if additional result is available
     * @param count number of news items to return (maximum 100)
     * @param fields Names of the fields to be returned
     */
    constructor(
        filters: String? = null, returnBanned: Boolean = false, start_time: Long? = null, end_time: Long? = null, max_photos: Int? = null,
        source_ids: String? = null, start_from: String? = null, count: Int = 10, fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
    , section: String? = null
    ) : super("newsfeed.get") {
        if (!filters.isNullOrEmpty()) addParam("filters", filters)
        // return_banned is always sent, as 0 when false.
        addParam("return_banned", if (returnBanned) 1 else 0)
        if(start_time != null)
            addParam("start_time", start_time)
        if(end_time != null)
            addParam("end_time", end_time)
        if(max_photos != null)
            addParam("max_photos", max_photos)
        // source_ids is passed through as given. Null or empty leaves the parameter out.
        if (!source_ids.isNullOrEmpty()) addParam("source_ids", source_ids)
        if (!start_from.isNullOrEmpty()) addParam("start_from", start_from)
        addParam("count", count)
        // The default field list is replaced, not extended, by any non-empty fields argument. Null
        // or empty sends no fields at all.
        if (!fields.isNullOrEmpty()) addParam("fields", fields)

        // section has no doc entry above. It is sent only when non-empty.
        if(!section.isNullOrEmpty())
            addParam("section", section)
    }

    override fun parse(r: JSONObject): VKApiGetNewsfeedResponse {
        return VKApiGetNewsfeedResponse(r)
    }
}
