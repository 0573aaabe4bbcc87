/*
 * Handles a message replacement flag for one peer. It reads the stored messages for that peer and
 * the current user and passes them to fg.m_2.Q. A non-null result goes to replaceStoredMessage in
 * a coroutine; a null result triggers a request for the single latest history message.
 */
package com.alsarex.kontakt

import api.APIManager
import app.kontakt.extensions.findMessages
import app.kontakt.extensions.openDefaultRealm
import kotlinx.coroutines.launch
import app.vk.api.MessagesApi

internal class ReplacementFlagHandler(
    private val peerId: Long,
    private val app: App
) : Function0<Unit> {
    override fun invoke() {
        val database: io.realm.Realm = openDefaultRealm()
        val databaseMessages: List<com.alsarex.kontakt.database.MessageStorage?> =
            findMessages(database, peerId, APIManager.userId)
        val identifier: com.alsarex.kontakt.database.MessageStorage? =
            fg.m_2.Q(databaseMessages)
        // The realm is closed in both branches before the coroutine or the history request starts.
        if (identifier != null) {
            if (!database.isClosed) {
                database.close()
            }
            app.ioScope.launch {
                peerId.replaceStoredMessage(
                    app, identifier
                )
            }
        } else {
            if (!database.isClosed) {
                database.close()
            }
            // Nothing stored locally: load the latest message of the conversation instead
            MessagesApi.getHistory(
                app.applicationContext,
                APIManager.userId,
                peerId,
                count = 1,
                callback = peerId.makeHistorySaver(app)
            )
        }
        // Logged in both branches once launch returns, not when the launched work finishes.
        android.util.Log.i("Application", "Success onMessageReplacementFlagEvent")
    }
}
