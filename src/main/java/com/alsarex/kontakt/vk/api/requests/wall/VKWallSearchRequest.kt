/*
 * Builds a wall.search request from optional filters and paging values, and maps the JSON response
 * into a VKApiGetNewsfeedResponse. All parameters are set once in init, and the default fields
 * list asks for profile details used alongside the posts.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallSearchRequest(
		ownerId: Int = 0,
		domain: String? = null,
		query: String? = null,
		ownersOnly: Boolean = false,
		offset: Int = 0,
		count: Int = 10,
		extended: Boolean = true,
		fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile," +
				"last_seen,photo_200,photo_100,photo_max,photo_max_orig," +
				"sex,city,can_write_private_message,bdate,is_hidden_from_feed," +
				"verified")
	: VKRequest<VKApiGetNewsfeedResponse>("wall.search") {

	init {
		if (ownerId != 0) addParam("owner_id", ownerId)
		// A null or empty domain or query is skipped rather than sent blank.
		if (!domain.isNullOrEmpty()) addParam("domain", domain)
		if (!query.isNullOrEmpty()) addParam("query", query)
		// Booleans go out as 1 or 0, so owners_only and extended are always sent, even when false.
		addParam("owners_only", if (ownersOnly) 1 else 0)
		addParam("count", count)
		addParam("offset", offset)
		addParam("extended", if (extended) 1 else 0)
		if (!fields.isNullOrEmpty()) addParam("fields", fields)
	}

	override fun parse(r: JSONObject): VKApiGetNewsfeedResponse {
		return VKApiGetNewsfeedResponse(r)
	}
}
