/*
 * Realm model holding a user's data as one text field under a unique string key, with its last
 * update time.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserStorage : RealmObject() {
    @PrimaryKey
    var uniqueId: String? = null
    var id: Int = -1
    var myId: Int = -1
    var lastUpdateTime: Long = 0
    var jsonData: String? = null
}
