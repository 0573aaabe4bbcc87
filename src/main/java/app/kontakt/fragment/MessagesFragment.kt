/*
 * Keeps conversation lists, with their last messages, authors and groups, in Realm, and handles
 * message-history and mute-duration results for the dialog list. HistoryCallback takes the newest
 * message for a peer. If one exists, it runs SetFlagSaveCoroutine and resolves authors on the IO
 * dispatcher, puts the message into the adapter row and notifies on the main dispatcher; otherwise
 * it drops the dialog. Muting runs from PushOffDialogListener through VkAccountApi.setSilenceMode
 * into PushOffCallback, which writes the deadline to stored push settings, Realm and the
 * conversation push state.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.util.Log
import android.widget.Toast
import api.APIManager
import app.adapter.DialogAdapter
import app.data.RealmDatabaseManager
import dialogs.DialogHelper
import app.kontakt.extensions.PushSettingsUtil
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.resolveMessageAuthors
import app.kontakt.extensions.saveConversationWithLastMessage
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.saveUser
import app.kontakt.extensions.updateMuteUntil
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.LongPollUpdate
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessagesFragment: AbstractCommonFragment() {

    /**
     * A stateless object, so every saveToRealm call shares one instance; it only logs.
     */
    private object LogSuccessAction : () -> Unit {
        override fun invoke() {
            Log.i("MessagesFragment", "Success saveToRealm")
        }
    }

    /**
     * Inner so it can reach the fragment's context and getString. The toast is launched on
     * mainDispatcher and skipped when the fragment has no context.
     */
    private inner class LogErrorHandler : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            Log.e("MessagesFragment", "Error saveToRealm: " + e.message)
            CoroutineScope(mainDispatcher).launch {
                context?.let {
                    Toast.makeText(it, getString(R.string.an_error_occurred) + e.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Null arguments are simply skipped by writeToRealm. All writes go through one runTransaction
     * call, which logs success and logs and toasts failures.
     */
    private fun saveToRealm(
        rawItems: MutableList<ConversationWithLastMessage>?,
        profiles: HashMap<Int, User>?,
        groups: HashMap<Int, Group>?) {
        RealmDatabaseManager.runTransaction(
            { realm ->
                writeToRealm(rawItems, profiles, groups, realm)
            }, LogSuccessAction, LogErrorHandler())
    }

    private fun writeToRealm(rawItems: MutableList<ConversationWithLastMessage>?,
                             profiles: java.util.HashMap<Int, User>?,
                             groups: java.util.HashMap<Int, Group>?,
                             realm: Realm) {
        // Each conversation's last message, when present, is saved before the conversation itself,
        // and every save is tagged with the account id from APIManager.getUserId().
        rawItems?.forEach { conv ->
            conv.last_message?.let { realm.saveMessage(it, APIManager.getUserId()) }
            realm.saveConversationWithLastMessage(conv, APIManager.getUserId())
        }
        profiles?.values?.forEach { realm.saveUser(it, APIManager.getUserId()) }
        groups?.values?.forEach { realm.saveGroup(it, APIManager.getUserId()) }
    }

    inner class HistoryCallback(
        private val adapter: DialogAdapter,
        private val peerId: Long,
        private val position: Int,
        private val update: LongPollUpdate) : VKApiCallback<VKApiMessagesHistoryResponse> {

        override fun success(result: VKApiMessagesHistoryResponse) {
            // An empty items list gives null here, which sends control to the branch that removes
            // the dialog.
            val message = result.items.firstOrNull()

            if(message != null) {
                CoroutineScope(ioDispatcher).launch {
                    withContext(ioDispatcher) { SetFlagSaveCoroutine(update, message, result) }
                    val userIds = ArrayList<Int>()
                    val groupIds = ArrayList<Int>()
                    val messages = HashMap<Int, Message>()
                    // The Realm opened here is closed by use as soon as the authors are resolved.
                    openDefaultRealm().use { realm ->
                        realm.resolveMessageAuthors(message, userIds, groupIds, messages, APIManager.getUserId())
                    }
                    // The safe cast leaves a row of another type untouched, but position must
                    // still index the list or the lookup throws.
                    val activeConversations = adapter.activeConversations
                    (activeConversations[position] as? ConversationWithLastMessage)?.last_message = message
                    // Adapter notification is switched to mainDispatcher because it touches the
                    // list UI.
                    withContext(mainDispatcher) { SetFlagNotifyCoroutine(adapter, position) }
                }
            } else {
                // With no message left for the peer, the row is removed from the adapter first and
                // then the dialog is deleted.
                removeDialogByPeer(adapter, peerId)
                deleteDialog(peerId)
            }
        }

        /**
         * A failed history request leaves the adapter and storage as they were.
         */
        override fun fail(error: VKApiExecutionException) {
        }
    }

    /**
     * Both callbacks are null, so this transaction reports neither success nor failure.
     */
    private fun setPeerDisabledUntil(disabledUntil: Long, peerId: Long) {
        RealmDatabaseManager.runTransaction(
            { realm -> realm.updateMuteUntil(disabledUntil, peerId, APIManager.getUserId()) },
            null,
            null)
    }

    private fun clearPeerDisabledUntil(peerId: Long) {
        // Zero is the same value PushOffCallback writes when duration 0 is picked.
        setPeerDisabledUntil(0, peerId)
    }

    private fun launchPushOn(peerId: Long) {
        // The Realm write finishes on the IO dispatcher before updateConversationPush runs.
        scope.launch {
            withContext(ioDispatcher) { clearPeerDisabledUntil(peerId) }
            updateConversationPush(0, peerId)
        }
    }

    inner class PushOffCallback(
        private val dialog: DialogInterface,
        private val position: Int,
        private val peerId: Long): APIManager.ActionCallback() {

        override fun onError(error: VKApiExecutionException?) {
            super.onError(error)
            // A null error falls back to the generic message.
            context?.let {
                Toast.makeText(it, error?.message ?: 
                getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            dialog.dismiss()
            // position carries the duration chosen in the dialog. -1 and 0 pass through unchanged,
            // and other values become an absolute epoch second. For example, 3600 at now =
            // 1,000,000 s gives 1,003,600.
            val disabledUntil = when(position) {
                -1 -> -1L
                0 -> 0L
                else -> (position + System.currentTimeMillis() / 1000) // Offset in seconds from now.
            }
            context?.let { context ->
                PushSettingsUtil.loadSettings(context)?.let { pushSettings ->
                    var index = -1
                    // A linear search by peer_id. The first match is updated in place, otherwise a
                    // new entry is appended.
                    for(i in 0 until pushSettings.conversations.size) {
                        if(pushSettings.conversations[i].peer_id == peerId) {
                            index = i
                            break
                        }
                    }
                    if(index >= 0) {
                        pushSettings.conversations[index].disabled_until = disabledUntil
                    } else {
                        val conversationSettings = AccountPushSettings.ConversationPushSettings()
                        conversationSettings.peer_id = peerId
                        conversationSettings.disabled_until = disabledUntil
                        pushSettings.conversations.add(conversationSettings)
                    }
                    this@MessagesFragment.context?.let {
                        PushSettingsUtil.saveSettings(it, pushSettings)
                    }

                    // The deadline is saved to push settings first, then to Realm on the IO
                    // dispatcher, then passed to updateConversationPush.
                    scope.launch {
                        withContext(ioDispatcher) { setPeerDisabledUntil(disabledUntil, peerId) }
                        updateConversationPush(disabledUntil, peerId)
                    }
                }
            }
        }
    }

    inner class PushOffDialogListener(private val peerId: Long): DialogHelper.DurationListener {

        override fun onCancel(dialog: DialogInterface) {
            dialog.dismiss()
        }

        override fun onDurationSelected(dialog: DialogInterface, duration: Int) {
            // The selected duration is passed twice: once to the API, and once as
            // PushOffCallback's position.
            VkAccountApi.setSilenceMode(duration, peerId, PushOffCallback(dialog, duration, peerId))
        }
    }
}
