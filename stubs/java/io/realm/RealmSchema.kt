// In-memory stand-in for Realm's class of this name (io.realm.RealmSchema), for builds off-device.
package io.realm

/** Class schemas by name, as edited by a migration. Nothing reads it back: objects live in memory. */
class RealmSchema internal constructor() {
    private val classes = LinkedHashMap<String, RealmObjectSchema>()

    fun create(className: String): RealmObjectSchema {
        require(!classes.containsKey(className)) { "Class already exists: $className" }
        val schema = RealmObjectSchema(className)
        classes[className] = schema
        return schema
    }

    fun get(className: String): RealmObjectSchema? = classes[className]

    fun remove(className: String) {
        requireNotNull(classes.remove(className)) { "Cannot remove non-existing class '$className'" }
    }
}
