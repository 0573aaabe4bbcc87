/*
 * Realm model keyed by an integer id, pairing two user ids with fields held as one string and an
 * update time.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class WatchingStorage : RealmObject() {
    @PrimaryKey
    var id: Int = -1
    var myId: Int = -1
    var userId: Int = -1
    var lastUpdateTime: Long = 0
    var jsonFields: String? = null
}
