/*
 * Stores every user and group from one response in a single Realm transaction. Each record is
 * tagged with the signed-in account id, so all of them are committed together or not at all.
 */
package app.chat

import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveUser
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import io.realm.Realm

class SaveUsersGroupsCoroutine(private val response: KontactUsersGroupsResponse) {
    suspend fun execute() {
        RealmDatabaseManager.runTransaction(Realm.Transaction {
            realm: Realm -> saveUsersAndGroups(response, realm)
        }, null, null)
    }

    /**
     * The parameter is nullable but asserted with !!. The constructor's non-null response always
     * satisfies it.
     */
    private fun saveUsersAndGroups(usersGroupsResponse: KontactUsersGroupsResponse?, realm: Realm) {
        for (user in usersGroupsResponse!!.users.values) {
            realm.saveUser(user, APIManager.userId)
        }

        for (group in usersGroupsResponse.groups.values) {
            realm.saveGroup(group, APIManager.userId)
        }
    }
}
