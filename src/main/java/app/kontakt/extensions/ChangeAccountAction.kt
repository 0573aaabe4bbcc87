/*
 * Clears part of one account's cached data. execute() hands a Realm transaction to
 * RealmDatabaseManager, which runs clearAccountData and then reports through
 * ChangeAccountCacheSuccess or ChangeAccountCacheError, both of which just log.
 */
package app.kontakt.extensions

import app.data.RealmDatabaseManager
import com.alsarex.kontakt.database.ImportantMessageStorage
import com.alsarex.kontakt.database.MagazineStorage
import com.alsarex.kontakt.database.RecentSearchStorage
import io.realm.Realm

internal class ChangeAccountAction(private val accountId: Int) {

    fun execute() {
        RealmDatabaseManager
            .runTransaction(Realm.Transaction { realm: Realm ->
                clearAccountData(accountId, realm)
            }, ChangeAccountCacheSuccess, ChangeAccountCacheError)
    }

    private fun clearAccountData(accountId: Int, realm: Realm) {
        // Only important messages, magazine entries and recent searches whose myId matches are
        // removed, and all other account data stays.
        realm.where(ImportantMessageStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(MagazineStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(RecentSearchStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
    }
}
