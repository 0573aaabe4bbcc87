package com.alsarex.kontakt

import app.vk.api.MessagesApi

/**
 * Получает сообщение по id и передает его обработчику
 */
fun getMessageById(app: App, messageId: Int, peerId: Int) {
    // This returns at once; the result arrives later in MessageByIdCallback.
    MessagesApi.getById(app.applicationContext, messageId, MessageByIdCallback(app, peerId))
}
