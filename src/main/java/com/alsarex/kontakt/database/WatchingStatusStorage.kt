/*
 * Realm model recording one status entry per integer key: two user ids, a friend id, a typed
 * integer value, its date and its last update time.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class WatchingStatusStorage : RealmObject() {
    @PrimaryKey
    var id: Int = -1
    var myId: Int = -1
    var userId: Int = -1
    var friendId: Int = -1
    var type: String? = null
    var value: Int = 0
    var date: Long = 0
    var lastUpdateTime: Long = 0
}
