package com.alsarex.kontakt

import api.APIManager
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import app.data.NotificationHelper
import app.data.RealmDatabaseManager
import app.kontakt.extensions.markViewed
import app.kontakt.extensions.saveUser
import kotlinx.coroutines.withContext

internal suspend fun notifyChatsSuccessCoroutine(
    app: App,
    messageId: Long,
    pair: Pair<List<Message>, Int>,
    date: Long,
    users: HashMap<Int, User>,
    user: User,
    message: Message
) {
    // Saving the user and marking the message viewed finish on the IO dispatcher before the
    // notification below is built.
    withContext(App.getIoDispatcher(app)) {
        RealmDatabaseManager.runTransaction({ realm ->
            saveUser(realm = realm, user = user, userId = APIManager.getUserId())
            markViewed(
                realm = realm,
                messageId = message.messageId,
                peerId = messageId,
                userId = APIManager.getUserId()
            )
        }, null, null)
    }
    // Runs on the caller's context after the transaction has returned. The messageId argument is
    // the same value stored as peerId above.
    NotificationHelper.showMessageNotification(
        app = app,
        messageId = messageId,
        messages = pair,
        date = date,
        users = users,
        groups = null
    )
}
