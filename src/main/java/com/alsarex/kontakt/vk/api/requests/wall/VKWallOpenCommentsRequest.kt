/*
 * Builds a wall.openComments call for one post, always sending both ids, and returns the raw
 * response JSON.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallOpenCommentsRequest(ownerId: Int, postId: Int) : VKRequest<JSONObject>("wall.openComments") {

	init {
		addParam("owner_id", ownerId)
		addParam("post_id", postId)
	}

	override fun parse(r: JSONObject) = r

}
