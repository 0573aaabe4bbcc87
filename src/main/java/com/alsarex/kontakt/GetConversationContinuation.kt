/*
 * Saves a fetched conversation, along with the user and group profiles from the same response, in
 * one database transaction on the IO dispatcher. Then it calls onComplete back on the caller's
 * context. run is a suspend function, so it must be called from a coroutine.
 */
package com.alsarex.kontakt

import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveConversation
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveUser
import io.realm.Realm
import kotlinx.coroutines.withContext

internal class GetConversationContinuation(
    private val app: App,
    private val onComplete: () -> Unit,
    private val conversation: com.alsarex.kontakt.model.Conversation,
    private val timestamp: Long,
    private val userId: Int,
    private val response: com.alsarex.kontakt.vk.api.model.VKApiConversationsResponse
) {
    suspend fun run() {
        withContext(
            app.ioDispatcher
        ) {
            // All three kinds of record are written inside one transaction. Null is passed as the
            // success callback, and the error callback logs fixed text and ignores the throwable.
            RealmDatabaseManager.runTransaction(
                Realm.Transaction { realm: Realm ->
                    realm.saveConversation(
                        true,
                        conversation,
                        timestamp,
                        userId
                    )
                    // Only the values of each entry are saved and the keys are ignored, so an
                    // empty profiles or groups collection writes no records.
                    for ((_, value) in response.profiles) {
                        realm.saveUser(
                            value,
                            userId
                        )
                    }
                    for ((_, value) in response.groups) {
                        realm.saveGroup(
                            value,
                            userId
                        )
                    }
                },
                null,
                { error: Throwable ->
                    android.util.Log.e(
                        "Application",
                        "Error getConversationsById"
                    )
                }
            )
        }
        // Runs after withContext returns, on the coroutine's original context, and receives no
        // result or error.
        onComplete()
    }
}
