/*
 * Wraps the Realm extension functions for watching entries, each keyed by the pair (userId, myId).
 * isPresent queries PaidWatchingStorage directly.
 */
package app.data

import android.content.Context
import app.kontakt.extensions.deleteWatching
import app.kontakt.extensions.hasWatching
import app.kontakt.extensions.savePaidWatching
import app.kontakt.extensions.saveWatching
import com.alsarex.kontakt.database.PaidWatchingStorage
import com.alsarex.kontakt.model.User
import io.realm.Realm
import org.json.JSONObject

object RealmHelper {

    fun updateFields(realm: Realm, jsonFields: JSONObject, userId: Int, myId: Int) {
        realm.saveWatching(userId, myId, jsonFields)
    }

    fun addEntry(realm: Realm, jsonFields: JSONObject, userId: Int, myId: Int) {
        realm.savePaidWatching(userId, myId, jsonFields)
    }

    fun removeEntry(realm: Realm, userId: Int, myId: Int) {
        realm.deleteWatching(userId, myId)
    }

    fun isMember(realm: Realm, user: User?, myId: Int): Boolean {
        // A null user gives false without a query.
        return user != null && realm.hasWatching(user.id, myId)
    }

    fun isPresent(context: Context?, realm: Realm, user: User, userId: Int, myId: Int): Boolean {
        // True only when a row matches both userId and myId.
        return realm.where(PaidWatchingStorage::class.java)
            .equalTo("userId", userId).and().equalTo("myId", myId).findFirst() != null
    }
}
