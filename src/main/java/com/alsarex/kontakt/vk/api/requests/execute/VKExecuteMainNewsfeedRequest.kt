package com.alsarex.kontakt.vk.api.requests.execute

import com.alsarex.kontakt.vk.api.model.KontactMainNewsfeedResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONException
import org.json.JSONObject

/**
 * One "execute" call returns a newsfeed page of posts and photos and, if asked, stories.
 */
class VKExecuteMainNewsfeedRequest(withStories: Boolean, startFrom: String?, count: Int) :
        VKRequest<KontactMainNewsfeedResponse>("execute") {
    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    override fun parse(r: JSONObject): KontactMainNewsfeedResponse {
        return KontactMainNewsfeedResponse(r)
    }

    init {
        // A null or empty start_from is left out, so the first page is fetched; a set value goes
        // in as a quoted string, followed by the comma before count.
        val from = if (startFrom.isNullOrEmpty()) "" else "start_from:${JSONObject.quote(startFrom)},"
        val profile = "var s = API.stories.get({extended:1,fields:\"first_name,photo_400_orig,photo_id,online,online_mobile,last_seen," +
                "photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified\"});" +
                "var w = API.newsfeed.get({filters:\"post,photo\",${from}count:$count});" +
                "return {wall:w,stories:s};"
        // Without stories the result holds only wall.
        val noStories = "var w = API.newsfeed.get({filters:\"post,photo\",${from}count:$count});" +
                "return {wall:w};"
        addParam("code", if (withStories) profile else noStories)
    }
}
