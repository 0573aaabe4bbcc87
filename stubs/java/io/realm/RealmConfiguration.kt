// In-memory stand-in for Realm's class of this name (io.realm.RealmConfiguration), for builds off-device.
package io.realm

/**
 * Names an in-memory store: every configuration with the same realmFileName shares one store for
 * the life of the process.
 */
class RealmConfiguration private constructor(
    val realmFileName: String,
    val schemaVersion: Long,
    val migration: RealmMigration?
) {
    class Builder {
        private var name = Realm.DEFAULT_REALM_NAME
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(filename: String): Builder {
            require(filename.isNotEmpty()) { "A non-empty filename must be provided" }
            name = filename
            return this
        }

        fun schemaVersion(schemaVersion: Long): Builder {
            require(schemaVersion >= 0) { "Realm schema version numbers must be 0 (zero) or higher. Yours was: $schemaVersion" }
            this.schemaVersion = schemaVersion
            return this
        }

        fun migration(migration: RealmMigration): Builder {
            this.migration = migration
            return this
        }

        fun build(): RealmConfiguration = RealmConfiguration(name, schemaVersion, migration)
    }

    override fun equals(other: Any?): Boolean =
        other is RealmConfiguration && other.realmFileName == realmFileName &&
            other.schemaVersion == schemaVersion && other.migration == migration

    override fun hashCode(): Int = (realmFileName.hashCode() * 31 + schemaVersion.hashCode()) * 31 + (migration?.hashCode() ?: 0)

    override fun toString(): String = "RealmConfiguration(name=$realmFileName, schemaVersion=$schemaVersion)"
}
