package com.alsarex.kontakt

import api.APIManager
import app.data.RealmDatabaseManager
import io.realm.Realm
import app.kontakt.extensions.saveSession

fun App.onAppForegrounded() {
    RealmDatabaseManager.runTransaction(
        Realm.Transaction {
            recordForegroundSession(it)
        }, ForegroundSessionSuccess, ForegroundSessionError)
}

private fun recordForegroundSession(realm: Realm) {
    // Current time goes in entranceTime, the second parameter, not exitTime as when backgrounding.
    realm.saveSession(APIManager.getUserId(), System.currentTimeMillis())
}
