/*
 * Wipes the locally stored records of the signed-in account at log-out. A single Realm transaction
 * block deletes from seventeen model types: the account row is matched on its id field, and the
 * other sixteen types are matched on myId. The transaction starts with no success or error action,
 * so nothing reports the outcome from here.
 */
package app.settings

import com.alsarex.kontakt.database.AccountStorage
import com.alsarex.kontakt.database.ActiveWatchingStorage
import com.alsarex.kontakt.database.ConversationStorage
import com.alsarex.kontakt.database.DraftStorage
import com.alsarex.kontakt.database.HiddenPinnedMessageStorage
import com.alsarex.kontakt.database.ImportantMessageStorage
import com.alsarex.kontakt.database.MagazineStorage
import com.alsarex.kontakt.database.MessageStorage
import com.alsarex.kontakt.database.PaidWatchingStorage
import com.alsarex.kontakt.database.PendingMessageStorage
import com.alsarex.kontakt.database.PostDraftStorage
import com.alsarex.kontakt.database.RecentEmojiStorage
import com.alsarex.kontakt.database.RecentSearchStorage
import com.alsarex.kontakt.database.TemplateCategoriesStorage
import com.alsarex.kontakt.database.TemplateCategoryStorage
import com.alsarex.kontakt.database.UserStorage
import com.alsarex.kontakt.database.WatchingStorage
import api.APIManager
import app.data.RealmDatabaseManager
import io.realm.Realm

/**
 * Needs no fragment, because no action reports back to the screen.
 */
internal class LogOutRealmCoroutine {
    /**
     * Runs inside the write transaction given to runTransaction; deleteAllFromRealm is a write,
     * and Realm rejects it outside a transaction.
     */
    private fun clearAccountStorages(realm: Realm) {
        // The id is read once, so every query filters by the same account even if APIManager
        // changes its user while the block runs.
        val id = APIManager.getUserId()
        // The account record is matched on id rather than myId; every other type here carries its
        // owner in myId.
        realm.where(AccountStorage::class.java)
                .equalTo("id", id)
                .findAll()
                .deleteAllFromRealm()
        // This also removes types that ClearUserRealmCoroutine keeps, such as drafts, pending
        // messages, recent searches and watching lists.
        realm.where(ActiveWatchingStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        realm.where(ConversationStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        realm.where(DraftStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        realm.where(HiddenPinnedMessageStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        realm.where(ImportantMessageStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        realm.where(MagazineStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        realm.where(MessageStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        realm.where(PaidWatchingStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        realm.where(PendingMessageStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        realm.where(PostDraftStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        realm.where(RecentEmojiStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        realm.where(RecentSearchStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        realm.where(TemplateCategoriesStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        realm.where(TemplateCategoryStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        // Rows with any other myId are left untouched.
        realm.where(UserStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
        realm.where(WatchingStorage::class.java)
                .equalTo("myId", id)
                .findAll()
                .deleteAllFromRealm()
    }

    /**
     * Passing null for both actions means nothing is notified when the transaction finishes or
     * fails.
     */
    suspend operator fun invoke() {
        RealmDatabaseManager.runTransaction(
                Realm.Transaction { clearAccountStorages(it) },
                null,
                null
        )
    }
}
