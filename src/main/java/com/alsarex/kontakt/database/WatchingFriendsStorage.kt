/*
 * Realm model with an integer key, two user ids, a set of ids held as one string, and an update
 * time.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class WatchingFriendsStorage : RealmObject() {
    @PrimaryKey
    var id: Int = -1
    var myId: Int = -1
    var userId: Int = -1
    var ids: String? = null
    var lastUpdateTime: Long = 0
}
