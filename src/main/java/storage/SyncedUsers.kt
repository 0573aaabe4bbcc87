/*
 * Writes fetched users, groups and conversations into a freshly opened default Realm, then closes
 * it.
 */
package storage

import android.content.Context
import api.APIManager
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.saveConversations
import app.kontakt.extensions.saveUsersAndGroups
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User

fun updateSyncedUsers(items: List<ConversationWithLastMessage>?,
                      profiles: HashMap<Int, User>?,
                      groups: HashMap<Int, Group>?,
                      context: Context?) {
    val realm = openDefaultRealm()
    // Absent maps are passed on as null lists.
    saveUsersAndGroups(realm, profiles?.values?.toList(), groups?.values?.toList())
    // Conversations are saved only when a list is given, and under the signed-in user's id.
    items?.let { saveConversations(realm, it, APIManager.getUserId()) }
    if (!realm.isClosed) {
        realm.close()
    }
}
