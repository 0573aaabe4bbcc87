/*
 * Fetches all favourites tags and returns them in the order of the items array. If the reply has
 * no response object, it returns an empty list.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.alsarex.kontakt.model.FavouriteTag
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveGetTagsRequest : VKRequest<ArrayList<FavouriteTag>>("fave.getTags") {

    override fun parse(r: JSONObject): ArrayList<FavouriteTag> {
        val list = ArrayList<FavouriteTag>()
        val jo = r.optJSONObject("response")
        jo?.let {
            // If response is present but has no items array, getJSONArray throws a JSONException.
            val ja = it.getJSONArray("items")
            for (i in 0 until ja.length()) {
                val tagJson = ja.getJSONObject(i)
                list.add(FavouriteTag.parse(tagJson))
            }
        }
        return list
    }

}
