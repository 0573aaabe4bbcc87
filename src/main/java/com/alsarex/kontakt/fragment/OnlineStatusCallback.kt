/*
 * Receives the Boolean result of an online-status API request; a successful result is handed on to
 * setResult.
 */
package com.alsarex.kontakt.fragment

import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

internal class OnlineStatusCallback : VKApiCallback<Boolean> {
    override fun success(result: Boolean) {
        setResult(result)
    }

    fun setResult(boolean: Boolean) {}

    override fun fail(error: VKApiExecutionException) {

    }
}
