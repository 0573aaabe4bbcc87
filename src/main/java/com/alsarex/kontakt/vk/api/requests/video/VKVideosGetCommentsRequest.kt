/*
 * Builds a video.getComments request. The constructor adds its arguments as request parameters and
 * leaves out the optional ones when they are null or empty. parse wraps the response JSON in
 * VKApiGetCommentsResponse.
 */
package com.alsarex.kontakt.vk.api.requests.video

import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKVideosGetCommentsRequest(
	ownerId: Int,
	videoId: Int,
	needLikes: Boolean,
	startCommentId: Int?  = null,
	offset: Int,
	count: Int,
	sort: String?,
	extended: Boolean,
	fields: String? = null)
	: VKRequest<VKApiGetCommentsResponse>(
		"video.getComments"
) {
	init {
		// owner_id is skipped when ownerId is 0. The semicolon ends the if, so video_id is always
		// added.
		if (ownerId != 0) addParam("owner_id", ownerId); addParam("video_id", videoId)
		// Booleans are sent as 1 or 0.
		addParam("need_likes", if (needLikes) 1 else 0)
		if (startCommentId != null) addParam("start_comment_id", startCommentId)
		addParam("offset", offset); addParam("count", count)
		if (!sort.isNullOrEmpty()) addParam("sort", sort)
		addParam("extended", if (extended) 1 else 0)
		if (!fields.isNullOrEmpty()) addParam("fields", fields)
	}
	override fun parse(r: JSONObject) = VKApiGetCommentsResponse(r)
}
