/*
 * Marks incoming messages as read up to a long-poll update's message id, for the user in
 * APIManager.userId, inside a database transaction whose outcome is only logged.
 */
package com.alsarex.kontakt

import api.APIManager
import com.alsarex.kontakt.model.LongPollUpdate
import app.data.RealmDatabaseManager
import app.kontakt.extensions.markInReadByLastMessage
import io.realm.Realm

internal class ReadIncomingMessagesAction(private val update: LongPollUpdate) {
    fun run() {
        val transaction: Realm.Transaction = Realm.Transaction { realm: Realm ->
            realm.markIncomingRead(
                update
            )
        }
        // Reuses the success logger held in ReadOutcomingMessagesAction's companion.
        val onSuccess: Function0<Unit> = ReadOutcomingMessagesAction.onSuccessLogger
        val onError: Function1<Throwable, Unit> = { error: Throwable ->
            android.util.Log.e(
                "Application",
                error.message ?: ""
            )
        }
        RealmDatabaseManager.runTransaction(
            transaction,
            onSuccess,
            onError,
        )
    }

    companion object {
        /**
         * The user id is read from APIManager when the transaction body runs, not passed to the
         * constructor.
         */
        private fun Realm.markIncomingRead(update: LongPollUpdate) {
            this.markInReadByLastMessage(update.messageId, APIManager.userId)
        }
    }
}
