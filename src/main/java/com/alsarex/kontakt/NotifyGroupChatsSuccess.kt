package com.alsarex.kontakt

import app.data.NotificationHelper
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import kotlinx.coroutines.withContext

suspend fun App.notifyGroupChatsSuccess(
    peer: Long,
    messages: Pair<List<Message>, Int>,
    mid: Long,
    groups: HashMap<Int, Group>,
    group: Group,
    mark: Message
) {
    // withContext waits for the Realm write, so the group and the viewed mark are saved before the
    // notification appears.
    withContext(getIoDispatcher()) { notifyGroupChatsSuccessRealm(group, mark, peer) }
    // The third parameter keeps its default value
    NotificationHelper.showBubbleMessageNotification(
        this, peer, messages = messages, mid = mid, profiles = null, groups = groups
    )
}
