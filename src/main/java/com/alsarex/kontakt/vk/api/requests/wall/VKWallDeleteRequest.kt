/*
 * Builds a wall.delete call for a post, leaving owner_id out when it is 0, and reports success
 * only when response equals 1.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallDeleteRequest(ownerId: Int = 0, postId: Int) : VKRequest<Boolean>("wall.delete") {

	init {
		if (ownerId != 0)
			addParam("owner_id", ownerId)
		addParam("post_id", postId)
	}

	override fun parse(r: JSONObject): Boolean {
		return r.getInt("response") == 1
	}

}
