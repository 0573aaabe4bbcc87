/*
 * Acts as a no-argument callable that looks up the conversation with this id and type in the
 * default Realm. If found, it closes the Realm and forwards to App.forwardNotifyConversation;
 * otherwise it shows a messages notification.
 */
package com.alsarex.kontakt

import com.alsarex.kontakt.model.ConversationWithLastMessage
import app.kontakt.extensions.findConversationWithLastMessage
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.showMessagesNotification

internal class ConversationCheckAction (private val id: Long, private val type: Int, private val app: App, private val flag: Boolean, private val conversation: ConversationWithLastMessage?, private val timestamp: Long): () -> Unit {
    override fun invoke() {
        val realm = openDefaultRealm()
        val item = findConversationWithLastMessage(realm, id, type)
        if (item != null) {
            // The Realm is closed only on this branch, because on the else branch the open Realm
            // is handed to showMessagesNotification instead.
            if (!realm.isClosed) {
                realm.close()
            }
            App.forwardNotifyConversation(id, app, flag, conversation, timestamp)
        } else {
            showMessagesNotification(realm, app.applicationContext, id, true)
        }
    }
}
