/*
 * Stores a confirmed message in one Realm transaction: it removes the matching pending message if
 * there is one, saves the message, then calls updateLastMessageIfNewer for it.
 */
package app.chat

import android.util.Log
import app.data.RealmDatabaseManager
import app.kontakt.extensions.deletePendingMessage
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.updateLastMessageIfNewer
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage
import io.realm.Realm

fun ChatFragment.writeMessageToRealm(vkPendingMessage: PendingMessage?, userId: Int, message: Message) {
    RealmDatabaseManager.runTransaction({ r: Realm ->
        if (vkPendingMessage != null) {
            // The pending entry is removed by its own id and the user id. With a null pending
            // message, only the save and the update run.
            r.deletePendingMessage(vkPendingMessage.id, userId)
        }

        r.saveMessage(message, userId)
        r.updateLastMessageIfNewer(message, userId)

    }, {
        Log.i("ChatFragment", "Success saveMessageToRealm()")
    }, { t: Throwable ->
        Log.e("ChatFragment", "Error saveMessageToRealm(): " + t.message)
    })
}
