package com.alsarex.kontakt.vk.api.requests.photos

import com.alsarex.kontakt.vk.api.model.VKApiListPhotosResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

/**
 * @property ownerId ID of the user or community that owns the photos. Use a negative value to designate a community ID.
 * @property albumId ID of the album that contains the photos.
 * @property photoIds IDs of the photos to return.
 * @property rev Reverse photos order.
 * @property extended 1  to return additional fields for the photos.
 * @property feedType Feed type.
 * @property feed Feed date.
 * @property photoSizes 1  to return photo sizes.
 */
open class VKPhotosGetRequest(ownerId: Int = 0, albumId: String? = null,
                         photoIds: List<String> = listOf(), rev: Boolean,
                         extended: Boolean = true, feedType: String? = null,
                         feed: Long? = null, photoSizes: Boolean = true,
                         offset: Int = 0, count: Int = 10): VKRequest<VKApiListPhotosResponse>("photos.get") {

    init {
        // An owner_id of 0, the default, is omitted.
        if (ownerId != 0) addParam("owner_id", ownerId)
        // album_id is a string and is omitted when null or empty.
        if (albumId != null && albumId.isNotEmpty()) addParam("album_id", albumId)
        // Ids are joined with commas, so ["1","2"] becomes "1,2"; an empty list omits the field.
        if (photoIds.isNotEmpty()) addParam("photo_ids", photoIds.joinToString(","))
        addParam("rev", if (rev) 1 else 0)
        addParam("extended", if (extended) 1 else 0)
        if (feedType != null && feedType.isNotEmpty()) addParam("feed_type", feedType)
        // A null feed is omitted.
        feed?.let { addParam("feed", it) }
        addParam("photo_sizes", if (photoSizes) 1 else 0)
        // Both are always sent, with offset 0 and count 10 by default.
        addParam("offset", offset)
        addParam("count", count)
    }

    override fun parse(r: JSONObject) = VKApiListPhotosResponse(r)
}
