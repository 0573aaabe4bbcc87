/*
 * Handles a history response for one conversation. If a message came back, a coroutine saves it
 * with the first returned conversation, if there is one. With no message, a coroutine deletes the
 * conversation locally. Both paths, and a failed request, end by refreshing the conversation's
 * notification.
 */
package com.alsarex.kontakt

import android.util.Log
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.showMessagesNotification
import io.realm.Realm
import kotlinx.coroutines.launch

/**
 * Получает последнее сообщение диалога: сохраняет его или удаляет диалог, если сообщений нет
 */
internal class MessageHistoryCallback internal constructor(
        private val app: App,
        private val conversationId: Long
) : VKApiCallback<VKApiMessagesHistoryResponse> {

    override fun success(result: VKApiMessagesHistoryResponse) {
        val message = result.items.firstOrNull()
        if (message != null) {
            // This may be null, and saveToRealm then only updates the existing dialog's last
            // message.
            val conversation = result.conversations.firstOrNull()
            app.ioScope.launch {
                saveHistoryCoroutine(app, conversationId, conversation, message, result)
            }
        } else { // удаление диалога
            app.ioScope.launch {
                deleteDialogCoroutine(app, conversationId)
            }
        }
    }

    override fun fail(error: VKApiExecutionException) {
        // Falls back to toString when the error has no message.
        Log.e("Application", error.message ?: error.toString())
        val realm: Realm = openDefaultRealm()
        realm.showMessagesNotification(app.applicationContext, conversationId, true)
    }

}
