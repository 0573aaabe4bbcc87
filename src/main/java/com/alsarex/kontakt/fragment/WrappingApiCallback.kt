/*
 * Adapts a callback so failures pass through unchanged, while every success reports the fragment's
 * current offset as a string and ignores the value received.
 */
package com.alsarex.kontakt.fragment

import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class WrappingApiCallback(private val callback: VKApiCallback<in String>?, private val fragment: SelectConversationFragment) : VKApiCallback<String?> {

    override fun fail(error: VKApiExecutionException) {
        callback?.fail(error)
    }

    override fun success(s: String?) {
        callback?.success(fragment.offset.toString())
    }
}
