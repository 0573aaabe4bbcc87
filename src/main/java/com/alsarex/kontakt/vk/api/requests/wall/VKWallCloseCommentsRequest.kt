/*
 * Builds a wall.closeComments call for one post and reports success as a Boolean.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallCloseCommentsRequest(ownerId: Int, postId: Int) : VKRequest<Boolean>("wall.closeComments") {

	init {
		addParam("owner_id", ownerId)
		addParam("post_id", postId)
	}

	override fun parse(r: JSONObject): Boolean {
		// Only a response value of exactly 1 yields true; a missing or non-numeric response makes
		// getInt throw.
		return r.getInt("response") == 1
	}

}
