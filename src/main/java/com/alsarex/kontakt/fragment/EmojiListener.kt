/*
 * When an emoji is picked, it saves the emoji as recent for the current user in a Realm
 * transaction on the IO dispatcher. It then posts UpdateRecentEmojiEvent from the main dispatcher
 * so recent-emoji views can reload.
 */
package com.alsarex.kontakt.fragment

import api.APIManager
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.events.UpdateRecentEmojiEvent
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveRecentEmoji
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import input.EmojiSelectListener

class EmojiListener : EmojiSelectListener {
    override fun onEmojiSelected(emoji: String) {
        // A new scope is created for each selection and is not tied to any lifecycle.
        CoroutineScope(Dispatchers.Main).launch {

            withContext(Dispatchers.IO) {
                RealmDatabaseManager.runTransaction({
                    it.saveRecentEmoji(emoji, APIManager.getUserId())
                }, EmojiSuccessLogger, EmojiErrorLogger)
            }

            // Posted from the main dispatcher after the IO block returns; the outcome of the save
            // is not checked here.
            EventBus.getDefault().post(UpdateRecentEmojiEvent())

        }
    }
}
