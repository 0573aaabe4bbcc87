package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.database.RealmRunner
import com.alsarex.kontakt.helpers.RealmSaver
import api.APIManager as CommentRepository
import io.realm.Realm

internal class RecentEmojiWriteTask(private val emoji: String) {

    fun write() {
        RealmRunner.executeAsync(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                // The emoji is stored under CommentRepository's current user id. Both outcomes are
                // only logged.
                RealmSaver.saveRecentEmoji(realm, emoji, CommentRepository.getUserId())
            }

        }, EmojiSuccessLogger, EmojiErrorLogger)
    }
}
