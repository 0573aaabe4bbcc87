package com.alsarex.kontakt

import api.APIManager
import app.data.RealmDatabaseManager
import io.realm.Realm
import app.kontakt.extensions.saveSession

fun App.onAppBackgrounded() {
    RealmDatabaseManager.runTransaction(
        Realm.Transaction {
            recordBackgroundSession(it)
        }, BackgroundSessionSuccess, BackgroundSessionError)
}

private fun recordBackgroundSession(realm: Realm) {
    // The named exitTime argument records when the current user's session ended on backgrounding.
    realm.saveSession(APIManager.getUserId(), exitTime = System.currentTimeMillis())
}
