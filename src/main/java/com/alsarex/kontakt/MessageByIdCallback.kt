/*
 * Handles a single-message response by passing the first returned message and the stored peer id
 * to pushEditedMessage on the app's IO scope.
 */
package com.alsarex.kontakt

import com.alsarex.kontakt.vk.api.model.VKApiMessagesResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlinx.coroutines.launch

/**
 * Обработчик для получения одного сообщения по id
 */
internal class MessageByIdCallback(
        private val app: App,
        private val peerId: Int
) : VKApiCallback<VKApiMessagesResponse> {
    override fun success(result: VKApiMessagesResponse) {
        // An empty items list ends handling here, so no coroutine is launched.
        val message = result.items.firstOrNull() ?: return
        app.ioScope.launch {
            pushEditedMessage(app, message, peerId)
        }
    }

    // Ошибка запроса игнорируется
    override fun fail(error: VKApiExecutionException) {
    }

}
