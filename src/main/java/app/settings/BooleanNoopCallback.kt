/*
 * Ignores both the result and the error of a Boolean VK API call, for requests whose outcome
 * nobody reads.
 */
package app.settings

import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class BooleanNoopCallback : VKApiCallback<Boolean> {
    override fun success(result: Boolean) {
        // noop
    }
    override fun fail(error: VKApiExecutionException) {
        // noop
    }
}
