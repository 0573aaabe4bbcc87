/*
 * Builds a photos.search call to the VK API and turns its JSON reply into a
 * VKApiListPhotosResponse. Optional filters are sent only when they are given, while sort, offset
 * and count are sent on every call.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.alsarex.kontakt.vk.api.model.VKApiListPhotosResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKPhotosSearchRequest(
    query: String? = null,
    latitude: Double? = null,
    longitude: Double? = null,
    startTime: Long? = null,
    endTime: Long? = null,
    sort: Int,
    offset: Int = 0,
    count: Int = 10,
    radius: Int? = null
) : VKRequest<VKApiListPhotosResponse>("photos.search") {
    init {
        // An empty query is left out, just like a null one, so the search is then not filtered by
        // text.
        if (query != null && query.isNotEmpty())
            addParam("q", query)
        if (latitude != null)
            // Coordinates are sent as strings, while the Long and Int values are passed to
            // addParam as they are.
            addParam("lat", latitude.toString())
        if (longitude != null)
            addParam("long", longitude.toString())
        if (startTime != null)
            addParam("start_time", startTime)
        if (endTime != null)
            addParam("end_time", endTime)
        addParam("sort", sort)
        addParam("offset", offset)
        addParam("count", count)
        if (radius != null)
            addParam("radius", radius)
    }

    override fun parse(r: JSONObject): VKApiListPhotosResponse {
        return VKApiListPhotosResponse(r)
    }
}
