/*
 * Removes the current account's rows from the local Realm database, one model class at a time,
 * inside a transaction run by RealmDatabaseManager.runTransaction. Every query filters on an id
 * read once at the start, so other accounts stored in the same Realm keep their data.
 * LogOutClickListener runs it on the IO dispatcher before LogOutAction resets the user id, and
 * that order is what keeps the id valid here.
 */
package com.alsarex.kontakt.fragment

import api.APIManager
import com.alsarex.kontakt.database.AccountStorage
import com.alsarex.kontakt.database.ActiveWatchingStorage
import com.alsarex.kontakt.database.ConversationStorage
import com.alsarex.kontakt.database.DraftStorage
import com.alsarex.kontakt.database.HiddenConversationStorage
import com.alsarex.kontakt.database.HiddenPinnedMessageStorage
import com.alsarex.kontakt.database.ImportantMessageStorage
import com.alsarex.kontakt.database.KStickerStorage
import com.alsarex.kontakt.database.KStickersPackStorage
import com.alsarex.kontakt.database.MagazineStorage
import com.alsarex.kontakt.database.MessageStorage
import com.alsarex.kontakt.database.PaidTemplatesStorage
import com.alsarex.kontakt.database.PaidWatchingStorage
import com.alsarex.kontakt.database.PendingMessageStorage
import com.alsarex.kontakt.database.PostDraftStorage
import com.alsarex.kontakt.database.RecentEmojiStorage
import com.alsarex.kontakt.database.RecentSearchStorage
import com.alsarex.kontakt.database.RecentStickersStorage
import com.alsarex.kontakt.database.TemplateCategoriesStorage
import com.alsarex.kontakt.database.TemplateCategoryStorage
import com.alsarex.kontakt.database.UserStorage
import com.alsarex.kontakt.database.VKStickersPackStorage
import com.alsarex.kontakt.database.VisibleStickersStorage
import com.alsarex.kontakt.database.VisibleVkStickersStorage
import com.alsarex.kontakt.database.WatchingStorage
import io.realm.Realm

// Deletes every stored record that belongs to the current account.
internal object UserDataClearTransaction : Realm.Transaction {

    /**
     * deleteAllFromRealm writes, so execute must only be called on a Realm that already has an
     * open write transaction.
     */
    override fun execute(realm: Realm) {
        // Read once so all 25 queries use the same id. If it were already 0, they would instead
        // delete whatever rows are stored with id or myId 0.
        val currentUserId = APIManager.getUserId()

        // AccountStorage is the only model filtered on id; the 24 below are filtered on myId.
        // Renaming that field in any model breaks its query, which Realm rejects when the field
        // does not exist.
        realm.where(AccountStorage::class.java).equalTo("id", currentUserId).findAll().deleteAllFromRealm()
        // A query that finds no rows yields an empty result, and deleting it changes nothing, so
        // an account without, say, drafts or watch lists passes through without error.
        realm.where(ActiveWatchingStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(ConversationStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(DraftStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(HiddenConversationStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(HiddenPinnedMessageStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(ImportantMessageStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(KStickersPackStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(KStickerStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(MagazineStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(MessageStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(PaidTemplatesStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(PaidWatchingStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(PendingMessageStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(PostDraftStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(RecentEmojiStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(RecentSearchStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(RecentStickersStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(TemplateCategoriesStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(TemplateCategoryStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(UserStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(VisibleStickersStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(VisibleVkStickersStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        realm.where(VKStickersPackStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
        // No query depends on another's result, so these deletions can be reordered freely within
        // the transaction.
        realm.where(WatchingStorage::class.java).equalTo("myId", currentUserId).findAll().deleteAllFromRealm()
    }
}
