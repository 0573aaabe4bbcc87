package com.alsarex.kontakt.database

import io.realm.RealmObject

/**
 * Realm record of an object id, an int type code and a last-use time.
 */
open class RecentSearchStorage : RealmObject() {

    var id: Int = -1
    var objectId: Int = -1
    var myId: Int = -1
    var type: Int = -1
    var lastUsage: Long = 0
}
