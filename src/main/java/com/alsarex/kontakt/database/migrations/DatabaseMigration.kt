/*
 * Upgrades the Realm schema in place, from the version stored on disk to the newest layout.
 * migrate keeps a running version counter: each block runs only when the counter equals its source
 * version, edits the schema, then increments the counter so the next block also runs in the same
 * call. A database at version 0 therefore passes through every block in order, while one at
 * version 3 starts with the sticker changes. Within the version 4 block, RKSticker is created
 * before RKStickerPack because the pack's stickers list links to it through schema.get.
 */
package com.alsarex.kontakt.database.migrations

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

class DatabaseMigration : RealmMigration {
    /**
     * All instances share one hash code, which stays consistent with equals treating any two
     * instances as equal.
     */
    override fun hashCode(): Int {
        return DatabaseMigration::class.java.hashCode()
    }

    /**
     * Equality is by type alone: null or another type gives false, and any DatabaseMigration gives
     * true.
     */
    override fun equals(o: Any?): Boolean {
        return if (o == null) {
            false
        } else o is DatabaseMigration
    }

    /**
     * Realm calls this when it opens a file whose stored schema version is lower than the
     * configured one, and passes the stored value as oldVersion.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // DynamicRealm exposes an editable schema
        val schema = realm.schema
        // Copied so that each block can advance it; for example, oldVersion 2 runs the version 3,
        // 4 and 5 blocks in one call.
        var currentVersion = oldVersion

        // Migrate to version 1: Add sessions storage
        if (currentVersion == 0L) {
            // payload is added without REQUIRED, so it stays a nullable string, while the Int and
            // Long fields are non-null primitives.
            schema.create("SessionsStorage")
                .addField("uniqueId", Int::class.javaPrimitiveType!!, FieldAttribute.PRIMARY_KEY)
                .addField("myId", Int::class.javaPrimitiveType!!)
                .addField("entranceTime", Long::class.javaPrimitiveType!!)
                .addField("exitTime", Long::class.javaPrimitiveType!!)
                .addField("payload", String::class.java)

            currentVersion++
        }

        // Migrate to version 2: Add *lastViewedMessageId* field to ConversationStorage
        if (currentVersion == 1L) {
            schema.get("ConversationStorage")?.let {
                // Runs only if ConversationStorage exists; the new int column is non-null, so
                // existing rows read 0.
                it.addField("lastViewedMessageId", Int::class.javaPrimitiveType!!)
            }

            currentVersion++
        }

        // Migrate to version 3: Watching storage
        if (currentVersion == 2L) {
            // The fields and types here and in the next table match the WatchingFriendsStorage and
            // WatchingStatusStorage model classes, which the migrated schema has to mirror.
            schema.create("WatchingFriendsStorage")
                .addField("id", Int::class.javaPrimitiveType!!, FieldAttribute.PRIMARY_KEY)
                .addField("myId", Int::class.javaPrimitiveType!!)
                .addField("userId", Int::class.javaPrimitiveType!!)
                .addField("ids", String::class.java)
                .addField("lastUpdateTime", Long::class.javaPrimitiveType!!)

            schema.create("WatchingStatusStorage")
                .addField("id", Int::class.javaPrimitiveType!!, FieldAttribute.PRIMARY_KEY)
                .addField("myId", Int::class.javaPrimitiveType!!)
                .addField("userId", Int::class.javaPrimitiveType!!)
                .addField("friendId", Int::class.javaPrimitiveType!!)
                .addField("type", String::class.java)
                .addField("value", Int::class.javaPrimitiveType!!)
                .addField("date", Long::class.javaPrimitiveType!!)
                .addField("lastUpdateTime", Long::class.javaPrimitiveType!!)


            currentVersion++
        }

        // Migrate to version 4: Per-user sticker storages
        if (currentVersion == 3L) {
            // vk stickers storage
            schema.create("UserVkStickersStorage")
                .addField("userId", Int::class.javaPrimitiveType!!, FieldAttribute.PRIMARY_KEY)
                .addRealmListField("stickerPackIds", Int::class.javaPrimitiveType!!)

            // recent stickers storage
            schema.create("UserRecentStickersStorage")
                .addField("userId", Int::class.javaPrimitiveType!!, FieldAttribute.PRIMARY_KEY)
                .addRealmListField("stickers", String::class.java)

            //RKSticker
            schema.create("RKSticker")
                .addField("uniqueId", String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField("userId", Int::class.javaPrimitiveType!!)
                .addField("id", Int::class.javaPrimitiveType!!)
                .addField("packId", Int::class.javaPrimitiveType!!)
                .addField("isAllowed", Boolean::class.javaPrimitiveType!!)

            //RKStickerPack
            schema.create("RKStickerPack")
                .addField("uniqueId", String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField("userId", Int::class.javaPrimitiveType!!)
                .addField("id", Int::class.javaPrimitiveType!!)
                .addField("title", String::class.java, FieldAttribute.REQUIRED)
                .addField("description", String::class.java, FieldAttribute.REQUIRED)
                .addField("author", String::class.java, FieldAttribute.REQUIRED)
                .addField("isPurchased", Boolean::class.javaPrimitiveType!!)
                .addField("isActive", Boolean::class.javaPrimitiveType!!)
                .addRealmListField("stickers", schema.get("RKSticker"))

            //RKeywordsStorage
            schema.create("RKeywordsStorage")
                .addField("userId", Int::class.javaPrimitiveType!!, FieldAttribute.PRIMARY_KEY)
                .addField("keywords", String::class.java, FieldAttribute.REQUIRED)

            // Delete old storages
            schema.remove("KStickerStorage")

            // Each remove drops a whole class and all of its stored rows from the file, after the
            // replacement tables above exist.
            schema.remove("HiddenConversationStorage")

            schema.remove("PaidTemplatesStorage")

            schema.remove("RecentStickersStorage")

            schema.remove("VisibleStickersStorage")

            schema.remove("VisibleVkStickersStorage")

            schema.remove("VKStickersPackStorage")

            // Moves on to the final check, which adds the hasAnimation boolean to the RKSticker
            // table created just above.
            currentVersion++
        }

        // Migrate to version 5: Add *hasAnimation* field to RKSticker
        if (currentVersion == 4L) {
            //RKSticker
            schema.get("RKSticker")!!
                .addField("hasAnimation", Boolean::class.javaPrimitiveType!!)
        }
    }
}
