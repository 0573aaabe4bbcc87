/*
 * Runs a Realm transaction that sets a stored conversation's last message from the given message
 * for the current user, with the outcome logged by the dialog loggers.
 */
package com.alsarex.kontakt

import api.APIManager
import com.alsarex.kontakt.model.Message
import app.data.RealmDatabaseManager
import app.kontakt.extensions.updateLastMessage

/**
 * Вызывается в фоновом потоке!
 * Обновляет last_message диалога по сообщению
 */
internal fun deleteMessageRealmTask(message: Message) {
    RealmDatabaseManager.runTransaction(
            {
                it.updateLastMessage(message, APIManager.userId)
            }, DeleteDialogSuccessLogger, DeleteDialogErrorLogger)
}
