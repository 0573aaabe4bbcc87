// In-memory stand-in for Realm's class of this name (io.realm.RealmObject), for builds off-device.
package io.realm

/**
 * Base of the app's model classes. An object made by Realm.createObject is "managed": it is the
 * stored instance itself, so reading and writing its fields reads and writes the store.
 */
abstract class RealmObject {
    @Transient
    internal var realmStore: RealmStore? = null

    @Transient
    internal var realmKey: Any? = null

    @Transient
    internal var realmRemoved = false

    /** Removes this managed object from its store; needs an open write transaction. */
    fun deleteFromRealm() {
        val store = realmStore
        if (store == null) {
            check(!realmRemoved) { "Object malformed: missing object in Realm. It may have been deleted already." }
            throw IllegalArgumentException("Object not managed by Realm, so it cannot be removed.")
        }
        store.checkInWrite()
        store.remove(this)
    }
}
