/*
 * Deletes a thread's hidden pinned messages for one user inside a database transaction, logs the
 * outcome, then forwards it to the caller's success or error callback.
 */
package app.chat

import android.util.Log
import app.data.RealmDatabaseManager
import app.kontakt.extensions.deleteHiddenPinnedMessages
import io.realm.Realm

fun deleteHiddenPinnedCoroutine(
    threadId: Long, userId: Int,
    success: Realm.Transaction.OnSuccess,
    error: Realm.Transaction.OnError
) {
    RealmDatabaseManager.runTransaction({ realm ->
        realm.deleteHiddenPinnedMessages(threadId, userId)
    }, {
        Log.i("ChatFragment", "Success deleteAllHiddenPinnedMessages")
        success.onSuccess()
    }, { error2 ->
        Log.e("ChatFragment", "Error deleteAllHiddenPinnedMessages: ${error2.message}")
        // The caller receives the same throwable that was logged.
        error.onError(error2)
    })
}
