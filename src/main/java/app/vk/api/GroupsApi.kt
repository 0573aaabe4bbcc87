package app.vk.api

import android.os.Bundle
import api.APIManager
import com.alsarex.kontakt.vk.api.model.VKApiGetGroupsResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.alsarex.kontakt.vk.api.model.VKApiGroupsInvitesResponse
import com.alsarex.kontakt.vk.api.model.VKApiGroupsResponse
import com.alsarex.kontakt.vk.api.model.groups.KGroupsGetBannedResponse
import com.alsarex.kontakt.vk.api.requests.groups.VKGroupsApproveRequestRequest
import com.alsarex.kontakt.vk.api.requests.groups.VKGroupsBanRequest
import com.alsarex.kontakt.vk.api.requests.groups.VKGroupsGetBannedRequest
import com.alsarex.kontakt.vk.api.requests.groups.VKGroupsGetByIdRequest
import com.alsarex.kontakt.vk.api.requests.groups.VKGroupsGetInvitedUsersRequest
import com.alsarex.kontakt.vk.api.requests.groups.VKGroupsGetInvitesRequest
import com.alsarex.kontakt.vk.api.requests.groups.VKGroupsGetMembersRequest
import com.alsarex.kontakt.vk.api.requests.groups.VKGroupsGetRequest
import com.alsarex.kontakt.vk.api.requests.groups.VKGroupsGetRequestsRequest
import com.alsarex.kontakt.vk.api.requests.groups.VKGroupsJoinRequest
import com.alsarex.kontakt.vk.api.requests.groups.VKGroupsLeaveRequest
import com.alsarex.kontakt.vk.api.requests.groups.VKGroupsRemoveUserRequest
import com.alsarex.kontakt.vk.api.requests.groups.VKGroupsSearchRequest
import com.alsarex.kontakt.vk.api.requests.groups.VKGroupsUnbanRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import org.json.JSONObject

/**
 * Each method checks its required IDs first. A zero ID fails locally with code -3 and never
 * reaches VK.execute. A null callback means that local failure is silently dropped.
 */
object GroupsApi {

	/**
	 * Adds a user to a community blacklist.
	 *
	 * @param groupId ID of a community.
	 * @param userId ID of a user to block.
	 * @param endDate Time when the user is unblocked.
	 * @param reason  Reason for blocking.
	 * @param comment Comment accompanying the reason for blocking.
	 * @param commentVisible Whether the comment is shown to the blocked user.
	 */
	fun ban(groupId: Int, userId: Int, endDate: Long, reason: Int, comment: String?, commentVisible: Boolean,
	        callback: APIManager.ActionCallback?) {
		// Both IDs must be non-zero. Other arguments, including endDate and reason, go to the
		// request unchecked.
		if (groupId == 0 || userId == 0) {
			callback?.onError(VKApiExecutionException(-3, "groups.ban", false, "Не задан один из параметров", Bundle.EMPTY))
		} else {
			VK.execute(VKGroupsBanRequest(groupId, userId, endDate, reason, comment, commentVisible), BanCallback(callback))
		}
	}

	/**
	 * Allows to join a group.
	 *
	 * @param groupId ID of a community to join.
	 * @param notSure Whether the user is not sure about taking part.
	 */
	fun join(groupId: Int, notSure: Boolean = false, callback: APIManager.ActionCallback?) {
		// Only groupId is required; notSure defaults to false when omitted.
		if (groupId == 0) {
			callback?.onError(VKApiExecutionException(-3, "groups.join", false, "Не задан один из параметров", Bundle.EMPTY))
		} else {
			VK.execute(VKGroupsJoinRequest(groupId, notSure), JoinCallback(callback))
		}
	}

	/**
	 * Allows to leave a group, public page, or event.
	 *
	 * @param groupId ID of a community to leave.
	 */
	fun leave(groupId: Int, callback: APIManager.ActionCallback?) {
		if (groupId == 0) {
			callback?.onError(VKApiExecutionException(-3, "groups.leave", false, "Не задан один из параметров", Bundle.EMPTY))
		} else {
			VK.execute(VKGroupsLeaveRequest(groupId), LeaveCallback(callback))
		}
	}

	/**
	 * Removes a user from the community.
	 *
	 * @param groupId ID of a community to remove the user from.
	 * @param userId ID of a user to remove.
	 */
	fun removeUser(groupId: Int, userId: Int, callback: APIManager.ActionCallback?) {
		if (groupId == 0 || userId == 0) {
			callback?.onError(VKApiExecutionException(-3, "groups.removeUser", false, "Не задан один из параметров", Bundle.EMPTY))
		} else {
			VK.execute(VKGroupsRemoveUserRequest(groupId, userId), RemoveUserCallback(callback))
		}
	}

