/*
 * Marks the user's outgoing messages as read up to the message id carried by a long-poll event's
 * update, inside a database transaction whose success and failure are only logged. The companion
 * also holds the success logger that ReadIncomingMessagesAction reuses.
 */
package com.alsarex.kontakt

import com.alsarex.kontakt.events.LPReadAllOutcomingMessagesEvent
import app.data.RealmDatabaseManager
import app.kontakt.extensions.markOutReadByLastMessage
import io.realm.Realm

internal class ReadOutcomingMessagesAction(
    private val event: LPReadAllOutcomingMessagesEvent,
    private val userId: Int
) {
    fun run() {
        // The user id comes from the constructor, unlike the incoming action, which reads
        // APIManager.userId.
        val transaction: Realm.Transaction = Realm.Transaction { realm: Realm ->
            realm.markOutgoingRead(
                event, userId
            )
        }
        val onSuccess: Function0<Unit> = {
            android.util.Log.i(
                "Application",
                "Success"
            )
        }
        val onError: Function1<Throwable, Unit> = { error: Throwable ->
            android.util.Log.e(
                "Application",
                "Error: " + error.message
            )
        }
        RealmDatabaseManager.runTransaction(
            transaction,
            onSuccess,
            onError
        )
    }

    internal companion object {
        @JvmField
        internal val onSuccessLogger: Function0<Unit> =
            { android.util.Log.i("Application", "Success onReadAllIncomingMessages") }

        private fun Realm.markOutgoingRead(
            event: com.alsarex.kontakt.events.LPReadAllOutcomingMessagesEvent,
            userId: Int
        ) {
            // The message id comes from the update inside the event.
            this.markOutReadByLastMessage(event.update.messageId, userId)
        }
    }
}
