/*
 * Realm record holding three int ids, an update time and its fields as one JSON string.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class PaidWatchingStorage : RealmObject() {

    var id: Int = -1
    var myId: Int = -1
    var userId: Int = -1
    var lastUpdateTime: Long = 0
    var jsonFields: String? = null
}