	/**
	 * Allows to approve entry request to the community by requesting user.
	 *
	 * @param groupId ID of a community to approve entry request.
	 * @param userId ID of a user whose request is approved.
	 */
	fun approveRequest(groupId: Int, userId: Int, callback: APIManager.ActionCallback?) {
		if (groupId == 0 || userId == 0) {
			callback?.onError(VKApiExecutionException(-3, "groups.approveRequest", false, "Не задан один из параметров", Bundle.EMPTY))
		} else {
			VK.execute(VKGroupsApproveRequestRequest(groupId, userId), ApproveCallback(callback))
		}
	}

	/**
	 * Returns a list of communities with their member counts.
	 *
	 * The first set flag of [isAdmin], [isEditor] and [isModerator] selects the
	 * "admin", "editor" or "moder" filter; with none set no filter is used.
	 *
	 * @param offset Offset needed to return a specific subset of communities.
	 * @param count Number of communities to return.
	 */
	fun getGroups(userId: Int? = null, offset: Int = 0, count: Int = 10, isAdmin: Boolean = false, isEditor: Boolean = false, isModerator: Boolean = false, callback: VKApiCallback<VKApiGetGroupsResponse>? = null) {
		// The order sets priority. For example, isAdmin = true and isModerator = true gives
		// "admin". With no flag set, the filter is null.
		val filter = when {
			isAdmin -> "admin"
			isEditor -> "editor"
			isModerator -> "moder"
			else -> null
		}
		// The extra fields let callers show member counts and whether the community can be
		// messaged, without another request. A null userId goes to the request as is.
		VK.execute(VKGroupsGetRequest(userId, true, filter, "members_count,can_message", offset, count), callback)
	}

	/**
	 * Returns a list of users on a community blacklist.
	 *
	 * @param groupId ID of a community.
	 * @param offset Offset needed to return a specific subset of community members.
	 * Use in pair with 'count' parametr.
	 * @param count Number of user IDs to be returned. Use in pair with 'offset' parametr.
	 * @param userId ID of a user about whom to get the detailed information.
	 */
	fun getBanned(groupId: Int, offset: Int = 0, count: Int = 10, userId: Int? = null, callback: VKApiCallback<KGroupsGetBannedResponse>? = null) {
		// Request-style methods report local failures through VKApiCallback.fail. The ID-only
		// actions above use ActionCallback.onError instead.
		if (groupId == 0) {
			callback?.fail(VKApiExecutionException(-3, "groups.getBanned", false, "Не задан один из параметров", Bundle.EMPTY))
		} else {
			// A null userId is passed through unchanged.
			VK.execute(VKGroupsGetBannedRequest(groupId, offset, count, "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified", userId), callback)
		}
	}

	/**
	 * The group is given as a String identifier, not an Int. Passing null for fields sends the
	 * request with no fields.
	 */
	fun getById(groupId: String, fields: String? = "city,country,place,description,wiki_page,members_count,counters,start_date,finish_date,can_post,can_see_all_posts,activity,status,contacts,links,fixed_post,verified,site,ban_info,cover,can_message,can_suggest,member_status,is_favorite,is_hidden_from_feed,is_admin,admin_level,is_member,is_advertiser,crop_photo,is_messages_blocked", callback: VKApiCallback<VKApiGroupsResponse>?) {
		VK.execute(VKGroupsGetByIdRequest(null, groupId, fields), callback)
	}

	fun getByIds(ids: List<String>, callback: VKApiCallback<VKApiGroupsResponse>?) {
		// An empty list fails locally instead of sending a request with no IDs. Entries in a
		// non-empty list are not checked.
		if (ids.isEmpty()) {
			callback?.fail(VKApiExecutionException(-3, "groups.getById", false, "Не задан один из параметров: ids", Bundle.EMPTY))
		} else {
			// The field list matches the getById default, so single and batch lookups return the
			// same shape of data.
			VK.execute(VKGroupsGetByIdRequest(ids, null, "city,country,place,description,wiki_page,members_count,counters,start_date,finish_date,can_post,can_see_all_posts,activity,status,contacts,links,fixed_post,verified,site,ban_info,cover,can_message,can_suggest,member_status,is_favorite,is_hidden_from_feed,is_admin,admin_level,is_member,is_advertiser,crop_photo,is_messages_blocked"), callback)
		}
	}

	/**
	 * groupId goes to the request without a zero check, unlike getMembers and getRequests.
	 */
	fun getInvitedUsers(groupId: Int, offset: Int, count: Int, callback: VKApiCallback<VKApiGetListUsersResponse>?) {
		VK.execute(VKGroupsGetInvitedUsersRequest(groupId, offset, count, "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"), callback)
	}

	/**
	 * offset and count page through the invitations and are sent unchecked.
	 */
	fun getInvites(offset: Int, count: Int, callback: VKApiCallback<VKApiGroupsInvitesResponse>?) {
		VK.execute(VKGroupsGetInvitesRequest(offset, count, true, "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"), callback)
	}

