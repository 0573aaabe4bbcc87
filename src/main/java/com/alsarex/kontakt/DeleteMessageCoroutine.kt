package com.alsarex.kontakt

import api.APIManager

import app.data.RealmDatabaseManager
import app.kontakt.extensions.deleteMessage

import io.realm.Realm

internal fun deleteMessageCoroutine(
    messageId: Int,
    onSuccess: () -> Unit,
    onError: (Throwable) -> Unit,
) {
    // The caller's callbacks go straight to the transaction; the deletion uses APIManager.userId.
    RealmDatabaseManager.runTransaction(
        { realm -> deleteMessageFromRealm(messageId, realm) },
        onSuccess,
        onError,
    )
}

private fun deleteMessageFromRealm(
    messageId: Int,
    realm: Realm,
) {
    realm.deleteMessage(
        messageId = messageId,
        currentUserId = APIManager.getUserId(),
    )
}
