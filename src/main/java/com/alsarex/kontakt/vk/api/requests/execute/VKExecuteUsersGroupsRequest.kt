/*
 * Builds an execute call that fetches users by id and groups by id together. Each call is emitted
 * only when its id list is non-empty. Whichever results exist are returned under the users and
 * groups keys, and parse wraps them in KontactUsersGroupsResponse.
 */
package com.alsarex.kontakt.vk.api.requests.execute

import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKExecuteUsersGroupsRequest(userIds: List<String>, groupIds: List<String>, userFields: String = "",
                                  groupFields: String = "", nameCase: String = "") :
        VKRequest<KontactUsersGroupsResponse>("execute") {
    override fun parse(r: JSONObject): KontactUsersGroupsResponse {
        return KontactUsersGroupsResponse(r)
    }

    init {
        val userFieldsArg = if (userFields.isEmpty()) "" else ",fields:\"$userFields\""
        val groupFieldsArg = if (groupFields.isEmpty()) "" else ",fields:\"$groupFields\""
        val nameCaseArg = if (nameCase.isEmpty()) "" else ",name_case:\"$nameCase\""
        val idsStr = userIds.joinToString(",")
        val grpStr = groupIds.joinToString(",")
        // The keys match the emitted calls. For example, user ids ["1","2"] with no group ids give
        // users:u, and with both lists empty the whole script is just return {};.
        val returnedKeys = if (idsStr.isNotEmpty() && grpStr.isNotEmpty()) "users:u,groups:g" else if (idsStr.isNotEmpty()) "users:u" else if (grpStr.isNotEmpty()) "groups:g" else ""
        val usrResp = if (userIds.isEmpty()) "" else "var u = API.users.get({user_ids:\"$idsStr\"$userFieldsArg$nameCaseArg});"
        val groupResp = if (grpStr.isEmpty()) "" else "var g = API.groups.getById({group_ids:\"$grpStr\"$groupFieldsArg});"
        addParam("code", "$usrResp${groupResp}return {$returnedKeys};")
    }
}
