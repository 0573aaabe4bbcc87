/*
 * Recovers when applying a message flag change fails. It reads the conversation's stored last
 * message from Realm. If one exists, a coroutine updates from it. Otherwise the latest history
 * message is requested, and MessageHistoryCallback saves it or deletes the conversation.
 */
package com.alsarex.kontakt

import android.util.Log
import api.APIManager
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Message
import app.kontakt.extensions.findConversationWithLastMessage
import app.kontakt.extensions.openDefaultRealm
import io.realm.Realm
import kotlinx.coroutines.launch
import app.vk.api.MessagesApi

/**
 * Вызывается если произошла ошибка с флагами сообщения
 * Удаляет диалог или изменяет last_message
 */
internal class ReplacementFlagErrorHandler(private val conversationId: Long, private val app: App) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        val realm: Realm = openDefaultRealm()
        val conversationWithLastMessage: ConversationWithLastMessage? = realm.findConversationWithLastMessage(conversationId, APIManager.userId)
        val message: Message? = conversationWithLastMessage?.last_message
        // The Realm is closed once the last message has been read, before either branch starts.
        if (!realm.isClosed)
            realm.close()
        if (message != null) {
            app.ioScope.launch {
                deleteMessageCoroutine(app, conversationId, message)
            }
        } else {
            // count = 1 limits the request to the single latest message of the conversation.
            MessagesApi.getHistory(app.applicationContext, APIManager.userId, conversationId, count = 1, callback = MessageHistoryCallback(app, conversationId))
        }
        Log.e("Application", "Error onMessageReplacementFlagEvent")
    }
}
