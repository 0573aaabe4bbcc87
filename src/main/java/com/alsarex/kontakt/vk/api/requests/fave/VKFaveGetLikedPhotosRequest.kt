/*
 * Pages through favourited photos with fave.getPhotos. offset and count are sent unchecked, and
 * the whole reply is handed to VKApiListPhotosResponse.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.alsarex.kontakt.vk.api.model.VKApiListPhotosResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKFaveGetLikedPhotosRequest(offset: Int, count: Int) : VKRequest<VKApiListPhotosResponse>("fave.getPhotos") {

    init {
        addParam("count", count)
        addParam("offset", offset)
    }

    override fun parse(r: JSONObject) = VKApiListPhotosResponse(r)

}
