package com.alsarex.kontakt

import api.APIManager
import app.kontakt.extensions.findMessageByPeer
import app.kontakt.extensions.openDefaultRealm
import com.alsarex.kontakt.events.PushMessageEvent
import kotlinx.coroutines.withContext

/**
 * Handler that processes push message events:
 *  - opens a Realm instance off the main thread;
 *  - checks whether the message is already cached;
 *  - forwards result to [App.forwardCacheAndNotify].
 *
 * @param push   The push event containing the VK message payload.
 * @param app    Application instance.
 * @param peerId Peer to check cache for.
 */
internal suspend fun handlePushMessage(push: PushMessageEvent, app: App, peerId: Int) {
    val userId = APIManager.userId
    val messageId = push.pushVkMessage.msg_id.toLong()
    val countUnread = push.pushVkMessage.from_id

    // Set inside withContext and read only after it returns, so the cache lookup has finished
    // before the result is forwarded.
    var isCache = false
    withContext(app.ioDispatcher) {
        // Realm instances are bound to the thread that opened them, so this one is opened and
        // closed within the same IO block.
        val realm = openDefaultRealm()
        isCache = findMessageByPeer(realm, peerId, messageId, userId) != null
        if (!realm.isClosed) {
            realm.close()
        }
    }

    app.forwardCacheAndNotify(
        peerId = peerId,
        messageId = messageId,
        countUnread = countUnread,
        userId = userId,
        isCache = isCache,
        pushVkMessage = push.pushVkMessage,
        messageTime = push.pushVkMessage.time
    )
}
