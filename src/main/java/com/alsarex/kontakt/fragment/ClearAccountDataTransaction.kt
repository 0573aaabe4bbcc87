package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.api.CommentRepository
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

/**
 * Realm runs execute inside one write transaction. All changes below commit together, or are
 * rolled back if execute throws.
 */
object ClearAccountDataTransaction: Realm.Transaction {
    override fun execute(realm: Realm) {
        // Each storage class is queried the same way, with the field name "myId" and the id from
        // getMyId(). A new account-scoped table needs the same pair of lines.
        val userQuery = realm.where(UserStorage::class.java)
        // getMyId() is read again for every table. If it changed while execute runs, tables would
        // be matched against different ids.
        userQuery.a("myId", CommentRepository.AccountManager.getMyId())
        userQuery.b().b()
        val conversationQuery = realm.where(ConversationStorage::class.java)
        conversationQuery.a("myId", CommentRepository.AccountManager.getMyId())
        conversationQuery.b().b()
        val messageQuery = realm.where(MessageStorage::class.java)
        messageQuery.a("myId", CommentRepository.AccountManager.getMyId())
        messageQuery.b().b()
        val importantMessageQuery = realm.where(ImportantMessageStorage::class.java)
        importantMessageQuery.a("myId", CommentRepository.AccountManager.getMyId())
        importantMessageQuery.b().b()
        val vkStickersPackQuery = realm.where(VKStickersPackStorage::class.java)
        vkStickersPackQuery.a("myId", CommentRepository.AccountManager.getMyId())
        vkStickersPackQuery.b().b()
        val kStickersPackQuery = realm.where(KStickersPackStorage::class.java)
        kStickersPackQuery.a("myId", CommentRepository.AccountManager.getMyId())
        kStickersPackQuery.b().b()
        val kStickerQuery = realm.where(KStickerStorage::class.java)
        kStickerQuery.a("myId", CommentRepository.AccountManager.getMyId())
        kStickerQuery.b().b()
        val templateCategoriesQuery = realm.where(TemplateCategoriesStorage::class.java)
        templateCategoriesQuery.a("myId", CommentRepository.AccountManager.getMyId())
        templateCategoriesQuery.b().b()
        val templateCategoryQuery = realm.where(TemplateCategoryStorage::class.java)
        templateCategoryQuery.a("myId", CommentRepository.AccountManager.getMyId())
        templateCategoryQuery.b().b()
        val magazineQuery = realm.where(MagazineStorage::class.java)
        magazineQuery.a("myId", CommentRepository.AccountManager.getMyId())
        magazineQuery.b().b()
    }
}
