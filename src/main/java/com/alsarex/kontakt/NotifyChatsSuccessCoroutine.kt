/*
 * Saves one user and marks a message viewed inside a single Realm transaction on the app's IO
 * dispatcher. It then shows a message notification that gets the supplied users map and no groups.
 */
package com.alsarex.kontakt

import api.APIManager
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import app.data.NotificationHelper
import app.data.RealmDatabaseManager
import app.kontakt.extensions.markViewed
import app.kontakt.extensions.saveUser
import kotlinx.coroutines.withContext

/**
 * The users map is only passed on to the notification, while the single user is the one written to
 * Realm.
 */
internal suspend fun notifyChatsSuccessCoroutine(
    app: App,
    peerId: Long,
    pair: Pair<List<Message>, Int>,
    date: Long,
    users: HashMap<Int, User>,
    user: User,
    message: Message
) {
    withContext(app.ioDispatcher) {
        // Both writes sit in the one block given to runTransaction, and the current user id is
        // read separately for each call.
        RealmDatabaseManager.runTransaction({ realm ->
            realm.saveUser(user = user, myId = APIManager.getUserId())
            realm.markViewed(
                messageId = message.messageId,
                peerId = peerId,
                currentUserId = APIManager.getUserId()
            )
        }, null, null)
    }
    // Runs on the caller's context after the transaction has returned.
    NotificationHelper.showMessageNotification(
        context = app,
        peerId = peerId,
        lastMessagesPair = pair,
        timestamp = date,
        users = users,
        groups = null
    )
}
