/*
 * When invoked, hands its callback to UserFragment.notifyLoadErrorOf; UserProfileCallback passes
 * one to fetchUserInfo.
 */
package com.alsarex.kontakt.fragment

import com.vk.api.sdk.VKApiCallback

class InvokeCallbackLambda(private val callback: VKApiCallback<String>) : () -> Unit {
    override fun invoke() {
        UserFragment.notifyLoadErrorOf(callback)
    }
}
