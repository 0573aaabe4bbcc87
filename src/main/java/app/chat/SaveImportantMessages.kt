/*
 * Saves one important-message record per id in a single Realm transaction, pairing each id with
 * the message at the same index when there is one.
 */
package app.chat

import android.util.Log
import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveImportantMessage
import com.alsarex.kontakt.model.Message
import com.vk.sdk.api.model.VKList
import io.realm.Realm

internal fun ChatFragment.storeImportantMessages(ids: MutableList<Int>, vkMessages: VKList<Message>, read: Boolean) {
    RealmDatabaseManager.runTransaction({ t: Realm ->
        for (i in ids.indices) {
            var message: Message? = null
            // If vkMessages is shorter than ids, the extra ids are saved with a null message: with
            // 3 ids and 2 messages, the third id gets null.
            if (i >= 0 && i < vkMessages.size) {
                message = vkMessages[i]
            }
            t.saveImportantMessage(ids[i], message, this.peerId, APIManager.getUserId(), read)
        }
    }, {
        Log.i("ChatFragment", "saveImportantMessages success")
    }) {
        // The throwable is ignored, and the error is logged at info level.
        Log.i("ChatFragment", "saveImportantMessages error")
    }
}
