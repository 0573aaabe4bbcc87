package com.alsarex.kontakt.fragment

import android.widget.Toast
import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.PushSettingsUtil
import app.kontakt.extensions.updateNoSound
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.vk.api.sdk.exceptions.VKApiExecutionException
import io.realm.Realm
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessagesFragment : BaseSearchFragment() {

    class SoundRequestCallback(private val conversation: ConversationWithLastMessage,
                               private val sound: Boolean,
                               private val fragmentWR: MessagesFragment,
                               private val peerId: Long) : APIManager.ActionCallback() {
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            // Once the fragment is detached there is no context, so the error is dropped without a
            // toast.
            val context = fragmentWR.context ?: return
            val msg = e?.message ?: fragmentWR.getString(R.string.an_error_occurred)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }

        override fun onSuccess() {
            val fragment = fragmentWR
            // The model stores the inverse flag, so enabling sound clears no_sound before the list
            // row is replaced.
            conversation.conversation?.push_settings?.no_sound = sound.not()

            fragment.replaceConversationFromEvent(conversation)
            // Store the sound flag in the locally saved push settings of the account
            fragment.context?.let {
                val pushSettings = PushSettingsUtil.loadSettings(it)
                // Updates the existing entry for this peer, or appends one, so this path adds at
                // most one entry per peer.
                val index = pushSettings.conversations.indexOfFirst { it.peer_id == peerId }
                if (index >= 0) {
                    pushSettings.conversations[index].sound = sound
                } else {
                    val conversationPushSettings = AccountPushSettings.ConversationPushSettings()
                    conversationPushSettings.peer_id = peerId
                    conversationPushSettings.sound = sound
                    pushSettings.conversations.add(conversationPushSettings)
                }
                PushSettingsUtil.saveSettings(it, pushSettings)
            }
            fragment.scope.launch {
                // The Realm write runs on the IO dispatcher, and the in-memory update below runs
                // only after that call returns.
                withContext(fragment.ioDispatcher) {
                    RealmDatabaseManager.runTransaction(Realm.Transaction {
                        updateNoSound(it, sound, peerId, APIManager.getUserId())
                    }, null, null)
                }
                fragment.updateSoundSetting(sound, peerId)
            }
        }

    }
}
