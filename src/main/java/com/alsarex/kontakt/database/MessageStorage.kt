/*
 * Realm record keeping its data as a JSON string, with ids and times as separate queryable fields.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class MessageStorage : RealmObject() {

    var uniqueId: String? = null
    var myId: Int = -1
    var id: Int = -1
    var peerId: Long = 0
    var lastUpdateTime: Long = 0
    var date: Long = 0
    var jsonData: String? = null
}
