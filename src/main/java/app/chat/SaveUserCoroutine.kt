/*
 * Saves a user to Realm inside a transaction. On failure it logs the error and, if the fragment
 * still has a context, shows a toast with the generic error text followed by the exception
 * message.
 */
package app.chat

import android.util.Log
import android.widget.Toast
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveUser
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.User
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun ChatFragment.saveUserToRealm(user: User, userType: Int) {
    RealmDatabaseManager.runTransaction(Realm.Transaction {
            realm -> this.saveUser(user, userType, realm)
    }, {
        Log.i("ChatFragment", "Success saveUserToRealm")
    }, { throwable ->
        Log.e("ChatFragment", "Error saveUserToRealm: ${throwable.message}")
        context?.let {
            // The toast is launched on the fragment's dispatcher rather than shown directly from
            // the error callback.
            CoroutineScope(dispatcher).launch {
                Toast.makeText(
                    it,
                    getString(R.string.an_error_occurred) + throwable.message,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    })
}

private fun ChatFragment.saveUser(user: User, userId: Int, realm: Realm) {
    // The Int received as userType in the caller is forwarded unchanged.
    realm.saveUser(user, userId)
}
