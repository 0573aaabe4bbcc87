/*
 * Pages through favourited videos through fave.get, with item_type fixed to video. extended is
 * sent as 1 or 0, and fields is omitted when it is null or empty.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.alsarex.kontakt.vk.api.model.VKApiExtendedGetFaveVideosResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKFaveGetVideosRequest(offset: Int, count: Int, extended: Boolean, fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified") : VKRequest<VKApiExtendedGetFaveVideosResponse>("fave.get") {

    init {
        addParam("count", count)
        addParam("offset", offset)
        addParam("item_type", "video")
        addParam("extended", if (extended) 1 else 0)
        if (fields != null && fields.isNotEmpty())
            addParam("fields", fields)
        // Writes the version entry into params directly rather than through addParam, pinning this
        // one request to 5.154.
        params["version"] = "5.154"
    }

    override fun parse(r: JSONObject) = VKApiExtendedGetFaveVideosResponse(r)

}
