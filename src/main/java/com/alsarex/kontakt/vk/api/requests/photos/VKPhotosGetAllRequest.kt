package com.alsarex.kontakt.vk.api.requests.photos

import com.alsarex.kontakt.vk.api.model.VKApiListPhotosResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

/**
 * @property ownerId User or community ID. Use a negative value to designate a community ID.
 * @property extended 1 to return extended photo information, 0 otherwise. True by default.
 * @property offset Offset needed to return a specific subset of photos.
 * @property count Number of photos to return.
 */
open class VKPhotosGetAllRequest(ownerId: Int, offset: Int, count: Int,
                            extended: Boolean = true): VKRequest<VKApiListPhotosResponse>("photos.getAll") {

    init {
        // All four values are always sent; an owner_id of 0 is not filtered out here.
        addParam("owner_id", ownerId)
        addParam("count", count)
        addParam("offset", offset)
        // The default true sends extended=1.
        addParam("extended", if (extended) 1 else 0)
    }

    override fun parse(r: JSONObject) = VKApiListPhotosResponse(r)
}
