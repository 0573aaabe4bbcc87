/*
 * Receives the user list for a profile edit. On success it stores the list in ProfileEditFragment
 * and fills the relation list using the profile response given at construction. On failure it only
 * redraws the existing requests list.
 */
package app.settings

import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.vk.api.model.VKApiProfileInfoResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class UsersLoadCallback(private val profileEdit: ProfileEditFragment, private val response: VKApiProfileInfoResponse) : VKApiCallback<List<User>> {

    /**
     * @param users Ответ API.
     */
    override fun success(users: List<User>) {
        profileEdit.relationRequests = users
        // Reading the property back into a local lets the null check smart-cast it.
        val requests = profileEdit.relationRequests
        if (requests != null) profileEdit.fillRelationList(response, requests)
    }

    /**
     * @param error VKApiExecutionException с кодом и сообщением.
     */
    override fun fail(error: VKApiExecutionException) {
        profileEdit.requestsRecyclerView.adapter?.notifyDataSetChanged()
    }
}
