/*
 * Handles the profile request: success hands the response to onProfileResponse, while failure sets
 * the isPrivate and storiesDenied holders from the execute errors, sets the all-loaded footer from
 * isPrivate, then refetches the cached user's info or reports a load error.
 */
package com.alsarex.kontakt.fragment

import app.adapter.ProfileFeedAdapter
import com.alsarex.kontakt.vk.api.model.KontactUserProfileResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlin.jvm.internal.a0_2
import yg.g_2

class UserProfileCallback(private val userFragment: UserFragment, private val userId: Int, private val callback: VKApiCallback<String>, private val isPrivate: a0_2, private val storiesDenied: a0_2) :
        VKApiCallback<KontactUserProfileResponse> {

    override fun success(value: KontactUserProfileResponse) {
        userFragment.onProfileResponse(value, userId, callback)

        return
    }

    override fun fail(error: VKApiExecutionException) {
        val user = userFragment.getProfileViewModelOf().getUser().e()
        val userId: Int?

        if (user != null) {
            userId = user.id
        } else {
            userId = null
        }
        // isPrivate is reset on every failure, but storiesDenied is only ever set to true here, so
        // an earlier true value survives.
        isPrivate.b = false
        val executeErrors = error.executeErrors
        if (executeErrors != null) {
            var i = 0
            val size = executeErrors.size
            while (i < size) {
                // For codes 30 and 15, where g_2.K accepts the second error's apiMethod against
                // "stories.get", both flags become true; a code 15 from another method changes
                // neither flag.
                if (executeErrors[i].code == 30) {
                    isPrivate.b = true
                } else if (executeErrors[i].code == 15 && g_2.K(executeErrors[i].apiMethod, "stories.get", false, 2, null)) {
                    storiesDenied.b = true
                }
                i++
            }
        }

        val feedAdapter2 = userFragment.getAdapter2()
        (feedAdapter2 as? ProfileFeedAdapter)?.setShowAllLoadedFooter(isPrivate.b)

        // Without a cached user there is no id to refetch, so the error goes straight to
        // notifyLoadErrorOf.
        if (userId != null) {
            userFragment.fetchUserInfo(userId, callback, InvokeCallbackLambda(callback))
        } else {
            UserFragment.notifyLoadErrorOf(callback)
        }
        return
    }
}
