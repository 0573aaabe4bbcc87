/*
 * Deletes the cached rows of the signed-in account from seven Realm model types. The deletion
 * block is handed to RealmDatabaseManager.runTransaction together with a success action and an
 * error action built from the fragment, and those actions report the outcome. Each type is
 * filtered by its myId field, and only the matches are removed.
 */
package app.settings

import app.data.RealmDatabaseManager
import api.APIManager
import com.alsarex.kontakt.database.ConversationStorage
import com.alsarex.kontakt.database.ImportantMessageStorage
import com.alsarex.kontakt.database.MagazineStorage
import com.alsarex.kontakt.database.MessageStorage
import com.alsarex.kontakt.database.TemplateCategoriesStorage
import com.alsarex.kontakt.database.TemplateCategoryStorage
import com.alsarex.kontakt.database.UserStorage
import io.realm.Realm

internal class ClearUserRealmCoroutine(
    private val fragment: SettingsFragment,
) {
    /**
     * Must run inside the write transaction that invoke passes to runTransaction, because
     * deleteAllFromRealm is a write that Realm rejects outside a transaction. Rows whose myId
     * differs are left in place.
     */
    private fun clearUserStorages(realm: Realm) {
        // A query with no matches deletes nothing, so running the cleanup again leaves the realm
        // unchanged.
        realm.where(UserStorage::class.java)
                .equalTo("myId", APIManager.getUserId())
                .findAll()
                .deleteAllFromRealm()
        realm.where(ConversationStorage::class.java)
                .equalTo("myId", APIManager.getUserId())
                .findAll()
                .deleteAllFromRealm()
        realm.where(MessageStorage::class.java)
                .equalTo("myId", APIManager.getUserId())
                .findAll()
                .deleteAllFromRealm()
        realm.where(ImportantMessageStorage::class.java)
                .equalTo("myId", APIManager.getUserId())
                .findAll()
                .deleteAllFromRealm()
        realm.where(TemplateCategoriesStorage::class.java)
                .equalTo("myId", APIManager.getUserId())
                .findAll()
                .deleteAllFromRealm()
        realm.where(TemplateCategoryStorage::class.java)
                .equalTo("myId", APIManager.getUserId())
                .findAll()
                .deleteAllFromRealm()
        realm.where(MagazineStorage::class.java)
                .equalTo("myId", APIManager.getUserId())
                .findAll()
                .deleteAllFromRealm()
    }

    /**
     * The fragment is passed to both actions so that they can report the result to the screen.
     */
    operator fun invoke() {
        RealmDatabaseManager.runTransaction(
                Realm.Transaction { clearUserStorages(it) },
                ClearCacheSuccessAction(fragment),
                ClearCacheErrorAction(fragment)
        )
    }
}
