// In-memory stand-in for Realm's class of this name (io.realm.RealmMigration), for builds off-device.
package io.realm

/**
 * A schema migration step. The in-memory store always starts empty at the configured schema
 * version, so a migration set on a configuration is kept but never has anything to migrate.
 */
interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}