	/**
	 * sort and filter may be null and are passed through as given.
	 */
	fun getMembers(groupId: Int, sort: String?, offset: Int = 0, count: Int = 40, filter: String? = null, callback: VKApiCallback<VKApiGetListUsersResponse>? = null) {
		if (groupId == 0) {
			callback?.fail(VKApiExecutionException(-3, "groups.getMembers", false, "Не задан один из параметров", Bundle.EMPTY))
		} else {
			VK.execute(VKGroupsGetMembersRequest(groupId, sort, filter, "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified", offset, count), callback)
		}
	}

	fun getRequests(groupId: Int, offset: Int, count: Int, callback: VKApiCallback<VKApiGetListUsersResponse>?) {
		if (groupId == 0) {
			callback?.fail(VKApiExecutionException(-3, "groups.getRequests", false, "Не задан один из параметров", Bundle.EMPTY))
		} else {
			VK.execute(VKGroupsGetRequestsRequest(groupId, offset, count, "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"), callback)
		}
	}

	/**
	 * Allows to search among communities by name.
	 *
	 * @param query Searching query.
	 * @param type Community type.
	 * @param countryId ID of a country where communities can be found.
	 * @param cityId ID of a city where communities can be found.
	 * @param future Whether to return only upcoming events.
	 * @param market Whether to return only communities with markets.
	 * @param sort Sorting order.
	 * @param offset Offset needed to return a specific subset of results.
	 * @param count Number of communities to return.
	 */
	fun search(query: String?, type: String? = null, countryId: Int? = null, cityId: Int? = null, future: Boolean? = null, market: Boolean? = null, sort: Int = 0, offset: Int, count: Int, callback: VKApiCallback<VKApiGetGroupsResponse>?) {
		// Both null and "" fail locally, so the request always gets a non-empty query. The other
		// filters are optional and not checked.
		if (query.isNullOrEmpty()) {
			callback?.fail(VKApiExecutionException(-3, "wall.search", false, "Не задан один из параметров", Bundle.EMPTY))
		} else {
			VK.execute(VKGroupsSearchRequest(query, type, countryId, cityId, future, market, sort, offset, count), callback)
		}
	}

	/**
	 * Allows to remove user from the community blacklist.
	 *
	 * @param groupId ID of a community to remove users from.
	 * @param userId ID of a user to unblock.
	 */
	fun unban(groupId: Int, userId: Int, callback: APIManager.ActionCallback?) {
		if (groupId == 0 || userId == 0) {
			callback?.onError(VKApiExecutionException(-3, "groups.unban", false, "Не задан один из параметров", Bundle.EMPTY))
		} else {
			VK.execute(VKGroupsUnbanRequest(groupId, userId), UnbanCallback(callback))
		}
	}

	/**
	 * All six callback classes behave the same. The raw JSON result and the caller's callback both
	 * go to APIManager.handleSuccessOrError. Transport or API errors go straight to onError. With
	 * a null callback, success is still handed over, but failures are dropped.
	 */
	class ApproveCallback(private val callback: APIManager.ActionCallback?) : VKApiCallback<JSONObject> {
		override fun success(result: JSONObject) {
			APIManager.handleSuccessOrError(result, callback)
		}

		override fun fail(error: VKApiExecutionException) {
			callback?.onError(error)
		}
	}

	class BanCallback(private val callback: APIManager.ActionCallback?) : VKApiCallback<JSONObject> {
		override fun success(result: JSONObject) {
			APIManager.handleSuccessOrError(result, callback)
		}

		override fun fail(error: VKApiExecutionException) {
			callback?.onError(error)
		}
	}

	class JoinCallback(val callback: APIManager.ActionCallback?) : VKApiCallback<JSONObject> {
		override fun success(result: JSONObject) {
			APIManager.handleSuccessOrError(result, callback)
		}

		override fun fail(error: VKApiExecutionException) {
			callback?.onError(error)
		}
	}

	class LeaveCallback(val callback: APIManager.ActionCallback?) : VKApiCallback<JSONObject> {
		override fun success(result: JSONObject) {
			APIManager.handleSuccessOrError(result, callback)
		}

		override fun fail(error: VKApiExecutionException) {
			callback?.onError(error)
		}
	}

	class RemoveUserCallback(private val callback: APIManager.ActionCallback?) : VKApiCallback<JSONObject> {
		override fun success(result: JSONObject) {
			APIManager.handleSuccessOrError(result, callback)
		}

		override fun fail(error: VKApiExecutionException) {
			callback?.onError(error)
		}
	}

	class UnbanCallback(private val callback: APIManager.ActionCallback?) : VKApiCallback<JSONObject> {
		override fun success(result: JSONObject) {
			APIManager.handleSuccessOrError(result, callback)
		}

		override fun fail(error: VKApiExecutionException) {
			callback?.onError(error)
		}
	}

}
