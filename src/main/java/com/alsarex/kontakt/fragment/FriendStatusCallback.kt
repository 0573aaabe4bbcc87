/*
 * Handles the friend-status reply: a readState of 0 flags the loaded user with an unread friend
 * request, and both outcomes then refresh the profile UI.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.vk.api.model.VKApiFriendStatusResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

internal class FriendStatusCallback(private val userFragment: UserFragment) : VKApiCallback<VKApiFriendStatusResponse> {

    override fun success(friendStatus: VKApiFriendStatusResponse) {
        // Other values, -1 included, leave the flag unchanged, and a null from e() skips the
        // write.
        if (friendStatus.readState != -1) {
            if (friendStatus.readState == 0) {
                userFragment.getProfileViewModelOf().getUser().e()?.unreadFriendRequest = true
            }
        }

        userFragment.refreshProfileUiOf()
    }

    override fun fail(error: VKApiExecutionException) {
        userFragment.refreshProfileUiOf()
    }
}
