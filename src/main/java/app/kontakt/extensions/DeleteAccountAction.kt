/*
 * Removes the stored records of one account across many Realm models. execute() submits a
 * transaction through RealmDatabaseManager, and inside it deleteAccountData runs one
 * query-and-delete per storage type. The outcome goes to DeleteAccountCacheSuccess or
 * DeleteAccountCacheError, which only write log entries, so callers get no result back from
 * execute().
 */
package app.kontakt.extensions

import app.data.RealmDatabaseManager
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
import io.realm.Realm

internal class DeleteAccountAction(private val accountId: Int) {

    /**
     * The account id captured at construction is passed into the transaction lambda, and success
     * and failure are routed to the two logging objects.
     */
    fun execute() {
        RealmDatabaseManager
            .runTransaction(Realm.Transaction { realm: Realm ->
                deleteAccountData(accountId, realm)
            }, DeleteAccountCacheSuccess, DeleteAccountCacheError)
    }

    /**
     * Each statement selects every row of one model whose key field equals accountId and deletes
     * it. A model with no matching rows is left unchanged, so a repeat run finds nothing more to
     * delete.
     */
    private fun deleteAccountData(accountId: Int, realm: Realm) {
        // The account record itself is matched on its "id" field, while each model below is
        // matched on its "myId" owner field.
        realm.where(AccountStorage::class.java).equalTo("id", accountId).findAll().deleteAllFromRealm()
        realm.where(ActiveWatchingStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(ConversationStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(DraftStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(HiddenPinnedMessageStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        // These are the same three models ChangeAccountAction clears; here they are removed
        // together with everything else.
        realm.where(ImportantMessageStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(MagazineStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(MessageStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(PaidWatchingStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(PendingMessageStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(PostDraftStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(RecentEmojiStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(RecentSearchStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(TemplateCategoriesStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(TemplateCategoryStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(UserStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
        realm.where(WatchingStorage::class.java).equalTo("myId", accountId).findAll().deleteAllFromRealm()
    }
}
