/*
 * Builds a wall.reportPost call that always sends the owner, post and reason values unchanged,
 * returning the raw response JSON.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallReportPostRequest(ownerId: Int, postId: Int, reason: Int) : VKRequest<JSONObject>("wall.reportPost") {

	init {
		addParam("owner_id", ownerId)
		addParam("post_id", postId)
		addParam("reason", reason)
	}

	override fun parse(r: JSONObject) = r

}
