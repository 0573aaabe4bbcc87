/*
 * Deletes every stored record that belongs to the signed-in account in one Realm transaction. It
 * checks ten stored types in turn. For each one it builds a query on the "myId" field equal to
 * APIManager.AccountManager.getMyId() and deletes all matches. Rows whose myId holds some other
 * value are left in place. When run through Realm's executeTransaction, the deletes commit
 * together, or all are rolled back if one of them throws.
 */
package com.alsarex.kontakt.fragment

import api.APIManager
import com.alsarex.kontakt.database.ConversationStorage
import com.alsarex.kontakt.database.ImportantMessageStorage
import com.alsarex.kontakt.database.KStickerStorage
import com.alsarex.kontakt.database.KStickersPackStorage
import com.alsarex.kontakt.database.MagazineStorage
import com.alsarex.kontakt.database.MessageStorage
import com.alsarex.kontakt.database.TemplateCategoriesStorage
import com.alsarex.kontakt.database.TemplateCategoryStorage
import com.alsarex.kontakt.database.UserStorage
import com.alsarex.kontakt.database.VKStickersPackStorage
import io.realm.Realm

object ClearAccountDataTransaction: Realm.Transaction {
    /**
     * getMyId() is called anew for each of the ten queries. A type with no matching rows yields
     * empty results, and deleteAllFromRealm on those changes nothing.
     */
    override fun execute(realm: Realm) {
        val userQuery = realm.where(UserStorage::class.java)
        // The field is named by a plain string, so every queried class must declare a field called
        // exactly myId, or Realm rejects the query at run time.
        userQuery.equalTo("myId", APIManager.AccountManager.getMyId())
        userQuery.findAll().deleteAllFromRealm()
        val conversationQuery = realm.where(ConversationStorage::class.java)
        conversationQuery.equalTo("myId", APIManager.AccountManager.getMyId())
        conversationQuery.findAll().deleteAllFromRealm()
        val messageQuery = realm.where(MessageStorage::class.java)
        messageQuery.equalTo("myId", APIManager.AccountManager.getMyId())
        messageQuery.findAll().deleteAllFromRealm()
        val importantMessageQuery = realm.where(ImportantMessageStorage::class.java)
        importantMessageQuery.equalTo("myId", APIManager.AccountManager.getMyId())
        importantMessageQuery.findAll().deleteAllFromRealm()
        val vkStickersPackQuery = realm.where(VKStickersPackStorage::class.java)
        vkStickersPackQuery.equalTo("myId", APIManager.AccountManager.getMyId())
        vkStickersPackQuery.findAll().deleteAllFromRealm()
        val kStickersPackQuery = realm.where(KStickersPackStorage::class.java)
        kStickersPackQuery.equalTo("myId", APIManager.AccountManager.getMyId())
        kStickersPackQuery.findAll().deleteAllFromRealm()
        val kStickerQuery = realm.where(KStickerStorage::class.java)
        kStickerQuery.equalTo("myId", APIManager.AccountManager.getMyId())
        kStickerQuery.findAll().deleteAllFromRealm()
        val templateCategoriesQuery = realm.where(TemplateCategoriesStorage::class.java)
        templateCategoriesQuery.equalTo("myId", APIManager.AccountManager.getMyId())
        templateCategoriesQuery.findAll().deleteAllFromRealm()
        val templateCategoryQuery = realm.where(TemplateCategoryStorage::class.java)
        templateCategoryQuery.equalTo("myId", APIManager.AccountManager.getMyId())
        templateCategoryQuery.findAll().deleteAllFromRealm()
        // Magazines are the last type cleared. Any further stored type tied to the account is only
        // removed if it gets its own query here.
        val magazineQuery = realm.where(MagazineStorage::class.java)
        magazineQuery.equalTo("myId", APIManager.AccountManager.getMyId())
        magazineQuery.findAll().deleteAllFromRealm()
    }
}
