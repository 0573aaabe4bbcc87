package com.alsarex.kontakt.fragment

import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveRecentEmoji
import api.APIManager
import io.realm.Realm

internal class RecentEmojiWriteTask(private val emoji: String) {

    fun write() {
        RealmDatabaseManager.runTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                // The emoji is stored under APIManager's current user id. Both outcomes are
                // only logged.
                realm.saveRecentEmoji(emoji, APIManager.getUserId())
            }

        }, EmojiSuccessLogger, EmojiErrorLogger)
    }
}
