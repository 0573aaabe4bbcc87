package com.alsarex.kontakt

import app.data.NotificationHelper
import com.alsarex.kontakt.model.Message
import kotlinx.coroutines.withContext

suspend fun App.notifyGroupChatsSuccessSecond(
    peer: Long, messages: Pair<List<Message>, Int>, mid: Long, mark: Message
) {
    // The viewed mark is written before the notification; unlike the success path, no group is
    // saved here.
    withContext(getIoDispatcher()) { notifyGroupChatsSecondRealm(mark, peer) }
    // The third parameter keeps its default value
    NotificationHelper.showBubbleMessageNotification(
        this, peer, messages = messages, mid = mid, profiles = null, groups = null
    )
}
