/*
 * Adapts a VKApiCallback into a no-argument function that passes it to
 * UserFragment.notifyLoadErrorOf.
 */
package com.alsarex.kontakt.fragment

import com.vk.api.sdk.VKApiCallback

class CallbackLambda(private val callback: VKApiCallback<String>) : () -> Unit {
    override fun invoke() {
        UserFragment.notifyLoadErrorOf(callback)
    }
}
