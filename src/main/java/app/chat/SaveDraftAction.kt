/*
 * Writes the composer's draft text for the current peer and account to Realm, then logs success or
 * failure. A null draft is passed to saveDraft unchanged.
 */
package app.chat

import android.util.Log
import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveDraft
import io.realm.Realm

class SaveDraftAction(private val chat: ChatFragment,
                      private val draft: String?) {
    suspend fun execute() {
        RealmDatabaseManager.runTransaction({realm: Realm ->
            realm.saveDraft(chat.peerId, APIManager.userId, draft)
        }, {
            Log.i("ChatFragment","Draft successfully recorded");
        }, {
            Log.e("ChatFragment","Draft error recorded");
        })
    }
}
