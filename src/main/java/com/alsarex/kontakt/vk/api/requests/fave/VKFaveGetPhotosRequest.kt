/*
 * Builds a paged fave.getPhotos call from offset and count alone. The whole reply object is handed
 * to VKApiListPhotosResponse for parsing.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.alsarex.kontakt.vk.api.model.VKApiListPhotosResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKFaveGetPhotosRequest(offset: Int,
                             count: Int)
    : VKRequest<VKApiListPhotosResponse>("fave.getPhotos") {

    init {
        addParam("count",count)
        addParam("offset", offset)
    }

    /**
     * The reply is not unwrapped here, so VKApiListPhotosResponse receives the top-level object.
     */
    override fun parse(r: JSONObject): VKApiListPhotosResponse =
            VKApiListPhotosResponse(r)


}
