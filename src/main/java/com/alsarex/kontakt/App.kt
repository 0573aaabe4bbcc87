package com.alsarex.kontakt

import android.util.Log
import com.alsarex.kontakt.model.LongPollUpdate
import com.alsarex.kontakt.model.Message
import app.data.RealmDatabaseManager
import extensions.applyOnlineStatus
import app.kontakt.extensions.deleteMessage
import app.kontakt.extensions.findMessages
import app.kontakt.extensions.findUserStorage
import app.kontakt.extensions.markInRead
import app.kontakt.extensions.markOutRead
import app.kontakt.extensions.updateLastMessage
import io.realm.Realm
import org.json.JSONObject
import session.SessionManager

class App {

    /**
     * Writes the user's online status into that user's stored JSON inside one Realm transaction.
     */
    class UserOnlineUpdate(private val id: Int, private val type: Int, private val timestamp: Long, private val platform: Int) {
        private val onSuccess: () -> Unit = { Log.i("Application", "Success saveUserOnlineUpdate") }
        private val onError: (Throwable) -> Unit = { it: Throwable -> Log.e("Application", "Error saveUserOnlineUpdate: ${it.message}") }

        fun run() {
            RealmDatabaseManager
                    .runTransaction({ realm -> updateJsonData(id, type, timestamp, platform, realm) }, onSuccess, onError)
        }

        private fun updateJsonData(id: Int, type: Int, timestamp: Long, platform: Int, realm: Realm) {
            val userStorage = realm.findUserStorage(id, type)
            // A record with no stored JSON is left as it is; nothing is created for it.
            if (userStorage != null && userStorage.jsonData != null && userStorage.jsonData!!.isNotBlank()) {
                val dataObject = JSONObject(userStorage.jsonData!!)
                dataObject.applyOnlineStatus(true, timestamp, platform)
                // The field holds text, so the edited object has to be serialized and assigned
                // back for the change to persist.
                userStorage.jsonData = dataObject.toString()
            }
        }
    }

    class MessageEraseCoroutine(private val messageIds: ArrayList<Int>, private val peerIds: ArrayList<Long>) {
        private val onSuccess: () -> Unit = { Log.i("Application", "Success deleteDialogFromRealm") }
        private val onError: (Throwable) -> Unit = { it: Throwable -> Log.i("Application", "Failure deleteDialogFromRealm, ${it.message}") }

        fun run() {
            RealmDatabaseManager
                    .runTransaction({ realm -> eraseMessages(messageIds, peerIds, realm) }, onSuccess, onError)
        }

        private fun eraseMessages(messageIds: ArrayList<Int>, peerIds: ArrayList<Long>, realm: Realm) {
            // Deletions run before the peer pass, so the first message found for a peer is one
            // that survived the erase.
            messageIds.forEach { realm.deleteMessage(it, SessionManager.currentOwnerId()) }

            peerIds.forEach {
                // A peer with no stored messages left gets no last-message update.
                realm.findMessages(it, SessionManager.currentOwnerId()).firstOrNull()?.let { messageStorage ->
                    try {
                        if (messageStorage.jsonData?.isNotBlank() == true) {
                            val message = Message(JSONObject(messageStorage.jsonData!!))
                            realm.updateLastMessage(message, SessionManager.currentOwnerId())
                        }
                    } catch (e: Exception) {
                        Log.e("Application", e.message ?: "$e")
                    }
                }
            }
        }
    }

    class FlagUpdateCoroutine(private val isInbound: Boolean, private val update: LongPollUpdate) {
        private val onSuccess: () -> Unit = { Log.i("Application", "Success saveChangesReadStateToRealm") }
        private val onError: (Throwable) -> Unit = { it: Throwable -> Log.e("Application", "Error saveChangesReadStateToRealm: ${it.message}") }

        fun run() {
            RealmDatabaseManager
                    .runTransaction({ realm -> applyReadFlag(isInbound, update, realm) }, onSuccess, onError)
        }

        private fun applyReadFlag(inbound: Boolean, update: LongPollUpdate, realm: Realm) {
            // Inbound updates go through markInRead and all others through markOutRead, both
            // scoped to the current owner.
            if (inbound) {
                realm.markInRead(update.messageId, update.peerId, SessionManager.currentOwnerId())
            } else {
                realm.markOutRead(update.messageId, update.peerId, SessionManager.currentOwnerId())
            }
        }
    }
}
