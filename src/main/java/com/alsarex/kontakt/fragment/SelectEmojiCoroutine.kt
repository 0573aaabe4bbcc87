/*
 * Saves the chosen emoji as a recent emoji for the current account in a database transaction on
 * the Default dispatcher. It then posts UpdateRecentEmojiEvent so subscribers can refresh.
 */
package com.alsarex.kontakt.fragment

import api.APIManager
import com.alsarex.kontakt.events.UpdateRecentEmojiEvent
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveRecentEmoji
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class SelectEmojiCoroutine(private val emoji: String) {

    suspend fun run() {
        withContext(Dispatchers.Default) {
            // The transaction's success and error callbacks only log.
            RealmDatabaseManager.runTransaction(Realm.Transaction { realm ->
                realm.saveRecentEmoji(emoji, APIManager.AccountManager.currentAccountId())
            }, EmojiSuccessAction, EmojiErrorAction)
        }
        // Posted after withContext returns, back on the caller's dispatcher.
        EventBus.getDefault().post(UpdateRecentEmojiEvent())
    }

}
