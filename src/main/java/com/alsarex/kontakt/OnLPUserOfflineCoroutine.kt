/*
 * Sets a stored user to offline inside a database transaction and logs success or failure through
 * the two fixed callbacks. The user's record holds JSON text, which is parsed, changed and written
 * back.
 */
package com.alsarex.kontakt

import app.data.RealmDatabaseManager
import com.alsarex.kontakt.events.LPUserOfflineEvent
import io.realm.Realm
import app.kontakt.extensions.withOnlineStatus
import app.kontakt.extensions.findUserStorage
import org.json.JSONObject

fun App.onLPUserOffline(event: LPUserOfflineEvent, platform: Int, time: Long, filter: Int) {
    RealmDatabaseManager.runTransaction(
        Realm.Transaction {
            updateOfflineUser(event, platform, time, filter, it)
        }, OfflineSuccessLog, OfflineErrorLog)
}

// Rewrites the stored user JSON with the offline status
private fun updateOfflineUser(event: LPUserOfflineEvent,
                              platform: Int,
                              time: Long,
                              filter: Int,
                              realm: Realm
) {
    // The record is found by the event's user id together with the platform, so a missing record
    // leaves everything unchanged.
    val storage = realm.findUserStorage(event.update.userId, platform)
    if (storage != null) {
        val jsonData = storage.jsonData
        // Null or blank text is skipped, so JSONObject never parses empty input.
        if (!jsonData.isNullOrBlank()) {
            val user = JSONObject(storage.jsonData!!)
            user.withOnlineStatus(false, time, filter)
            // The change lasts only because the new text is stored back into the record.
            storage.jsonData = user.toString()
        }
    }
}
