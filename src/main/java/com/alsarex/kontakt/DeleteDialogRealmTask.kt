/*
 * Deletes a conversation and its messages for the current user inside one Realm transaction,
 * reporting the outcome through the dialog-realm success and error loggers.
 */
package com.alsarex.kontakt

import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.deleteConversation
import app.kontakt.extensions.deleteMessages
import io.realm.Realm

/**
 * Вызывается в фоновом потоке!
 * Удаляет диалог
 */
internal fun deleteDialogRealmTask(conversationId: Long) {
    RealmDatabaseManager.runTransaction(
            {
                it.deleteDialogAndMessages(conversationId)
            }, DeleteDialogRealmSuccessLogger, DeleteDialogRealmErrorLogger)
}

/**
 * Removes the conversation first, then its messages, both keyed by conversation id and the current
 * user id.
 */
internal fun Realm.deleteDialogAndMessages(conversationId: Long) {
    deleteConversation(conversationId, APIManager.userId)
    deleteMessages(conversationId, APIManager.userId)
}
