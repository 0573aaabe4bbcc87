/*
 * Builds a wall.reportComment call that always sends the owner, comment and reason values
 * unchanged, returning the raw response JSON.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallReportCommentRequest(ownerId: Int, commentId: Int, reason: Int) : VKRequest<JSONObject>("wall.reportComment") {

	init {
		addParam("owner_id", ownerId)
		addParam("comment_id", commentId)
		addParam("reason", reason)
	}

	override fun parse(r: JSONObject) = r

}
