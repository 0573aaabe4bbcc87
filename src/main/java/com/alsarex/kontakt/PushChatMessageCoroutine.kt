package com.alsarex.kontakt

import app.kontakt.extensions.findMessageById
import app.kontakt.extensions.openDefaultRealm

import kotlin.jvm.internal.Ref

// Records in [found] whether the message is already stored locally.
internal fun pushChatMessageCoroutine(
    found: Ref.BooleanRef,
    messageId: Int,
    userId: Int,
) {
    val realm = openDefaultRealm()
    found.element = realm.findMessageById(messageId, userId) != null
    // The realm is closed here, so only the Boolean leaves this function.
    if (!realm.isClosed) {
        realm.close()
    }
}
