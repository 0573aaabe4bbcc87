// In-memory stand-in for Realm's class of this name (io.realm.Sort), for builds off-device.
package io.realm

/** Sort order for RealmQuery.sort and RealmResults.sort. */
enum class Sort {
    ASCENDING,
    DESCENDING
}
