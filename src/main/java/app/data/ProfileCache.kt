package app.data

import android.content.Context
import app.kontakt.extensions.openDefaultRealm
import api.APIManager
import com.alsarex.kontakt.database.UserStorage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import org.json.JSONObject

object ProfileCache {
    /**
     * Keyed by the positive id, groups as well as users.
     */
    val users = HashMap<Int, User>()
    val groups = HashMap<Int, Group>()

    fun clear() {
        users.clear()
        groups.clear()
    }

    /**
     * Fills the cache with the profiles stored for the signed-in account. Groups are stored under
     * the negated id.
     */
    fun load(context: Context) {
        val myId = APIManager.getUserId()
        val realm = openDefaultRealm()
        for (storage in realm.where(UserStorage::class.java).equalTo("myId", myId).findAll()) {
            try {
                if (storage.id < 0) {
                    groups[-storage.id] = Group(JSONObject(storage.jsonData))
                } else {
                    users[storage.id] = User(JSONObject(storage.jsonData))
                }
            } catch (e: Exception) {
            }
        }
        if (!realm.isClosed) {
            realm.close()
        }
    }
}
