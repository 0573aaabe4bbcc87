/*
 * Writes every user and then every group from a KontactUsersGroupsResponse into Realm, each with
 * the current user id, inside the block given to RealmDatabaseManager.runTransaction.
 * LoadUserGroupsMessageTask runs execute on the IO dispatcher before it resolves message senders.
 */
package com.alsarex.kontakt.fragment

import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveUser
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import io.realm.Realm

internal class SaveUsersGroupsTask(
    private val response: KontactUsersGroupsResponse
) {
    fun execute() {
        RealmDatabaseManager.runTransaction(
            { r -> saveUsersAndGroups(response, r) },
            null,
            null
        )
    }

    /**
     * Сохранение всех данных из запроса
     * @param realm realm instance
     */
    private fun saveUsersAndGroups(response: KontactUsersGroupsResponse, realm: Realm) {
        // Map keys are ignored; only the values are saved.
        for (user in response.users.values) {
            realm.saveUser(user, APIManager.userId)
        }
        for (group in response.groups.values) {
            realm.saveGroup(group, APIManager.userId)
        }
    }
}
