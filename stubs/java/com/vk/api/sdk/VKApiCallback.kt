// Stand-in for the SDK's VKApiCallback as the SDK release that the app was written for declares
// it: fail receives a VKApiExecutionException. The release served here (2.2.3) calls
// fail(Exception); that call is handed on, other exceptions wrapped as the SDK's own.
package com.vk.api.sdk

import com.vk.api.sdk.exceptions.VKApiExecutionException

interface VKApiCallback<in T> {
    fun success(result: T)

    fun fail(error: VKApiExecutionException)

    fun fail(error: Exception) {
        fail(error as? VKApiExecutionException
            ?: VKApiExecutionException(-1, "", false, error.message ?: error.toString()))
    }
}
